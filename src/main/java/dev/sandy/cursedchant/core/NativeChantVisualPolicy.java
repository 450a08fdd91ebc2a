/*
 * Decides which chant phrase to show once a stage is accepted, and recognises photon particle
 * commands whose effect id is one of a fixed set of original words.
 */
package dev.sandy.cursedchant.core;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Pure policy for accepted-stage feedback and original random photon-particle words. */
public final class NativeChantVisualPolicy {
    private NativeChantVisualPolicy() {}

    private static final Set<String> ORIGINAL_RANDOM_WORDS = Set.of(
            "phase",
            "twilight",
            "eyes_of_wisdom",
            "polarized_light",
            "twinmeteors",
            "scales_of_the_dragon"
    );

    public static String lastAcceptedPhrase(List<String> phrases, int completedStage) {
        // Stages 1–3 map to list indexes 0–2, e.g. stage 2 returns the trimmed second phrase; an
        // out-of-range stage or too short a list gives an empty string.
        if (phrases == null || completedStage < 1 || completedStage > 3 || phrases.size() < completedStage) {
            return "";
        }
        String phrase = phrases.get(completedStage - 1);
        return phrase == null ? "" : phrase.trim();
    }

    public static boolean originalRandomPhotonWord(String command) {
        if (command == null) {
            return false;
        }
        String raw = command.trim().toLowerCase(Locale.ROOT);
        if (raw.startsWith("/")) {
            raw = raw.substring(1);
        }
        String prefix = "photon fx photon:";
        if (!raw.startsWith(prefix)) {
            return false;
        }
        // Example: "/Photon fx photon:twilight entity @s ~ ~1 ~" is lowercased and stripped to the
        // id "twilight", and the rest must then begin with " entity @s " including the trailing
        // space.
        int end = raw.indexOf(' ', prefix.length());
        if (end < 0) {
            return false;
        }
        String id = raw.substring(prefix.length(), end);
        return ORIGINAL_RANDOM_WORDS.contains(id)
                && raw.substring(end).startsWith(" entity @s ");
    }
}
