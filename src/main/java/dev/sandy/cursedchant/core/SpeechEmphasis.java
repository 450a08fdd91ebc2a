/*
 * Strips emphasis fillers from normalized lowercase speech in four passes: whole curse
 * interjections, "the" plus a filler before a direction or state word, "the fuck" or "the hell"
 * unless after "what" or before "off", then any bare filler word. Leftover runs of spaces collapse
 * and the ends are trimmed.
 */
package dev.sandy.cursedchant.core;

import java.util.regex.Pattern;

/** Removes recognized emphasis words from normalized speech. */
final class SpeechEmphasis {
    private static final String WORDS =
            "fucking|fuckin|fricking|freaking|frigging|hecking|damn|dammit|goddamn|god damn|bloody|literally|really|actually";
    private static final Pattern INTERJECTION = Pattern.compile(
            "\\b(?:god damn it|god dammit|goddammit)\\b");
    private static final Pattern PARTICLE = Pattern.compile(
            "\\bthe (?:" + WORDS + ") (?=(?:over|away|up|down|here|back|out|off|in|around|to|"
                    + "towards|toward|on|moving|still|your|at|blind|stronger|weak|fire|that)\\b)");
    private static final Pattern EXPLETIVE = Pattern.compile(
            "(?<!what )\\bthe (?:fuck|hell)\\b(?! off\\b)");
    private static final Pattern MODIFIER = Pattern.compile("\\b(?:" + WORDS + ")\\b");
    private SpeechEmphasis() {}

    static String strip(String normalized) {
        if (normalized.isBlank()) return normalized;
        String text = INTERJECTION.matcher(normalized).replaceAll("");
        // The particle pass must run before MODIFIER, which would otherwise remove the filler and
        // leave a stray "the".
        text = PARTICLE.matcher(text).replaceAll("");
        text = EXPLETIVE.matcher(text).replaceAll("");
        text = MODIFIER.matcher(text).replaceAll("");
        return text.replaceAll(" +", " ").trim();
    }
}
