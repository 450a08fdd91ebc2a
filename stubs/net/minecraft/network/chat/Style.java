// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.network.chat;

public record Style(Integer color, Boolean bold) {
    public static final Style EMPTY = new Style(null, null);

    public Style m_131136_(Boolean bold) { return new Style(color, bold); }

    public Style m_178520_(int rgb) { return new Style(rgb, bold); }
}
