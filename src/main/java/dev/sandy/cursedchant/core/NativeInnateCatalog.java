/*
 * Lists each technique's five innate abilities with their unlock requirement and decides whether a
 * player meets it: forTechnique supplies the skills, unlocked applies the requirement and
 * lockReason turns a failure into a message. A non-negative mastery field is the required Innate
 * Mastery, a negative one the finger count for Vessel. Some ids are shared, such as 5 for Maximum
 * Output and 26–29 under both Shrine and Vessel.
 */
package dev.sandy.cursedchant.core;

import java.util.List;

/**
 * Innate abilities per technique with their unlock requirements.
 */
public final class NativeInnateCatalog {
    private NativeInnateCatalog() {}

    public record Skill(int nativeId, String name, int mastery) {}

    private static Skill skill(int id, String name, int mastery) {
        return new Skill(id, name, mastery);
    }

    public static boolean unlocked(String technique, Skill skill, double mastery, boolean rct, double fingersEaten) {
        if (skill == null || technique == null) return false;
        // A negative-requirement skill under any technique other than Vessel is never unlocked;
        // e.g. Cleave at -8 needs fingersEaten of at least 8.
        if (skill.mastery() < 0) {
            // Sukuna's finger requirement is the only unlock rule that is not mastery or RCT.
            return "Vessel".equals(technique) && fingersEaten >= -skill.mastery();
        }
        // Example: mastery 50 passes Hollow Purple's 45 here, but under LimitLess it still needs
        // RCT below.
        if (mastery < skill.mastery()) return false;
        // Among the two LimitLess techniques only Reversal Red and Hollow Purple, ids 3, 4, 103
        // and 104, need RCT on top of mastery.
        boolean needsRct = ("LimitLess".equals(technique) || "Unsealed LimitLess".equals(technique))
                && (skill.nativeId() == 3 || skill.nativeId() == 4
                || skill.nativeId() == 103 || skill.nativeId() == 104);
        return !needsRct || rct;
    }

    public static String lockReason(String technique, Skill skill, double mastery, boolean rct, double fingersEaten) {
        if (skill == null) return "Unknown native ability";
        if (skill.mastery() < 0) return unlocked(technique, skill, mastery, rct, fingersEaten) ? "" : "Requires " + (-skill.mastery()) + " Sukuna fingers";
        if (mastery < skill.mastery()) return "Requires Innate Mastery " + skill.mastery();
        // With mastery met and a non-negative requirement, unlocked fails only for missing RCT or
        // a null technique, and both get the RCT message; an empty string means unlocked.
        if (!unlocked(technique, skill, mastery, rct, fingersEaten)) return "Requires Reverse Cursed Technique";
        return "";
    }

    public static List<Skill> forTechnique(String technique) {
        // Null or unknown techniques give an empty list; each list is immutable and ordered by
        // rising requirement.
        if (technique == null) return List.of();
        return switch (technique) {
            // Every technique except Vessel follows the same 0, 15, 35, 45, 75 mastery ladder.
            case "LimitLess" -> List.of(skill(1, "Lapse Blue", 0), skill(2, "Infinity", 15),
                    skill(3, "Reversal Red", 35), skill(4, "Hollow Purple", 45), skill(5, "Maximum Output", 75));
            case "Shrine" -> List.of(skill(26, "Dismantle", 0), skill(27, "Cleave", 15),
                    skill(28, "Spiderweb", 35), skill(29, "Divine Flame", 45), skill(30, "Cleave Rush", 75));
            case "WoggieBoggie" -> List.of(skill(32, "Clap", 0), skill(33, "Block Clap", 15),
                    skill(34, "Swap", 35), skill(35, "Faint Clap", 45), skill(36, "Pebble Throw", 75));
            case "PrivatePureLoveTrain" -> List.of(skill(38, "Pachinko Ball", 0), skill(39, "Shutter Doors", 15),
                    skill(40, "Container Slam", 35), skill(41, "Rough Energy Barrage", 45), skill(42, "Energy Punch", 75));
            case "Puppet Manipulation" -> List.of(skill(44, "Transfer", 0), skill(45, "Ultra Spin", 15),
                    skill(46, "Ultra Shield", 35), skill(47, "Boost On", 45), skill(48, "Ultra Cannon", 75));
            // Negative mastery is the number of Sukuna fingers required.
            case "Vessel" -> List.of(skill(50, "Takeover", -2), skill(26, "Dismantle", -4),
                    skill(27, "Cleave", -8), skill(28, "Spiderweb", -12), skill(29, "Divine Flame", -16));
            case "Cursed Partners" -> List.of(skill(51, "Rika", 0), skill(52, "Rika Downslam", 15),
                    skill(53, "Copy", 35), skill(54, "Energy Blast", 45), skill(5, "Maximum Output", 75));
            case "Heavenly Restriction" -> List.of(skill(57, "Immense Punch", 0), skill(58, "Blood Slices", 15),
                    skill(59, "Quick Slash", 35), skill(60, "Blitz", 45), skill(61, "Backslash Uppercut", 75));
            case "Star Rage" -> List.of(skill(69, "Garuda", 0), skill(70, "Garuda Orbit", 15),
                    skill(71, "Saturn", 35), skill(72, "Jupiter", 45), skill(5, "Maximum Output", 75));
            case "Disaster Flames" -> List.of(skill(75, "Ember Insects", 0), skill(76, "Molten Ground", 15),
                    skill(77, "Eruption", 35), skill(78, "Lava Palm", 45), skill(5, "Maximum Output", 75));
            case "Soul Shrine" -> List.of(skill(81, "Soul Punch", 0), skill(82, "Dismantling Scissors", 15),
                    skill(83, "Severed Soul", 35), skill(84, "Surprise Cut", 45), skill(85, "Murderous Intent", 75));
            case "Blood Manipulation" -> List.of(skill(87, "Blood Meteorite", 0), skill(88, "Slicing Exorcism", 15),
                    skill(89, "Supernova", 35), skill(90, "Convergence", 45), skill(91, "Flowing Red Scale", 75));
            case "Calamitous Shrine" -> List.of(skill(95, "120% Dismantle", 0), skill(96, "Maximum Cleave", 15),
                    skill(97, "Enhanced Spiderweb", 35), skill(98, "True Divine Flame, Open.", 45), skill(99, "Chant Mastery", 75));
            case "Unsealed LimitLess" -> List.of(skill(101, "Lapse Blue", 0), skill(102, "Sixfold Infinity", 15),
                    skill(103, "Reversal Red", 35), skill(104, "Hollow Purple", 45), skill(105, "Maximum Output", 75));
            case "Idle Transfiguration" -> List.of(skill(107, "Self Transfigure", 0), skill(108, "Transfigure", 15),
                    skill(109, "Human Deformation", 35), skill(110, "Restoration", 45), skill(111, "Soul Punch", 75));
            default -> List.of();
        };
    }
}
