/*
 * Parses addon slot registration commands into validated moves and decides whether an addon chant
 * cast is confirmed, using a chant query result, resource samples and effect flags. registration
 * builds a Move whose id is always 112 plus its slot. Move.chantable checks that same link again
 * along with the tag and name checks, and unlocked adds a per-slot mastery threshold on top.
 * activationStarted and the two confirmed overloads are pure checks that the caller combines after
 * a cast attempt.
 */
package dev.sandy.cursedchant.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Immutable parsing and confirmation policy for addon chant activation. */
public final class AddonChantCatalog {
    /**
     * Group 1 is the slot from 1 to 6, group 2 is one digit from 0 to 5 that becomes the tag, and
     * group 3 is the rest of the line as the name. The leading slash is optional, and the whole
     * string must match.
     */
    private static final Pattern REGISTRATION = Pattern.compile(
            "^/?cursedfate Addon SetAbility([1-6]) @s ([0-5]) (.+)$");

    private AddonChantCatalog() {}

    public record Move(int slot, int id, double tag, String name) {
        public boolean chantable() {
            // The id must equal 112 plus the slot, so slot 2 needs id 114; a record built with any
            // other id is not chantable even if its name resolves.
            return slot >= 1 && slot <= 6
                    && id == 112 + slot
                    && NativeAbilityCompatibility.chant(tag)
                    && !NativeMoveMetadata.unlockedName(id, name).isBlank();
        }

        public boolean unlocked(double mastery) {
            // A NaN or infinite mastery fails here instead of being compared, so it never unlocks
            // a move.
            return chantable() && Double.isFinite(mastery)
                    && mastery >= CursedSpeechCommands.addonMastery(slot);
        }
    }

    /** Returns the single validated built-in slot named by a registration command. */
    public static Move registration(String command) {
        if (command == null) return null;
        Matcher match = REGISTRATION.matcher(command);
        if (!match.matches()) return null;
        // Group 1 is always a single digit from 1 to 6, so parseInt cannot fail here.
        int slot = Integer.parseInt(match.group(1));
        int id = 112 + slot;
        // The stored name comes from NativeMoveMetadata using the id and the raw text, and a blank
        // result rejects the whole command with null.
        String name = NativeMoveMetadata.unlockedName(id, match.group(3));
        if (name.isBlank()) return null;
        return new Move(slot, id, Integer.parseInt(match.group(2)), name);
    }

    /** Accepts only a successful result of the read-only datapack chant query. */
    public static boolean confirmedChantQuery(String command, int result) {
        // Only these four exact spellings pass, with or without a leading slash; different case,
        // extra spaces or a result other than 1 all give false.
        return result == 1
                && command != null
                && switch (command) {
                    case "cursedfate Datapack Return @s Chant",
                            "/cursedfate Datapack Return @s Chant",
                            "cursedfate Datapack ReturnAndPrint @s Chant",
                            "/cursedfate Datapack ReturnAndPrint @s Chant" -> true;
                    default -> false;
                };
    }

    /** Confirms activation through any finite resource rising from an exact non-positive sample. */
    public static boolean activationStarted(double[] before, double[] after) {
        // Null arrays or arrays of different lengths count as no evidence of activation.
        if (before == null || after == null || before.length != after.length) return false;
        for (int i = 0; i < before.length; i++) {
            // Example: before {0, 5} and after {3, 5} is true through index 0; before {-0.5} and
            // after {NaN} is false because NaN is not finite.
            if (Double.isFinite(before[i])
                    && Double.isFinite(after[i])
                    && before[i] <= 0.0D
                    && after[i] > 0.0D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether a cast is confirmed. Resource deltas count only when the cast does not
     * require a verified activation.
     */
    public static boolean confirmed(boolean readChant,
                                    boolean nativeEffect,
                                    boolean spentEnergy,
                                    boolean spentFocus,
                                    boolean verifiedActivation,
                                    boolean requiresActivation) {
        // When activation is required, spent energy and focus are forced to false, so only a
        // native effect or a verified activation can supply the evidence of a cast.
        return confirmed(readChant, nativeEffect,
                !requiresActivation && spentEnergy,
                !requiresActivation && spentFocus,
                verifiedActivation);
    }

    public static boolean confirmed(boolean readChant,
                                    boolean nativeEffect,
                                    boolean spentEnergy,
                                    boolean spentFocus,
                                    boolean verifiedActivation) {
        // Both parts must hold. readChant with spentEnergy is enough, readChant alone is not, and
        // nativeEffect alone satisfies both parts.
        return (readChant || nativeEffect)
                && (nativeEffect || spentEnergy || spentFocus || verifiedActivation);
    }
}
