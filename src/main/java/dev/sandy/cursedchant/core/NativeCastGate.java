/*
 * Returns a user-facing explanation of why a native cast may not happen after a chant. Only the
 * "LimitLess" technique, compared case-sensitively, and ability ids 1 and 3 produce text. An empty
 * string means there is nothing to report.
 */
package dev.sandy.cursedchant.core;

public final class NativeCastGate {
    private NativeCastGate() {
    }

    public static String diagnostic(String technique, int abilityId, boolean maximumOutputAtPress, double cursedEnergyAtPress, double outputAtPress) {
        if (!"LimitLess".equals(technique)) {
            return "";
        }

        if (abilityId == 1) {
            if (maximumOutputAtPress) {
                return "Cursed Fate 1.0.39 does not cast Lapse Blue while Maximum Output is ON; its native branch switches output mode instead. Voice chants were recognized";
            }
            // Example: output 20 needs 21 energy, so 15 energy triggers the message. A non-finite
            // need skips the check.
            double needed = outputAtPress / 2.0 + 11.0;
            if (Double.isFinite(needed) && cursedEnergyAtPress < needed) {
                return "Lapse Blue needs enough native cursed energy for its base cost; chanting cannot bypass native CE requirements";
            }
        }

        // Ability 3 reports missing Maximum Output first, and only then an energy level below 250.
        if (abilityId == 3) {
            if (!maximumOutputAtPress) {
                return "Cursed Fate 1.0.39's native Reversal Red branch requires Maximum Output ON to cast. Voice chants themselves do NOT require Maximum Output";
            }
            if (cursedEnergyAtPress < 250.0) {
                return "Cursed Fate 1.0.39 requires at least 250 native cursed energy to cast Reversal Red; chants were recognized";
            }
        }

        return "";
    }
}
