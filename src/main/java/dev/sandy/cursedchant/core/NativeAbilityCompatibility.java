/*
 * Pure predicates over a numeric native tag and slot numbers. chant and flow each accept a fixed
 * set of tag values. maximum also requires a physical key from 1 to 11, and physicalKey derives
 * that key from a native slot. Tags are compared with exact equality, so only the precise values
 * listed match.
 */
package dev.sandy.cursedchant.core;

public final class NativeAbilityCompatibility {
    private NativeAbilityCompatibility() {
    }

    public static boolean chant(double nativeTag) {
        return nativeTag == 1.0 || nativeTag == 3.0 || nativeTag == 4.0;
    }

    public static boolean flow(double nativeTag) {
        return nativeTag == 2.0 || nativeTag == 3.0
                || nativeTag == 4.0 || nativeTag == 5.0;
    }

    /**
     * Example: key 3 with tag 3.0 is true, key 5 with tag 3.0 is false, and key 0 is always false.
     */
    public static boolean maximum(int physicalKey, double nativeTag) {
        if (physicalKey < 1 || physicalKey > 11) {
            return false;
        }
        return nativeTag == 4.0 || nativeTag == 5.0
                || physicalKey == 3 && nativeTag == 3.0;
    }

    // Maps a native slot number to its physical key; 0 when the slot has none.
    public static int physicalKey(int nativeSlot) {
        // Examples: slot 9 gives 2, slot 15 gives 8, slot 19 also gives 8, and slot 23 gives 0.
        // The ranges 15–18 and 19–22 map to the same keys 8–11.
        if (nativeSlot >= 1 && nativeSlot <= 7) {
            return nativeSlot;
        }
        if (nativeSlot >= 8 && nativeSlot <= 14) {
            return nativeSlot - 7;
        }
        if (nativeSlot >= 15 && nativeSlot <= 18) {
            return nativeSlot - 7;
        }
        if (nativeSlot >= 19 && nativeSlot <= 22) {
            return nativeSlot - 11;
        }
        return 0;
    }

    /**
     * An unmapped slot gives key 0, so the result is always false.
     */
    public static boolean maximumForBoundSlot(int nativeSlot, double nativeTag) {
        return maximum(physicalKey(nativeSlot), nativeTag);
    }
}
