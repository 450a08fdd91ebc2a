// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    public enum Type { MISS, BLOCK, ENTITY }

    protected HitResult(Vec3 location) { this.location = location; }

    public abstract Type m_6662_();

    public Vec3 location() { return location; }
}
