// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

public class Font {
    // Every character counts as 6 pixels wide.
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / 6);
        return text.length() > chars ? text.substring(0, chars) : text;
    }

    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92852_(text);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
