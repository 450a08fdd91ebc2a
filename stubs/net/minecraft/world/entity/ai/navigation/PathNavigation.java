// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 goal;
    private Entity follow;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /**
     * Always returns true and heads straight for the point, unlike Minecraft, which builds a path
     * and returns false when it cannot find one.
     */
    public boolean m_26519_(double x, double y, double z, double speed) {
        goal = new Vec3(x, y, z);
        follow = null;
        this.speed = speed;
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        if (entity.m_9236_() != mob.m_9236_()) return false;
        m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
        follow = entity;
        return true;
    }

    public boolean m_26571_() { return goal == null; }

    public void m_26573_() {
        goal = null;
        follow = null;
    }

    public void tick() {
        if (goal == null) return;
        if (follow != null && follow.m_6084_()) goal = follow.m_20182_();
        if (mob.m_20182_().m_82546_(goal).m_82542_(1, 0, 1).m_82553_() < 0.5) {
            m_26573_();
            return;
        }
        mob.m_21566_().m_6849_(goal.f_82479_, goal.f_82480_, goal.f_82481_, speed);
    }
}
