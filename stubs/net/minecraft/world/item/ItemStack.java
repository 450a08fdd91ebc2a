// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * Gives null for an empty stack, whereas Minecraft returns the air item.
     */
    public Item m_41720_() { return m_41619_() ? null : item; }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public boolean m_41619_() { return item == null || count <= 0; }

    public void m_41774_(int amount) {
        if (this != f_41583_) count -= amount;
    }

    public ItemStack m_41777_() { return m_41619_() ? f_41583_ : new ItemStack(item, count); }

    public ItemStack m_255036_(int count) { return m_41619_() ? f_41583_ : new ItemStack(item, count); }

    public boolean m_204117_(TagKey<Item> tag) { return !m_41619_() && item.hasTag(tag); }

    public float m_41691_(BlockState state) { return m_41619_() ? 1.0F : item.getDestroySpeed(state); }

    public boolean m_41735_(BlockState state) { return !m_41619_() && item.isCorrectToolForDrops(state); }

    @Override
    public String toString() { return m_41619_() ? "0 air" : count + " " + item; }
}
