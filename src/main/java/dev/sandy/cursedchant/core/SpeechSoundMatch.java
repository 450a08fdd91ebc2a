/*
 * Maps misheard command phrases to their intended wording and judges near matches. canonicalPhrase
 * replaces whole phrases from PHRASES, and canonicalOrder also replaces a misheard phrase at the
 * end after an allowed addressee. recoverOrder uses canonicalOrder to rescue a bare order only
 * when both recognizer outputs correct to the same text. closePhrase and closeWord accept a known
 * mishearing or one small spelling change in one word, and the immutable PHRASES map is the only
 * shared state.
 */
package dev.sandy.cursedchant.core;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Accent corrections for common speech commands and close-match checks for spoken phrases. */
final class SpeechSoundMatch {
    private SpeechSoundMatch() {}

    private static final Map<String, String> PHRASES = Map.ofEntries(
            Map.entry("came her", "come here"), Map.entry("came hear", "come here"),
            Map.entry("come her", "come here"), Map.entry("come hear", "come here"),
            Map.entry("fallow me", "follow me"), Map.entry("follow mee", "follow me"),
            Map.entry("start danseing", "start dancing"), Map.entry("go a way", "go away"),
            Map.entry("run a way", "run away"));

    static String canonicalPhrase(String phrase) {
        return PHRASES.getOrDefault(phrase, phrase);
    }

    /**
     * Recovers a single approach, follow, dance or repel order with nothing after it, when the spoken
     * text and the grammar result agree once accent corrections are applied.
     */
    static CursedSpeechCommands.Command recoverOrder(String spoken, String grammar, Collection<String> names) {
        // A grammar result with the unknown-word token cannot be recovered.
        if (grammar.contains("[unk]") || spoken.isBlank() || grammar.isBlank()) return null;
        String full = ChantEngine.normalize(grammar);
        String spokenOrder = canonicalOrder(spoken);
        String fullOrder = canonicalOrder(full);
        // Both texts must correct to the same order, and at least one must actually have changed.
        // For example, spoken "come her" and grammar "come here" both become "come here", and the
        // spoken text changed.
        if (!spokenOrder.equals(fullOrder) || spokenOrder.equals(spoken) && fullOrder.equals(full)) {
            return null;
        }
        var parsed = CursedSpeechCommands.parse(spokenOrder, names);
        if (parsed.size() != 1) return null;
        CursedSpeechCommands.Command command = parsed.get(0);
        return command.after().isBlank() && switch (command.action()) {
            case APPROACH, FOLLOW, DANCE, REPEL -> true;
            default -> false;
        }
                ? command : null;
    }

    private static String canonicalOrder(String text) {
        for (var entry : PHRASES.entrySet()) {
            String wrong = entry.getKey();
            if (text.equals(wrong)) return entry.getValue();
            if (!text.endsWith(" " + wrong)) continue;
            // The prefix is kept in the result, and only the stripped actor is checked. "hey
            // zombie come her" passes if "zombie" is a mob word, and a lone "hey" passes because
            // it has no trailing space to strip.
            String prefix = text.substring(0, text.length() - wrong.length() - 1);
            String actor = prefix.replaceFirst("^(?:(?:bro|dude|mate|hey|yo|please|listen|fucking|damn) )+", "")
                    .replaceFirst("^(?:a|the) ", "");
            if (!actor.equals("you") && !SpeechPronunciation.MOB_WORDS.contains(actor)
                    && !List.of("bro", "dude", "mate", "hey", "yo", "please", "listen").contains(actor)) {
                continue;
            }
            return prefix + " " + entry.getValue();
        }
        return text;
    }

    /** Exact phrase, a known mishearing, or exactly one word with a one-letter spelling change. */
    static boolean closePhrase(String spoken, String expected) {
        // Both sides are corrected first, so a known mishearing on either side matches its
        // intended phrase.
        spoken = canonicalPhrase(spoken);
        expected = canonicalPhrase(expected);
        if (spoken.equals(expected)) return true;
        if (expected.equals("slowing down") && spoken.equals("slowing dowm")) return true;
        if (expected.equals("bowing") && spoken.equals("belling")) return true;
        if (expected.equals("spinning in circles")
                && List.of("spinning and circles", "spending and circles").contains(spoken)) {
            return true;
        }
        if (expected.matches("(?:lost|losing|lose) your cursed technique") && (
                spoken.equals(expected.replace("cursed technique", "cursor technique"))
                        || spoken.equals(expected.replace("cursed technique", "curse it technique"))
                        || spoken.equals(expected.replace("cursed technique", "curse had technique")))) {
            return true;
        }
        // Otherwise the word counts must match and exactly one word may differ, and closeWord must
        // accept that word.
        String[] spokenWords = spoken.split(" ");
        String[] expectedWords = expected.split(" ");
        if (spokenWords.length != expectedWords.length) return false;
        int errors = 0;
        for (int i = 0; i < spokenWords.length; i++) {
            if (!spokenWords[i].equals(expectedWords[i]) && (++errors > 1
                    || !closeWord(spokenWords[i], expectedWords[i]))) return false;
        }
        return errors == 1;
    }

    static boolean closeWord(String a, String b) {
        // a is the spoken word and b is the expected word. The listed pairs are rejected before
        // the edit check so that distinct real words never count as close.
        if (a.length() < 4 || b.length() < 5 || a.charAt(0) != b.charAt(0)) return false;
        if (a.equals("doing") && b.equals("dying")
                || a.equals("sweeping") && b.equals("sleeping")
                || a.equals("freeing") && b.equals("freezing")
                || a.equals("mowing") && b.equals("moving")) return false;
        if (a.equals("danseing") && b.equals("dancing") || a.equals("dansing") && b.equals("dancing")) {
            return true;
        }
        if (Math.abs(a.length() - b.length()) > 1) return false;
        // After the swap, a is never longer, so a length difference can only be one extra
        // character in b.
        if (a.length() > b.length()) {
            String swap = a;
            a = b;
            b = swap;
        }
        int i = 0;
        int j = 0;
        int edits = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) == b.charAt(j)) {
                i++;
                j++;
                continue;
            }
            if (++edits > 1) return false;
            // With equal lengths, an adjacent swap uses up two characters as one edit, and any
            // other mismatch is a substitution; with unequal lengths, only j advances to skip the
            // extra character.
            if (a.length() == b.length()) {
                if (i + 1 < a.length() && a.charAt(i) == b.charAt(j + 1)
                        && a.charAt(i + 1) == b.charAt(j)) {
                    i += 2;
                    j += 2;
                    continue;
                }
                i++;
            }
            j++;
        }
        // Any unmatched tail of b counts as edits. "runing" against "running" uses one skip and
        // ends with j at 7, giving 1 and so true.
        return edits + b.length() - j <= 1;
    }
}
