// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client.renderer;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect;

    public PostPass(ResourceManager resources, String name) throws IOException {
        this.effect = new EffectInstance(resources, name);
    }

    public EffectInstance m_110074_() { return effect; }

    @Override
    public void close() { effect.close(); }
}
