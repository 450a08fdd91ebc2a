// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
    public void m_5985_(float value) {}
}
