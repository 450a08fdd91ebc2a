// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SIZE = 36;
    public int f_35977_;
    private final ItemStack[] items = new ItemStack[SIZE];
    private int changes;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < SIZE ? items[slot] : ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < SIZE) items[slot] = stack == null ? ItemStack.f_41583_ : stack;
    }

    public ItemStack getSelected() { return m_8020_(f_35977_); }

    public int m_36062_() {
        for (int i = 0; i < SIZE; i++) if (items[i].m_41619_()) return i;
        return -1;
    }

    /**
     * Tries empty hotbar slots from slot 0 and otherwise keeps the selection, whereas Minecraft
     * starts at the selected slot and then falls back to an unenchanted one.
     */
    public void m_36038_(int slot) {
        int target = f_35977_;
        for (int i = 0; i < 9; i++) {
            if (items[i].m_41619_()) {
                target = i;
                break;
            }
        }
        f_35977_ = target;
        ItemStack held = items[target];
        items[target] = items[slot];
        items[slot] = held;
    }

    public void m_6596_() { changes++; }

    public int changes() { return changes; }
}
