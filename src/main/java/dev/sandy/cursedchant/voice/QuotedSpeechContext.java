/*
 * Remembers for three seconds that the last utterance ended in a negation such as "dont" or was an
 * incomplete quote like "did you say do", and vetoes a following utterance of just "move". Each
 * veto call consumes the earlier state, so only the next utterance can be vetoed. A clean negated
 * phrase followed by a clean "move" leaves a Completion joining the two until the next call.
 */
package dev.sandy.cursedchant.voice;

import dev.sandy.cursedchant.core.ChantEngine;

import java.util.regex.Pattern;

/** Tracks a quoted or negated phrase so that a "move" spoken shortly after it is vetoed or completed. */
final class QuotedSpeechContext {
    private static final long WINDOW_NS = 3_000_000_000L;
    private static final Pattern INCOMPLETE_QUOTE = Pattern
            .compile("^(?:(?:why|what|how) )?(?:did|do) you (?:say|repeat|quote|mention) do$");
    private static final Pattern NEGATION_TAIL = Pattern.compile("\\b(?:do not|don t|dont)$");

    private long quoteAt = Long.MIN_VALUE;
    private String pendingHeard = "";
    private String pendingGrammar = "";
    private Completion completion;

    record Completion(String heard, String grammar) {
    }

    /**
     * With normalized text "please dont" in both heard and grammar and no "[unk]", the window
     * opens and the phrase is stored; "move" 2 s later returns true with completion "please dont
     * move" for both. A blank pair returns false without touching state.
     */
    boolean veto(String heard, String grammar, long now) {
        if (heard.isBlank() && grammar.isBlank()) return false;
        String heardNorm = ChantEngine.normalize(heard);
        String grammarNorm = ChantEngine.normalize(grammar);
        // now >= quoteAt rejects a timestamp earlier than the stored one.
        boolean pending = quoteAt != Long.MIN_VALUE && now >= quoteAt && now - quoteAt <= WINDOW_NS;
        String carryHeard = pendingHeard;
        String carryGrammar = pendingGrammar;
        clear();
        if (pending && (heardNorm.equals("move") || grammarNorm.equals("move"))) {
            if (!carryHeard.isBlank() && heardNorm.equals("move") && grammarNorm.equals("move") && !grammar.contains("[unk]")) {
                completion = new Completion(carryHeard + " move", carryGrammar + " move");
            }
            return true;
        }
        // Text over 512 characters is never tested. A negation in heard alone opens the window,
        // but storing the phrase also needs the clean grammar to end in one.
        boolean negation = heardNorm.length() <= 512 && NEGATION_TAIL.matcher(heardNorm).find();
        boolean cleanGrammar = !grammar.contains("[unk]");
        if (negation || cleanGrammar && INCOMPLETE_QUOTE.matcher(heardNorm).matches()
                && INCOMPLETE_QUOTE.matcher(grammarNorm).matches()) quoteAt = now;
        if (negation && cleanGrammar && grammarNorm.length() <= 512 && NEGATION_TAIL.matcher(grammarNorm).find()) {
            pendingHeard = heardNorm;
            pendingGrammar = grammarNorm;
        }
        return false;
    }

    boolean pending(long now) {
        return quoteAt != Long.MIN_VALUE && now >= quoteAt && now - quoteAt <= WINDOW_NS;
    }

    Completion completion() { return completion; }

    void clear() {
        quoteAt = Long.MIN_VALUE;
        pendingHeard = "";
        pendingGrammar = "";
        completion = null;
    }
}
