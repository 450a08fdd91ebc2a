/*
 * Picks which native slot a domain cast goes through and recognises domain entities. Slot arrays
 * are indexed 1–22 with index 0 unused, so every array needs at least 23 entries; the regular pool
 * is slots 1–7 and the alternate pool slots 8–14, each with key indexes 1–7. select first reuses a
 * slot already bound to the technique's domain through selectBound, and otherwise claims the first
 * empty, ready slot in the pool as a temporary binding.
 */
package dev.sandy.cursedchant.core;

import java.util.Set;
import java.util.UUID;

/** Pure domain-slot/tag routing. */
public final class NativeDomainRoute {
    private NativeDomainRoute() {}

    /**
     * keyIndex is the slot's 1-based position inside its pool; temporary is true for a slot
     * claimed by select and false for one already bound.
     */
    public record Choice(int nativeSlot, int keyIndex, int abilityId, boolean temporary) {}

    /**
     * Either an expansion or a clashing domain entity owned by the player counts as that player's domain.
     */
    public static boolean ownsDomainEntity(String type, String owner, String player) {
        return !player.isBlank() && player.equals(owner)
                && (type.equals("cursedfate:domain_expansion_entity")
                || type.equals("cursedfate:domain_clashing_entity"));
    }

    public static boolean newDomainObserved(Set<UUID> before, Set<UUID> after) {
        // Only ids that appear in after count; removals are ignored, and an empty after set never
        // reports a new domain.
        return after.stream().anyMatch(id -> !before.contains(id));
    }

    /** Domain cast ability id for a technique, or 0 when it has none. */
    public static int abilityId(String technique) {
        if (technique == null) return 0;
        return switch (technique) {
            case "LimitLess", "Unsealed LimitLess" -> 6;
            case "Shrine" -> 31;
            case "PrivatePureLoveTrain" -> 43;
            case "Cursed Partners" -> 56;
            case "Soul Shrine" -> 86;
            default -> 0;
        };
    }

    /** The slot already holding ability 14 if it is free, otherwise the first empty free slot. */
    public static int simpleDomainSlot(double[] ids, double[] cooldowns) {
        // The first slot holding ability 14 decides the result even while it is cooling, in which
        // case 0 is returned without searching further; 0 also means no usable slot.
        if (ids == null || cooldowns == null || ids.length < 23 || cooldowns.length < 23) return 0;
        for (int slot = 1; slot <= 22; ++slot) {
            if ((int) ids[slot] == 14) return cooldowns[slot] <= 0.0 ? slot : 0;
        }
        for (int slot = 1; slot <= 22; ++slot) {
            if (ids[slot] == 0.0 && cooldowns[slot] <= 0.0) return slot;
        }
        return 0;
    }

    public static Choice select(String technique, boolean alternate, int[] nativeIds, double[] cooldowns) {
        int domain = abilityId(technique);
        if (domain == 0 || nativeIds == null || cooldowns == null
                || nativeIds.length < 23 || cooldowns.length < 23) return null;
        Choice existing = selectBound(domain, alternate, nativeIds, cooldowns, 0);
        if (existing != null) return existing;
        // A domain already cooling in any slot cannot be cast into another pool slot.
        for (int slot = 1; slot <= 22; ++slot) {
            if (nativeIds[slot] == domain && cooldowns[slot] > 0.0) return null;
        }
        int start = alternate ? 8 : 1;
        // Only seven slots are scanned; e.g. with alternate set and slot 10 empty and ready,
        // offset 2 gives key index 3.
        for (int offset = 0; offset < 7; ++offset) {
            int slot = start + offset;
            if (nativeIds[slot] == 0 && cooldowns[slot] <= 0.0) {
                return new Choice(slot, offset + 1, domain, true);
            }
        }
        return null;
    }

    public static Choice selectBoundWithTag(int ability, boolean alternate, int[] ids,
                                            double[] cooldowns, double[] tags, double requiredTag) {
        if (tags == null || tags.length < 23) return null;
        int start = alternate ? 8 : 1;
        for (int slot = start; slot < start + 7; ++slot) {
            // Tags are compared by exact double equality, and the first tagged slot that holds the
            // bound ability wins.
            if (tags[slot] == requiredTag) {
                Choice route = selectBound(ability, alternate, ids, cooldowns, slot);
                if (route != null) return route;
            }
        }
        return null;
    }

    /** An already-bound destination is usable regardless of whether its pool tag is free or reserved. */
    public static Choice selectBound(int domain, boolean alternate, int[] ids,
                                     double[] cooldowns, int requiredSlot) {
        if (domain <= 0 || ids == null || cooldowns == null
                || ids.length < 23 || cooldowns.length < 23) return null;
        for (int slot = 1; slot <= 22; ++slot) {
            // A cooldown that is NaN or infinite blocks the route the same as a positive one.
            if (ids[slot] == domain && (!Double.isFinite(cooldowns[slot]) || cooldowns[slot] > 0.0)) return null;
        }
        int start = alternate ? 8 : 1;
        for (int slot = start; slot < start + 7; ++slot) {
            // requiredSlot 0 accepts any slot in the pool; e.g. alternate with the domain in slot
            // 10 gives key index 10 - 8 + 1 = 3.
            if (ids[slot] == domain && (requiredSlot == 0 || requiredSlot == slot)) return new Choice(slot, slot - start + 1, domain, false);
        }
        return null;
    }
}
