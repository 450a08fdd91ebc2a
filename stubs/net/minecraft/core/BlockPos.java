// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos m_274446_(Vec3 pos) {
        return new BlockPos((int) Math.floor(pos.f_82479_), (int) Math.floor(pos.f_82480_), (int) Math.floor(pos.f_82481_));
    }

    /**
     * Always builds a new BlockPos, where Minecraft returns this same one for a zero offset.
     */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos m_121945_(Direction dir) {
        Vec3i n = dir.m_122436_();
        return m_7918_(n.m_123341_(), n.m_123342_(), n.m_123343_());
    }

    public BlockPos m_7494_() { return m_7918_(0, 1, 0); }

    public BlockPos m_7495_() { return m_7918_(0, -1, 0); }

    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }

    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); }
}
