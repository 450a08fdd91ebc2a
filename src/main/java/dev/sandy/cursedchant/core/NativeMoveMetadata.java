/*
 * Classifies native moves from their names and descriptions: strips formatting codes, rejects lock
 * notices posing as names, sorts moves into offensive or not and picks an attack range. offensive,
 * unlockedName and range match their lowercase patterns against ChantEngine.normalize output.
 */
package dev.sandy.cursedchant.core;

import java.util.regex.Pattern;

/** Deterministic name/text policy for native move descriptions. */
public final class NativeMoveMetadata {
    private NativeMoveMetadata() {}

    // Minecraft formatting codes; an obfuscated (§k) run is removed up to the next code.
    private static final Pattern STYLE = Pattern.compile("(?i)§k[^§]*|§[0-9a-fk-or]");
    private static final Pattern UTILITY = Pattern.compile(
            "\\b(?:domain|infinity|shield|guard|parry|block|barrier|heal|healing|restoration|swap|teleport|transfer|copy|takeover|boost|mode|mastery|output|scale|return|summon|buff|self|reverse curse technique|veil)\\b");
    private static final Pattern ATTACK = Pattern.compile(
            "\\b(?:attack(?:s|ing)?|damage(?:s|d)?|shoot(?:s|ing)?|shot|projectile(?:s)?|missi?le(?:s)?|"
                    + "slash(?:es|ing)?|slic(?:e|es|ing)|cleav(?:e|es|ing)|dismantl(?:e|es|ing)|cuts?|cutting|"
                    + "punch(?:es|ing)?|uppercut|strike(?:s)?|hit(?:s|box)?|explod(?:e|es|ing)|explosion|"
                    + "blast(?:s|ing)?|barrage|slam|downslam|cannon|crush(?:es|ing)?|twist(?:ed|ing)?|"
                    + "eruption|shockwave|meteorite|supernova|homing|attracting|repel(?:s|ling)?|repulsive|"
                    + "burn(?:s|ing)?|destroy(?:s|ing)?|annihilat(?:e|es|ing)|deformation|transfigure|"
                    + "imaginary mass|fire pillar|falling star|saw of blood)\\b");
    private static final Pattern CLOSE = Pattern.compile("\\b(?:punch|uppercut|melee|cuts? down|close range|close combat|contact|touch)\\b");

    public record Move(int id, int menuSlot, String name, String description) {}

    /**
     * Automatic offense uses only offensive moves in menu slots one through five.
     */
    public static boolean automaticOffense(Move move) {
        // Menu slots 1–5 only; 0, negatives and 6 upwards are never used automatically.
        return move.menuSlot() > 0
                && move.menuSlot() < 6
                && offensive(move.name(), move.description());
    }

    public static String plain(String text) {
        if (text == null) return "";
        return STYLE.matcher(text).replaceAll("").trim();
    }

    /**
     * The plain name, or empty when the text looks like a lock notice rather than a move name.
     */
    public static String unlockedName(int id, String raw) {
        String name = plain(raw);
        // Text that is blank, longer than 80 characters or contains "|" is treated as not a name
        // and yields an empty string.
        if (id <= 0 || name.isBlank() || name.length() > 80 || name.contains("|")) return "";
        String normalized = ChantEngine.normalize(name);
        if (normalized.matches(".*\\b(?:requires|locked|unavailable|not unlocked)\\b.*")) return "";
        return name;
    }

    public static boolean offensive(String name, String description) {
        String title = ChantEngine.normalize(name);
        String text = ChantEngine.normalize(description);
        // The title alone decides utility, so a title containing a word such as shield is excluded
        // whatever its description says about damage.
        if (title.isBlank() || UTILITY.matcher(title).find()) return false;
        if (text.contains("domain expansion")) return false;
        // Descriptions of parrying, blocking, protecting, healing or buffing the user, swapping
        // positions or summoning to your side also rule a move out before attack words are
        // checked.
        if (text.matches(".*\\b(?:parry|block incoming|protect(?:s|ing)? the user|heal(?:s|ing)? the user|"
                + "swap(?:s|ping)? position|summon .* to your side|buff(?:s|ing)? (?:the )?(?:users?|your|own))\\b.*")) {
            return false;
        }
        // An attack word may come from either the title or the description, e.g. a title
        // containing blast is enough on its own.
        return ATTACK.matcher(title + " " + text).find();
    }

    public static double range(String description) {
        // Whole words only: "punch" gives 3.0, but "punches" does not match the close pattern and
        // gives 16.0.
        return CLOSE.matcher(ChantEngine.normalize(description)).find() ? 3.0 : 16.0;
    }
}
