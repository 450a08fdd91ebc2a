// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    // Host-side: every text drawn through this object, in order.
    public final List<String> drawnText = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft) {
        this.width = minecraft.m_91268_().m_85445_();
        this.height = minecraft.m_91268_().m_85446_();
    }

    public int m_280182_() { return width; }

    public int m_280206_() { return height; }

    public PoseStack m_280168_() { return pose; }

    /**
     * Draws nothing here, while Minecraft fills the rectangle with the color.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        drawnText.add(text);
        return x + font.m_92895_(text);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /**
     * Draws nothing here, unlike Minecraft's textured blit.
     */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    /**
     * Only records the text; Minecraft draws a tooltip box.
     */
    public void m_280557_(Font font, Component text, int x, int y) {
        drawnText.add(text.getString());
    }
}
