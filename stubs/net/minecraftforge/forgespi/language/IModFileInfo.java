// Stand-in for Minecraft Forge 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
