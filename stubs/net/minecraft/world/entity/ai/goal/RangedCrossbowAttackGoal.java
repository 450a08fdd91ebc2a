// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.ai.goal;

public abstract class RangedCrossbowAttackGoal extends Goal {
}
