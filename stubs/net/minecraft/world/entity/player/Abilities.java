// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35936_;
    public boolean f_35938_ = true;
}
