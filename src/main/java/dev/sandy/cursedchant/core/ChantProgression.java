/*
 * Maps cumulative CE mastery and level to the highest chant stage allowed, and gives each stage's
 * thresholds.
 */
package dev.sandy.cursedchant.core;

/** Chant stage unlocks from CE mastery and level. */
public final class ChantProgression {
    private ChantProgression() {}

    /** Highest authorized chant stage (0-3) for a player's current abilities. */
    public static int maxStage(double cumulativeCeMastery, double levelSystemLevel) {
        // Non-finite input or mastery below 40 gives stage 0; mastery 55 with level 40 fails stage
        // 3 but passes stage 2, giving 2.
        if (!Double.isFinite(cumulativeCeMastery) || !Double.isFinite(levelSystemLevel)
                || cumulativeCeMastery < 40.0D) {
            return 0;
        }
        if (cumulativeCeMastery >= 60.0D && levelSystemLevel >= 50.0D) return 3;
        if (cumulativeCeMastery >= 50.0D && levelSystemLevel >= 30.0D) return 2;
        return 1;
    }

    public static boolean canUse(double cumulativeCeMastery, double levelSystemLevel, int stage) {
        return stage >= 1 && stage <= maxStage(cumulativeCeMastery, levelSystemLevel);
    }

    /** CE Mastery required for a stage. */
    public static int requiredCeMastery(int stage) {
        // Any stage other than 2 or 3, including 0 or a negative value, reports the stage-1
        // threshold.
        return stage == 3 ? 60 : stage == 2 ? 50 : 40;
    }

    /** Level required for a stage. */
    public static int requiredLevel(int stage) {
        return stage == 3 ? 50 : stage == 2 ? 30 : 0;
    }
}
