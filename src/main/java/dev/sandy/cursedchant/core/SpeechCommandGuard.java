/*
 * Maps speech results onto a small set of global control commands and decides when a grammar
 * result and a free-dictation result agree on one. canonicalCommand is a fixed table from surface
 * forms to a label. completedControl compares the labels of both results. When only the grammar
 * result names a command, it accepts the free text if that text is a listed mishearing or a
 * two-word phrase within one edit of a grammar phrase. The phrase lists are what the grammar is
 * armed with, and the deprecated methods decide on the same labels.
 */
package dev.sandy.cursedchant.core;

import java.util.ArrayList;
import java.util.List;

/** Gates global control commands recognized from speech. */
public final class SpeechCommandGuard {
    /**
     * Every entry maps to a label in canonicalCommand; completedControl also walks this list for
     * its one-edit fallback, where only two-word entries take part.
     */
    private static final List<String> GRAMMAR_COMMANDS = List.of(
            "maximum output", "maximum out put", "max output", "max out put", "maximum outpost",
            "maximal output", "normal output", "normal out put", "norman output", "domain expansion",
            "domain expansions", "domain expanse", "do main expansion", "simple domain",
            "use domain", "use the domain", "activate domain", "activate the domain",
            "cast domain", "cast the domain", "use domain expansion",
            "activate domain expansion", "cast domain expansion", "use simple domain",
            "activate simple domain", "cast simple domain");

    /** Additional phrases armed only for the new shadow style. */
    private static final List<String> SHADOW_COMMANDS = List.of(
            "new shadow style", "activate new shadow style", "new shadow style simple domain",
            "activate new shadow", "use new shadow", "cast new shadow", "use new shadow style",
            "cast new shadow style");

    private SpeechCommandGuard() {}

    /** The command phrases armed in the grammar. */
    public static List<String> grammarCommands() { return GRAMMAR_COMMANDS; }

    /** The command phrases, extended with the shadow phrases when requested. */
    public static List<String> grammarCommands(boolean newShadowStyle) {
        // Without the flag the shared immutable list is returned; with it, a fresh unmodifiable
        // list holds the base phrases followed by the shadow ones.
        if (!newShadowStyle) return GRAMMAR_COMMANDS;
        ArrayList<String> phrases = new ArrayList<>(GRAMMAR_COMMANDS);
        phrases.addAll(SHADOW_COMMANDS);
        return List.copyOf(phrases);
    }

    /**
     * Returns the canonical command label implied by a normalized speech result, or an empty string.
     * This is not a general parser: only listed surface forms map to a label.
     */
    public static String canonicalCommand(String normalized) {
        // The input is normalized again, so raw text works too; the case labels must therefore be
        // written in normalized form.
        normalized = ChantEngine.normalize(normalized);
        // Some spellings here, such as "max some output" or "the main expansion", are absent from
        // the grammar lists, so they map to a label without ever being armed.
        return switch (normalized) {
            case "maximum output", "maximum out put", "max output", "max out put",
                    "maximal output", "maximal out put", "maximum outpost",
                    "max some output" -> "maximum output";
            case "normal output", "normal out put", "norman output", "normal outpost",
                    "normal our put" -> "normal output";
            case "domain expansion", "domain expansions", "domain expanse", "domain expension",
                    "do main expansion", "the main expansion", "use domain",
                    "use the domain", "activate domain", "activate the domain",
                    "cast domain", "cast the domain", "use domain expansion",
                    "activate domain expansion", "cast domain expansion" -> "domain expansion";
            case "simple domain", "simple do main", "use simple domain",
                    "activate simple domain", "cast simple domain" -> "simple domain";
            case "new shadow style", "activate new shadow style",
                    "new shadow style simple domain", "use new shadow style",
                    "cast new shadow style" -> "new shadow style";
            // The short "activate new shadow" forms get their own label, which completedControl
            // never promotes from a grammar result alone.
            case "activate new shadow", "use new shadow",
                    "cast new shadow" -> "activate new shadow";
            default -> "";
        };
    }

    /** True only for results that name a global control command. */
    public static boolean globalCommand(String normalized) {
        return !canonicalCommand(normalized).isEmpty();
    }

    /**
     * A detected command is allowed only for a complete or stable utterance that completedControl
     * also accepts as the same command.
     */
    @Deprecated
    public static boolean allowDetected(String grammarCommand, String freeDictatedCommand,
                                        boolean completeCommandUtterance) {
        // Requires a complete utterance, then the same agreement as completedControl, so a free
        // result naming a different command blocks it.
        String grammar = canonicalCommand(grammarCommand);
        if (grammar.isEmpty() || !completeCommandUtterance) return false;
        return grammar.equals(completedControl(grammarCommand, freeDictatedCommand));
    }

    /**
     * Arbitrates a grammar result and a free-dictation result, returning the agreed command label
     * or an empty string.
     */
    public static String completedControl(String grammarResult, String freeResult) {
        // First case, the free text names a command: it wins when the grammar names none or the
        // same one, and a conflicting grammar label yields "".
        String free = canonicalCommand(freeResult);
        String grammar = canonicalCommand(grammarResult);
        if (!free.isEmpty()) return grammar.isEmpty() || grammar.equals(free) ? free : "";
        // Second case: nothing is returned when neither names a command, or when only the grammar
        // names "activate new shadow".
        if (grammar.isEmpty() || grammar.equals("activate new shadow")) return "";

        String spoken = ChantEngine.normalize(freeResult);
        // Normalized free text longer than 40 characters is never promoted.
        if (spoken.length() > 40) return "";
        // Exact free-dictation forms accepted for the grammar's command.
        if (!grammarResult.contains("[unk]") && knownMishearing(grammar, spoken)) return grammar;
        // The new shadow style is never promoted by a one-edit match.
        if (grammar.equals("new shadow style")) return "";
        // Only two-word free results reach the one-edit fallback.
        String[] spokenWords = spoken.split(" ");
        if (spokenWords.length != 2) return "";
        // Each grammar phrase with the same label is tried; for "normal output", spoken "normal
        // outpt" matches by one dropped letter, while "nermal outpt" fails because neither word is
        // exact.
        for (String label : GRAMMAR_COMMANDS) {
            if (!canonicalCommand(label).equals(grammar)) continue;
            String[] command = label.split(" ");
            // One word must match exactly and the other within one edit.
            if (command.length == 2 && ((spokenWords[0].equals(command[0])
                    && oneEdit(spokenWords[1], command[1]))
                    || (spokenWords[1].equals(command[1])
                    && oneEdit(spokenWords[0], command[0])))) return grammar;
        }
        return "";
    }

    /**
     * Fixed pairs of grammar label and exact normalized free text, checked before the one-edit
     * rule; this is the only way a grammar "new shadow style" is promoted when the free text names
     * no command.
     */
    private static boolean knownMishearing(String grammar, String spoken) {
        return switch (grammar) {
            case "normal output" -> switch (spoken) {
                case "normal up at", "normal up it", "normal up the", "normal up her",
                        "normal up to it", "normal albert", "norma good", "normal are good",
                        "normal up to", "normal out alpert", "normal out her" -> true;
                default -> false;
            };
            case "maximum output" -> switch (spoken) {
                case "maxim about the", "maxim about that", "max and about that",
                        "maximum about that", "maxim her bed", "maxim up", "next up her",
                        "maxim about food", "maxim up good", "maxim not that" -> true;
                default -> false;
            };
            case "new shadow style" -> List.of("new show style", "new share style",
                    "newschannel style", "new shudder style", "new shadows style").contains(spoken);
            case "domain expansion" -> spoken.equals("the way expansion")
                    || spoken.equals("dominee expansion") || spoken.equals("dummy expansion");
            case "simple domain" -> spoken.equals("several domain") || spoken.equals("sample domain")
                    || spoken.equals("sample donate") || spoken.equals("sibel domain")
                    || spoken.equals("similar vein");
            default -> false;
        };
    }

    /**
     * True when the strings are equal or one substitution, insertion or deletion apart. It swaps
     * so actual is the shorter string, then walks both; on a mismatch it advances both indexes for
     * equal lengths, or only the longer one otherwise. The final sum counts mismatches plus any
     * unmatched tail of expected: "outpu" against "output" leaves a tail of one and passes.
     */
    private static boolean oneEdit(String actual, String expected) {
        if (actual.equals(expected)) return true;
        if (Math.abs(actual.length() - expected.length()) > 1) return false;
        if (actual.length() > expected.length()) return oneEdit(expected, actual);
        int differences = 0;
        int i = 0;
        int j = 0;
        while (i < actual.length() && j < expected.length()) {
            if (actual.charAt(i) == expected.charAt(j)) {
                i++;
                j++;
                continue;
            }
            // A second mismatch ends the walk early.
            if (++differences > 1) return false;
            if (actual.length() == expected.length()) i++;
            j++;
        }
        return differences + expected.length() - j <= 1;
    }

    /**
     * Returns true when the candidate names no global command, or when the final result names
     * exactly the same command.
     */
    @Deprecated
    public static boolean allow(String detectedCommand, String finalFreeDictatedText,
                                boolean completeCommandUtterance) {
        // Anything naming no command passes; a command needs a complete utterance and an identical
        // label from the final free text.
        String detected = canonicalCommand(detectedCommand);
        if (detected.isEmpty()) return true;
        if (!completeCommandUtterance) return false;
        return detected.equals(canonicalCommand(finalFreeDictatedText));
    }
}
