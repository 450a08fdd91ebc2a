// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    private final Mob mob;
    private Vec3 wanted;
    private double speed;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void m_6849_(double x, double y, double z, double speed) {
        this.wanted = new Vec3(x, y, z);
        this.speed = speed;
    }

    public void tick() {
        if (wanted == null) return;
        Vec3 delta = wanted.m_82546_(mob.m_20182_()).m_82542_(1, 0, 1);
        double step = 0.2 * speed;
        if (delta.m_82553_() <= step) {
            mob.m_6034_(wanted.f_82479_, mob.m_20186_(), wanted.f_82481_);
            wanted = null;
        } else {
            Vec3 move = delta.m_82541_().m_82490_(step);
            // Each call moves the mob up to 0.2 × speed blocks by setting its position directly,
            // unlike Minecraft, which sets a forward speed and lets movement physics carry the
            // mob.
            mob.m_6034_(mob.m_20185_() + move.f_82479_, mob.m_20186_(), mob.m_20189_() + move.f_82481_);
            mob.m_146922_((float) Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0F);
        }
    }
}
