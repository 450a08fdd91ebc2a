// Stand-in for Minecraft Forge 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    // Forge returns a maven ArtifactVersion; the mod only prints it with toString.
    String getVersion();
}
