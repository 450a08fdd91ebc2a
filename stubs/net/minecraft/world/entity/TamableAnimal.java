// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {
    private UUID owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void tame(LivingEntity owner) { this.owner = owner == null ? null : owner.m_20148_(); }

    public boolean m_21824_() { return owner != null; }

    public LivingEntity m_269323_() {
        if (owner == null) return null;
        // Any living entity can be the owner here, whereas Minecraft looks the owner up among
        // players only.
        for (Entity e : m_9236_().allEntities()) {
            if (e instanceof LivingEntity living && owner.equals(e.m_20148_())) return living;
        }
        return null;
    }

    @Override
    public boolean m_7307_(Entity other) {
        return owner != null && (owner.equals(other.m_20148_())
                || other instanceof TamableAnimal t && owner.equals(t.owner)) || super.m_7307_(other);
    }
}
