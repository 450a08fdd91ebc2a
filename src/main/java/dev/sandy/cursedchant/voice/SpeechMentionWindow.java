/*
 * Keeps normalized recognised text and grammar evidence from earlier results and prefixes them to
 * each new result, so the matcher sees mentions split across results. advance matches up to a
 * cutoff, then keeps only a tail of both strings and shifts consumed to stay aligned with the
 * trimmed text. banned and preview test the same joined strings without changing them. rotated
 * records that the next result continues earlier text.
 */
package dev.sandy.cursedchant.voice;

import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.CursedSpeechCommands;
import dev.sandy.cursedchant.core.CursedSpeechMentions;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

/** Rolling window over recognised text so that mentions can span successive results. */
final class SpeechMentionWindow {
    private static final int CARRY = 128;
    private static final int TAIL = 72;

    private String text = "";
    private String grammar = "";
    /**
     * Offset in text up to which the matcher has already consumed input.
     */
    private int consumed;
    private boolean rotated;

    boolean continuing() {
        return rotated;
    }

    boolean banned(String heard, String restricted, BiPredicate<String, String> policy) {
        return policy.test(join(text, ChantEngine.normalize(heard)), join(grammar, restricted));
    }

    /**
     * Ending drops the continuation, while a discard mid-stream still marks the next result as
     * continuing.
     */
    void discard(boolean end) {
        clear();
        rotated = !end;
    }

    CursedSpeechMentions.EarlyMention preview(String heard, String restricted, CursedSpeechMentions matcher,
                                              Predicate<CursedSpeechCommands.Command> committed) {
        return matcher.earlyMention(join(text, ChantEngine.normalize(heard)), join(grammar, restricted),
                consumed, committed);
    }

    CursedSpeechMentions.Result advance(String heard, String restricted, boolean end,
                                        CursedSpeechMentions matcher) {
        String window = join(text, ChantEngine.normalize(heard));
        String evidence = join(grammar, restricted);
        // Mid-stream, matching stops at the word start at or before the last 72 characters, which
        // stay for the next result; a window of 72 characters or fewer gives cutoff 0.
        int cutoff = end ? window.length() : boundary(window, window.length() - TAIL);
        CursedSpeechMentions.Result result = matcher.findNormalized(window, evidence, consumed, cutoff);
        if (end) clear();
        else {
            rotated = true;
            // Keeps text from the word start about 128 characters before the consumed point, and
            // subtracts the dropped prefix, stripped spaces included, from consumed, floored at 0.
            int retain = boundary(window, result.consumed() - CARRY);
            text = window.substring(retain).stripLeading();
            consumed = Math.max(0, result.consumed() - (window.length() - text.length()));
            // Grammar evidence keeps only about its last 200 characters, cut at a word start.
            grammar = evidence.substring(boundary(evidence, evidence.length() - 200)).stripLeading();
        }
        return result;
    }

    void clear() {
        text = "";
        grammar = "";
        consumed = 0;
        rotated = false;
    }

    private static String join(String left, String right) {
        if (left.isBlank()) return right;
        if (right.isBlank()) return left;
        return left + ' ' + right;
    }

    /**
     * Start of the word containing limit, or of the next word when limit falls on a space, or 0
     * when limit is not positive or no space precedes it; in "alpha beta gamma", limit 8 gives 6,
     * the start of "beta".
     */
    private static int boundary(String text, int limit) {
        return limit <= 0 ? 0 : text.lastIndexOf(' ', limit) + 1;
    }
}
