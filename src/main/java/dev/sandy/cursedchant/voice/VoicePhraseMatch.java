/*
 * Maps recognizer text to a canonical chant phrase using a grammar's alias map and blocked set.
 * exact handles direct hits. recover handles a restricted result that only contains an alias, but
 * only when the free-form result confirms it. Both return "" when there is no usable match.
 */
package dev.sandy.cursedchant.voice;

import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.SpeechCommandGuard;
import dev.sandy.cursedchant.core.VoiceChantAliases;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class VoicePhraseMatch {
    private VoicePhraseMatch() {}

    static String exact(VoiceChantAliases.Grammar grammar, String result) {
        // Any unknown token rules out an exact match.
        if (result == null || result.contains("[unk]")) return "";
        String spoken = ChantEngine.normalize(result);
        if (spoken.isEmpty() || grammar.blocked().contains(spoken) || SpeechCommandGuard.globalCommand(spoken)) return "";
        String canonical = grammar.canonical().get(spoken);
        if (canonical != null) return canonical;
        // A phrase spoken in its canonical form is also accepted.
        return grammar.canonical().containsValue(spoken) ? spoken : "";
    }

    static String recover(VoiceChantAliases.Grammar grammar, String restricted, String free) {
        String spoken = ChantEngine.normalize(restricted);
        String freeSpoken = ChantEngine.normalize(free);
        if (spoken.isEmpty() || freeSpoken.isEmpty() || grammar.blocked().contains(spoken)
                || SpeechCommandGuard.globalCommand(spoken) || !exact(grammar, spoken).isEmpty()) return "";
        // A blocked word sequence anywhere in the result vetoes recovery.
        for (String blocked : grammar.blocked()) if (containsWords(spoken, blocked)) return "";
        Set<String> matches = new HashSet<>();
        for (Map.Entry<String, String> entry : grammar.canonical().entrySet()) {
            String hypothesis = entry.getKey();
            String phrase = entry.getValue();
            // Only multi-word aliases of multi-word phrases are considered for recovery.
            if (!hypothesis.contains(" ") || !phrase.contains(" ") || SpeechCommandGuard.globalCommand(phrase)) {
                continue;
            }
            // Splitting on [unk] stops an unknown token from joining words into an alias. The free
            // result must contain either the alias or its phrase.
            if (containsSpokenWords(restricted, hypothesis)
                    && (containsSpokenWords(free, hypothesis) || containsSpokenWords(free, phrase))) {
                matches.add(phrase);
            }
        }
        for (String phrase : matches) {
            // Returns the match that contains all the others. {"a b", "a b c"} gives "a b c",
            // while {"a b", "c d"} gives "".
            if (matches.stream().allMatch(other -> containsWords(phrase, other))) return phrase;
        }
        return "";
    }

    private static boolean containsSpokenWords(String result, String phrase) {
        if (result == null) return false;
        for (String part : result.split("\\[unk\\]", -1)) {
            String normalized = ChantEngine.normalize(part);
            if (containsWords(normalized, phrase)) return true;
        }
        return false;
    }

    private static boolean containsWords(String spoken, String phrase) {
        // Padding with spaces matches whole words only: "ab c" does not contain "b c".
        return (" " + spoken + " ").contains(" " + phrase + " ");
    }
}
