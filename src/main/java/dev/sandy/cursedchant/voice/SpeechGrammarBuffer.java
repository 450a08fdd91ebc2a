/*
 * Builds one space-separated string from grammar fragments; preview serves partial results, and
 * finish returns the whole string and resets. Once the total would pass 2048 characters the
 * contents are dropped and every result is "[unk]" until clear.
 */
package dev.sandy.cursedchant.voice;

/** Joins grammar fragments up to a fixed length; past it the result becomes "[unk]". */
final class SpeechGrammarBuffer {
    private static final int MAX_LENGTH = 2048;

    private final StringBuilder fragments = new StringBuilder();
    private boolean overflow;

    void append(String fragment) {
        if (overflow || fragment.isBlank()) return;
        // The extra 1 is the joining space: 2040 stored characters plus an 8-character fragment
        // need 2049 and overflow.
        if (fragments.length() + fragment.length() + 1 > MAX_LENGTH) {
            overflow = true;
            fragments.setLength(0);
            return;
        }
        if (!fragments.isEmpty()) fragments.append(' ');
        fragments.append(fragment);
    }

    String preview(String fragment) {
        if (overflow || fragments.length() + fragment.length() + 1 > MAX_LENGTH) return "[unk]";
        // strip drops the leading space when nothing is stored and a trailing one for a blank
        // fragment; the buffer itself is unchanged.
        return (fragments + " " + fragment).strip();
    }

    String finish(String fragment) {
        append(fragment);
        String result = overflow ? "[unk]" : fragments.toString();
        clear();
        return result;
    }

    void clear() {
        fragments.setLength(0);
        overflow = false;
    }
}
