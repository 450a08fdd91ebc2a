// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {}

    /**
     * Ignores the vertical range and keeps y unchanged, unlike Minecraft.
     */
    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        Vec3 here = mob.m_20182_();
        double current = here.m_82557_(avoid);
        for (int i = 0; i < 10; i++) {
            double dx = (mob.m_217043_().nextDouble() * 2 - 1) * horizontal;
            double dz = (mob.m_217043_().nextDouble() * 2 - 1) * horizontal;
            Vec3 candidate = here.m_82520_(dx, 0, dz);
            if (candidate.m_82557_(avoid) > current) return candidate;
        }
        return null;
    }
}
