/*
 * Remembers the slot and ability of a held native key so the cast can still be finished for up to
 * one second after the key clears.
 */
package dev.sandy.cursedchant.core;

/** Short-lived target memory for finishing a native cast when the held key clears first. */
public final class NativeHeldRelease {
    private NativeHeldRelease() {}

    public record Held(int slot, int nativeId, long observedAtMs) {}

    public static Held observe(int slot, int nativeId, long nowMs) {
        return slot >= 1 && slot <= 22 && nativeId > 0 ? new Held(slot, nativeId, nowMs) : null;
    }

    public static boolean valid(Held remembered, long nowMs, int observedNativeSlot,
                                int observedAbilityId, int currentBoundId, int preparedStages) {
        // Zero for the observed slot or ability means unknown and is accepted; e.g. observed at
        // 5000 ms, a check at 5900 passes, while one at 6001 fails, as does one earlier than 5000.
        return remembered != null
                && preparedStages >= 1
                && preparedStages <= 3
                && nowMs >= remembered.observedAtMs()
                && nowMs - remembered.observedAtMs() <= 1_000L
                && (observedNativeSlot == 0 || observedNativeSlot == remembered.slot())
                && (observedAbilityId == 0 || observedAbilityId == remembered.nativeId())
                && currentBoundId == remembered.nativeId();
    }
}
