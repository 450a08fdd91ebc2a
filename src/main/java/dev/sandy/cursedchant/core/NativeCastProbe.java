/*
 * Stateless checks that gate a native chant cast with one to three prepared stages on native slots
 * 1–22: whether the slot may be probed while its key is up, whether a held-key tick counts,
 * whether a later callback belongs to the same transaction and effect, and whether native side
 * effects confirm the cast. Callers pass the current values on every call.
 */
package dev.sandy.cursedchant.core;

/** Safety policy for native chant casts. */
public final class NativeCastProbe {
    private NativeCastProbe() {}

    /**
     * A probe is allowed only for a prepared chant on a native slot whose key is not held.
     */
    public static boolean mayProbe(int preparedStages,
                                   int nativeSlot,
                                   boolean nativeKeyHeld) {
        return preparedStages >= 1 && preparedStages <= 3
                && nativeSlot >= 1 && nativeSlot <= 22 && !nativeKeyHeld;
    }

    /**
     * A held tick is observed only for a prepared chant whose held native key casts the bound ability.
     */
    public static boolean mayObserveHeldTick(int preparedStages,
                                             int nativeSlot,
                                             int nativeAbilityId,
                                             int boundNativeId,
                                             boolean actualNativeKeyHeld) {
        // Unlike mayProbe, the key must actually be down and the ability must be a real id above
        // zero equal to the bound one; e.g. ability 4 bound to 4 passes, but 0 bound to 0 fails.
        return preparedStages >= 1 && preparedStages <= 3
                && nativeSlot >= 1 && nativeSlot <= 22
                && actualNativeKeyHeld
                && nativeAbilityId > 0 && nativeAbilityId == boundNativeId;
    }

    /**
     * Reference identity, not UUID equality.
     */
    public static boolean sameTransaction(Object first, Object current) {
        // Only the very same object matches, so two equal but distinct objects fail, and a null
        // first transaction never matches, not even a null current one.
        return first != null && first == current;
    }

    public static boolean matchesEffect(int expectedId, int observedId) {
        // A zero or negative expected id never matches, so an unset expectation of 0 does not
        // accept an observed 0.
        return expectedId > 0 && expectedId == observedId;
    }

    /** Any native chant signal confirms the cast; spent energy counts only once the key is released. */
    public static boolean confirmed(boolean nativeChantTextCalled,
                                    boolean nativeFocusSpent,
                                    boolean nativeChantCountAdvanced,
                                    boolean nativeCooldownAdvanced,
                                    boolean nativeEnergySpent,
                                    boolean nativeKeyStillHeld) {
        return nativeChantTextCalled
                || nativeFocusSpent
                || nativeChantCountAdvanced
                || nativeCooldownAdvanced
                || (nativeEnergySpent && !nativeKeyStillHeld);
    }
}
