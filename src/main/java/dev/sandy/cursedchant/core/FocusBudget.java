/*
 * Converts a drop in focus into whole stages spent natively, capped at 3. It also gives how many
 * stages of a 0 to 3 request still need topping up.
 */
package dev.sandy.cursedchant.core;

/** Works out how many focus stages were spent natively and how many still have to be topped up. */
public final class FocusBudget {
    private FocusBudget() {
    }

    public static int nativeSpent(double before, double after) {
        if (!Double.isFinite(before) || !Double.isFinite(after)) return 0;
        // The 1e-6 margin keeps float noise from adding a stage. Example: a drop of 1.2 gives
        // ceil(1.199999), which is 2.
        return (int) Math.max(0, Math.min(3, Math.ceil(before - after - 1.0e-6)));
    }

    public static int topUp(int requestedStages, int nativeSpend) {
        if (requestedStages < 0 || requestedStages > 3) {
            throw new IllegalArgumentException("Stages 0..3 required");
        }
        return Math.max(0, requestedStages - Math.max(0, nativeSpend));
    }
}
