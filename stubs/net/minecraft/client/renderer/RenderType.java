// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType("text:" + texture);
    }

    @Override
    public String toString() { return name; }
}
