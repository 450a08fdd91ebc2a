// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    public int pickupDelay = 10;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        m_6034_(x, y, z);
        this.item = item;
    }

    public ItemStack m_32055_() { return item; }

    // Host side: on the server, a live player touching the item picks it up into an empty slot once the delay is over
    // (Minecraft's delay is 10 ticks for a broken block's drop and 40 for a stack a player drops).
    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (pickupDelay > 0 || level.m_5776_()) return;
        for (Player player : level.m_6443_(Player.class, m_20191_().m_82400_(1.0), Player::m_6084_)) {
            int slot = player.m_150109_().m_36062_();
            if (slot < 0) continue;
            player.m_150109_().m_6836_(slot, item);
            m_146870_();
            return;
        }
    }
}
