/*
 * Builds the list of moves a player may give an original chant by joining each technique's skills
 * from NativeInnateCatalog with the per-move tag table below, filtered through
 * NativeAbilityCompatibility.chant. editable applies the tag filter and the unlock rules while
 * always keeping the starter Lapse Blue; unlocked narrows this to the two LimitLess techniques;
 * findEditorMove maps an editor slot number back to one of those moves.
 */
package dev.sandy.cursedchant.core;

import java.util.ArrayList;
import java.util.List;

public final class NativeChantCatalog {
    /**
     * Editor slot numbers above this base encode a native id as 1000 + nativeId, e.g. Hollow
     * Purple (4) sits at 1004.
     */
    public static final int UNBOUND_SLOT_BASE = 1000;

    private NativeChantCatalog() {}

    public record Available(int nativeId, String name) {
        public int editorSlot() { return UNBOUND_SLOT_BASE + nativeId; }
    }

    public static List<Available> unlocked(String technique, double innateMastery, boolean rctUnlocked) {
        if (!"LimitLess".equals(technique) && !"Unsealed LimitLess".equals(technique)) return List.of();
        // NaN mastery becomes negative infinity so no skill passes its mastery check and only the
        // starter move can be listed; fingersEaten is fixed at 0 because no LimitLess skill has a
        // finger requirement.
        double mastery = Double.isNaN(innateMastery) ? Double.NEGATIVE_INFINITY : innateMastery;
        return editable(technique, mastery, rctUnlocked, 0);
    }

    /** Moves with an original chant that are unlocked; the starter Lapse Blue is always listed. */
    public static List<Available> editable(String technique, double mastery, boolean rct, double fingersEaten) {
        List<Available> moves = new ArrayList<>();
        for (NativeInnateCatalog.Skill skill : NativeInnateCatalog.forTechnique(technique)) {
            if (!supportsOriginalChant(technique, skill.nativeId())) continue;
            // The starter is id 1 for LimitLess and 101 for Unsealed LimitLess; it skips the
            // unlock check but still has to pass the chant-support filter above.
            boolean starterBlue = ("LimitLess".equals(technique) && skill.nativeId() == 1)
                    || ("Unsealed LimitLess".equals(technique) && skill.nativeId() == 101);
            if (starterBlue || NativeInnateCatalog.unlocked(technique, skill, mastery, rct, fingersEaten)) {
                moves.add(new Available(skill.nativeId(), skill.name()));
            }
        }
        // Returned as an unmodifiable copy in catalog order.
        return List.copyOf(moves);
    }

    public static Available findEditorMove(String technique, double mastery, boolean rct, int editorSlot) {
        // Slots at or below the base cannot encode a positive native id, so they are rejected
        // before the move list is built.
        if (editorSlot <= UNBOUND_SLOT_BASE) return null;
        // Matching goes through unlocked, so only moves currently unlocked in a LimitLess
        // technique can be found; every other technique returns null.
        for (Available a : unlocked(technique, mastery, rct)) {
            if (a.editorSlot() == editorSlot) return a;
        }
        return null;
    }

    /** The original/custom partition. Unknown moves return 0. */
    public static int originalNativeTag(String technique, int nativeId) {
        // Every technique and id not listed, including all of Puppet Manipulation and Heavenly
        // Restriction, maps to 0; Vessel reuses Shrine's ids 26–28 with the same tag.
        if (technique == null) return 0;
        return switch (technique) {
            case "LimitLess" -> switch (nativeId) {
                case 1 -> 4; // Lapse Blue
                case 2 -> 2; // Infinity
                case 3 -> 4; // Reversal Red
                case 4 -> 5; // Hollow Purple
                default -> 0;
            };
            case "Shrine" -> switch (nativeId) {
                case 26, 27, 28 -> 3; // Dismantle, Cleave and Spiderweb
                case 30 -> 1; // Cleave Rush
                default -> 0;
            };
            case "WoggieBoggie" -> nativeId == 32 ? 3 : 0; // Clap
            case "PrivatePureLoveTrain" -> switch (nativeId) {
                case 38, 39 -> 3; // Pachinko Ball and Shutter Doors
                case 40 -> 1; // Container Slam
                default -> 0;
            };
            case "Puppet Manipulation" -> 0;
            case "Vessel" -> switch (nativeId) {
                case 26, 27, 28 -> 3; // Dismantle, Cleave and Spiderweb
                default -> 0;
            };
            case "Cursed Partners" -> switch (nativeId) {
                case 54 -> 4; // Energy Blast
                case 56 -> 4;
                default -> 0;
            };
            case "Heavenly Restriction" -> 0;
            case "Star Rage" -> switch (nativeId) {
                case 71, 72 -> 4; // Saturn and Jupiter
                default -> 0;
            };
            case "Disaster Flames" -> switch (nativeId) {
                case 75, 76 -> 3; // Ember Insects and Molten Ground
                case 77 -> 4; // Eruption
                case 78, 80 -> 5; // Lava Palm
                default -> 0;
            };
            case "Soul Shrine" -> switch (nativeId) {
                case 82, 84 -> 1; // Dismantling Scissors and Surprise Cut
                case 83 -> 2; // Severed Soul
                default -> 0;
            };
            case "Blood Manipulation" -> switch (nativeId) {
                case 87 -> 3; // Blood Meteorite
                case 88, 89, 92 -> 5; // Slicing Exorcism and Supernova
                default -> 0;
            };
            case "Calamitous Shrine" -> switch (nativeId) {
                case 95 -> 4; // 120% Dismantle
                case 96, 97, 98 -> 5; // Maximum Cleave, Enhanced Spiderweb and True Divine Flame
                default -> 0;
            };
            case "Unsealed LimitLess" -> switch (nativeId) {
                case 101 -> 4; // Lapse Blue
                case 102 -> 2; // Sixfold Infinity
                case 103 -> 4; // Reversal Red
                case 104 -> 5; // Hollow Purple
                default -> 0;
            };
            case "Idle Transfiguration" -> switch (nativeId) {
                case 110, 112 -> 4; // Restoration
                default -> 0;
            };
            default -> 0;
        };
    }

    public static boolean supportsOriginalChant(String technique, int nativeId) {
        // A move supports an original chant exactly when its tag passes
        // NativeAbilityCompatibility.chant, so unknown moves are judged on tag 0.
        return NativeAbilityCompatibility.chant(originalNativeTag(technique, nativeId));
    }

    public static boolean nativeChantMode(double mode) {
        // A raw double mode is judged by the same rule used for the integer tags.
        return NativeAbilityCompatibility.chant(mode);
    }
}
