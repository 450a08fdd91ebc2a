/*
 * Maps each live native ability to the one configured slot whose settings represent it, and
 * compares ability ids where zero means an empty slot.
 */
package dev.sandy.cursedchant.core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure native-identity-to-slot ownership rules. */
public final class NativeSlotAliases {
    private NativeSlotAliases() {}

    /**
     * Choose the slot whose configuration represents each live ability: the active slot wins, then the
     * held slot, then the menu slot, then the first configured slot. Slots without an ability are ignored.
     */
    public static Map<Integer, List<String>> representatives(
            Map<Integer, List<String>> configured,
            Map<Integer, Integer> nativeIds,
            int activeSlot,
            int menuSlot,
            int heldSlot
    ) {
        Map<Integer, List<String>> chosen = new LinkedHashMap<>();
        Set<Integer> visitedIds = new LinkedHashSet<>();
        for (Map.Entry<Integer, List<String>> e : configured.entrySet()) {
            int id = nativeIds.getOrDefault(e.getKey(), 0);
            // Ids of 0 or missing slots are skipped, and an id already seen keeps its first
            // choice, so each ability appears once, in configured order.
            if (id <= 0 || !visitedIds.add(id)) continue;
            int selected = e.getKey();
            for (int candidate : new int[]{activeSlot, heldSlot, menuSlot}) {
                // A candidate wins only if it holds the same ability and is itself configured;
                // e.g. if slots 3 and 9 both hold id 27 and slot 9 is active, slot 9's list is
                // used.
                if (id == nativeIds.getOrDefault(candidate, 0) && configured.containsKey(candidate)) {
                    selected = candidate;
                    break;
                }
            }
            chosen.put(selected, configured.get(selected));
        }
        return chosen;
    }

    /**
     * Zero marks an empty slot, so two empty slots are never the same ability.
     */
    public static boolean equivalent(int firstId, int secondId) {
        return firstId > 0 && firstId == secondId;
    }
}
