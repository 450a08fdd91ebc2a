// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    Style getStyle();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }
}
