// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_63862_) {
}
