// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;
    private int cooldown;

    public MeleeAttackGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = mob.m_5448_();
        return target != null && target.m_6084_() && target.m_9236_() == mob.m_9236_();
    }

    @Override
    public void m_8041_() { mob.m_21573_().m_26573_(); }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) return;
        mob.m_21563_().m_24960_(target, 30, 30);
        if (mob.f_19797_ % 10 == 0) mob.m_21573_().m_5624_(target, speed);
        if (cooldown > 0) cooldown--;
        // Reach is a fixed squared distance of 4 here, whereas Minecraft derives it from the mob's
        // width and the target's width.
        if (cooldown == 0 && mob.m_20280_(target) <= 4.0) {
            mob.m_7327_(target);
            cooldown = 20;
        }
    }
}
