/*
 * Turns an early mention, seen in partial recognition results, into a command once the same
 * mention has stayed unchanged for at least STABLE_SAMPLES of audio, up to four commands until
 * clear. poll throttles how often callers check, observe tracks the candidate, and remaining drops
 * from the final list what was already sent. Commands match when action, addressee and target
 * agree, with any reference address counted as "you".
 */
package dev.sandy.cursedchant.voice;

import dev.sandy.cursedchant.core.CursedSpeechCommands;
import dev.sandy.cursedchant.core.CursedSpeechMentions;

import java.util.ArrayList;
import java.util.List;

/** Sends commands from partial hypotheses once they have stayed unchanged long enough. */
final class SpeechEarlyDispatch {
    private static final long POLL_SAMPLES = 4_800L;
    private static final long STABLE_SAMPLES = 12_000L;
    private final List<CursedSpeechCommands.Command> sent = new ArrayList<>();
    private CursedSpeechMentions.EarlyMention candidate;
    private long stableSince;
    private long nextPoll;

    /**
     * Allows a check once every 4800 samples and never after four commands were sent.
     */
    boolean poll(long samples) {
        if (samples < nextPoll || sent.size() >= 4) return false;
        nextPoll = samples + POLL_SAMPLES;
        return true;
    }

    boolean committed(CursedSpeechCommands.Command command) {
        return sent.stream().anyMatch(previous -> sameEffect(previous, command));
    }

    /**
     * For example, a mention first seen at 10000 samples and unchanged at 14800 and 19600 still
     * waits (9600 < 12000), but is sent at 24400; any different mention restarts the timer.
     */
    CursedSpeechCommands.Command observe(CursedSpeechMentions.EarlyMention next, long samples) {
        if (next == null || committed(next.command()) || sent.size() >= 4) {
            candidate = null;
            return null;
        }
        if (!next.equals(candidate)) {
            candidate = next;
            stableSince = samples;
            return null;
        }
        if (samples - stableSince < STABLE_SAMPLES) return null;
        CursedSpeechCommands.Command command = next.command();
        sent.add(command);
        // Clearing the candidate means the same mention is next blocked by committed rather than
        // sent twice.
        candidate = null;
        return command;
    }

    /**
     * Keeps the final commands not already sent. It also drops any final command that shares an
     * action with a sent command matching nothing in the final list.
     */
    List<CursedSpeechCommands.Command> remaining(List<CursedSpeechCommands.Command> finalized) {
        return finalized.stream()
                .filter(command -> !committed(command)
                        && sent.stream().noneMatch(previous -> previous.action() == command.action()
                        && finalized.stream().noneMatch(other -> sameEffect(previous, other))))
                .toList();
    }

    private static boolean sameEffect(CursedSpeechCommands.Command a, CursedSpeechCommands.Command b) {
        return a.action() == b.action()
                && scope(a.before()).equals(scope(b.before()))
                && scope(CursedSpeechCommands.targetSuffix(a)).equals(scope(CursedSpeechCommands.targetSuffix(b)));
    }

    private static String scope(String address) {
        return CursedSpeechCommands.reference(address) ? "you" : address;
    }

    void resetCandidate() {
        candidate = null;
    }

    /**
     * stableSince is left as it is, since it is reset whenever a new candidate appears.
     */
    void clear() {
        sent.clear();
        candidate = null;
        nextPoll = 0L;
    }
}
