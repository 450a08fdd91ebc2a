/*
 * Chooses which owned slot a voice transcript belongs to when several authored chants could match
 * it. resolve normalizes the transcript and collects every slot whose profile matches it. It then
 * narrows the candidates in a fixed order: shared complete chants, third-phrase completions at
 * stage two, chants the transcript opens or advances, and finally the active, held and menu slots.
 * It returns 0 for no match and -1 when the choice stays ambiguous. Phrases are compared as
 * stored; only the transcript, and in one check the final phrases, are normalized here.
 */
package dev.sandy.cursedchant.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Transcript-to-slot disambiguation: pure Java, no Bukkit. Routes a complete recognized transcript
 * to at most one owned move.
 */
public final class ChantRouting {
    private ChantRouting() {}

    /** True when both profiles begin with exactly the same {@code length} configured phrases. */
    private static boolean samePrefix(List<String> first, List<String> second, int length) {
        // A length below 1 never counts as a shared prefix, so a session with no completed stage
        // shares nothing with any profile.
        if (first == null || second == null || length < 1
                || first.size() < length || second.size() < length) return false;
        for (int index = 0; index < length; index++) {
            if (!first.get(index).equals(second.get(index))) return false;
        }
        return true;
    }

    /**
     * Whether one profile matches a transcript. The active profile matches any of its own phrases;
     * another profile sharing the active session's completed prefix matches its next phrase.
     */
    private static boolean matches(List<String> phrases, String transcript,
                                   boolean active, List<String> activePhrases, int activeStage) {
        if (phrases.isEmpty() || transcript.isBlank()) return false;
        // The active slot matches any single phrase of its own, even one out of order. Other slots
        // match only their first phrase, a cumulative boundary, or the next phrase after a shared
        // prefix.
        if (active) {
            for (String phrase : phrases) {
                if (transcript.equals(phrase)) return true;
            }
        }
        if (transcript.equals(phrases.get(0))) return true;
        // Otherwise only cumulative phrase boundaries match.
        StringJoiner prefix = new StringJoiner(" ");
        for (String phrase : phrases) {
            prefix.add(phrase);
            if (transcript.equals(prefix.toString())) return true;
        }
        // Example: with the active chant "a b c" at stage 2 and another slot "a b d", the
        // transcript "d" matches that other slot because its first two phrases equal the active
        // ones.
        return !active && activeStage > 0 && activeStage < phrases.size()
                && samePrefix(activePhrases, phrases, activeStage)
                && transcript.equals(phrases.get(activeStage));
    }

    /** First stage whose cumulative or single phrase equals the transcript; 0 when none. */
    private static int matchingPrefixStage(List<String> phrases, String transcript) {
        StringJoiner prefix = new StringJoiner(" ");
        for (int index = 0; index < phrases.size(); index++) {
            prefix.add(phrases.get(index));
            // Single phrases count too, so against "a b c" the transcript "b" gives 2 and "a b c"
            // gives 3.
            if (transcript.equals(prefix.toString())
                    || transcript.equals(phrases.get(index))) {
                return index + 1;
            }
        }
        return 0;
    }

    /** True when more than one candidate chant ends with, or fully equals, the transcript. */
    private static boolean duplicatedCompleteChant(Map<Integer, List<String>> profiles,
                                                   List<Integer> candidates,
                                                   String transcript) {
        int completed = 0;
        for (int slot : candidates) {
            List<String> phrases = profiles.get(slot);
            if (phrases.isEmpty()) continue;
            // A slot counts when its final phrase alone, or all its phrases joined by spaces,
            // equals the transcript.
            String terminal = ChantEngine.normalize(phrases.get(phrases.size() - 1));
            if (terminal.equals(transcript) || String.join(" ", phrases).equals(transcript)) completed++;
        }
        return completed > 1;
    }

    /** Resolves without the shared third-phrase rule. */
    public static int resolve(Map<Integer, List<String>> profiles,
                              int activeSlot, int activeStage,
                              int menuSlot, int heldSlot,
                              String transcript) {
        return resolve(profiles, activeSlot, activeStage, menuSlot, heldSlot, transcript, false);
    }

    /**
     * Routes a transcript to one slot. Returns 0 when nothing matches, the chosen slot, or -1 when
     * the choice stays ambiguous. With {@code sharedThird}, a complete three-phrase chant may be
     * chosen among chants that share a final phrase.
     */
    public static int resolve(Map<Integer, List<String>> profiles,
                              int activeSlot, int activeStage,
                              int menuSlot, int heldSlot,
                              String transcript,
                              boolean sharedThird) {
        String heard = ChantEngine.normalize(transcript);
        if (heard.isBlank()) return 0;

        List<Integer> candidates = new ArrayList<>();
        // active is null when activeSlot is not in the map; samePrefix then reports no shared
        // prefix, so only first phrases and cumulative boundaries can match.
        List<String> active = profiles.get(activeSlot);
        for (Map.Entry<Integer, List<String>> entry : profiles.entrySet()) {
            if (matches(entry.getValue(), heard, entry.getKey() == activeSlot, active, activeStage)) {
                candidates.add(entry.getKey());
            }
        }
        if (candidates.isEmpty()) return 0;
        if (candidates.size() == 1) return candidates.get(0);

        if (duplicatedCompleteChant(profiles, candidates, heard)) {
            if (!sharedThird) return -1;
            // Prefer the three-phrase chant this transcript completes, either whole or as the
            // next phrase after the active session's shared two-phrase prefix.
            List<Integer> terminalMatches = candidates.stream().filter(slot -> {
                List<String> phrases = profiles.get(slot);
                return phrases.size() == 3 && (String.join(" ", phrases).equals(heard)
                        || (activeStage == 2 && samePrefix(active, phrases, 2)
                        && phrases.get(2).equals(heard)));
            }).toList();
            if (terminalMatches.size() == 1) return terminalMatches.get(0);
            // Example: two slots both configured as "a b c" with the active one at stage 2 both
            // match "c", so the held slot, then the menu slot, breaks the tie.
            if (terminalMatches.contains(heldSlot)) return heldSlot;
            if (terminalMatches.contains(menuSlot)) return menuSlot;
            return -1;
        }

        // At stage two, a third phrase after the shared prefix completes exactly one chant or is
        // ambiguous.
        if (activeStage == 2 && active != null) {
            List<Integer> thirdPhraseCompletions = new ArrayList<>();
            for (int slot : candidates) {
                List<String> phrases = profiles.get(slot);
                if (phrases.size() == 3 && phrases.get(2).equals(heard) && samePrefix(active, phrases, 2)) {
                    thirdPhraseCompletions.add(slot);
                }
            }
            if (thirdPhraseCompletions.size() == 1) return thirdPhraseCompletions.get(0);
            if (thirdPhraseCompletions.size() > 1) return -1;
        }

        // Prefer chants the transcript opens or advances without completing.
        List<Integer> openings = new ArrayList<>();
        for (int slot : candidates) {
            List<String> phrases = profiles.get(slot);
            int matchedStage = matchingPrefixStage(phrases, heard);
            // Chants the transcript completes are left out, as are matches past stage two; "a"
            // against "a b c" gives stage 1 and counts as an opening, while "a b c" gives 3 and
            // does not.
            if (matchedStage > 0 && matchedStage < phrases.size() && matchedStage <= 2) {
                openings.add(slot);
            }
        }
        if (!openings.isEmpty()) {
            if (activeStage > 0 && openings.contains(activeSlot)) return activeSlot;
            if (openings.contains(heldSlot)) return heldSlot;
            if (openings.contains(menuSlot)) return menuSlot;
            // When no active, held or menu slot is among the openings, the lowest slot number
            // wins, which keeps the choice deterministic.
            return openings.stream().min(Integer::compareTo).orElse(0);
        }

        // Otherwise fall back to the active, held, then menu slot.
        if (activeStage > 0 && candidates.contains(activeSlot)) return activeSlot;
        if (candidates.contains(heldSlot)) return heldSlot;
        if (candidates.contains(menuSlot)) return menuSlot;
        // Here -1 means several candidates matched only by completing their chants, and none of
        // them is the active, held or menu slot.
        return -1;
    }
}
