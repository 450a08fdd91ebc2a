// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private Entity lookAt;

    public LookControl(Mob mob) { this.mob = mob; }

    public void m_24960_(Entity entity, float maxYaw, float maxPitch) { lookAt = entity; }

    public void tick() {
        if (lookAt == null) return;
        mob.m_7618_(EntityAnchorArgument.Anchor.EYES, lookAt.m_146892_());
        mob.m_5616_(mob.m_146908_());
        lookAt = null;
    }
}
