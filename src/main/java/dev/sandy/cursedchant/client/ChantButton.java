/*
 * Draws a flat, square-cornered button whose border and accent bar take the colour given at
 * construction, while keeping Button's press handling. The render override picks one of three
 * palettes (f_93623_ false, hovered, idle) and paints shadow, fill, border, accent and centred
 * label in that order, so later layers cover earlier ones.
 */
package dev.sandy.cursedchant.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Small technique-colored rectangular button. */
public final class ChantButton extends Button {
    /**
     * Always fully opaque, because the constructor discards any alpha in the argument.
     */
    private final int energyColor;

    public ChantButton(int x, int y, int w, int h, Component label, OnPress onPress, int energyColor) {
        super(x, y, w, h, label, onPress, Button.f_252438_);
        // Keeps the low 24 RGB bits and forces alpha to 0xff, e.g. 0x3366cc becomes 0xff3366cc and
        // 0x80112233 becomes 0xff112233, so a caller can pass a plain RGB value.
        this.energyColor = 0xff000000 | (energyColor & 0x00ffffff);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = this.m_252754_();
        int top = this.m_252907_();
        int right = left + this.m_5711_();
        int bottom = top + this.m_93694_();
        // Hover highlighting also needs f_93623_, so a button with f_93623_ false always uses the
        // grey palette even under the mouse.
        boolean hovered = this.m_198029_() && this.f_93623_;
        int border = !this.f_93623_ ? 0xff424758 : hovered ? 0xffe5e8f4 : energyColor;
        int fill = !this.f_93623_ ? 0xff131622 : hovered ? 0xff26344d : 0xff141d2c;
        graphics.m_280509_(left, top, right, bottom, 0xe9080b14); // soft shadow
        graphics.m_280509_(left + 1, top + 1, right - 1, bottom - 1, fill);
        // Four one-pixel strips along the top, bottom, left and right edges form the border over
        // the outer ring left by the inset fill.
        graphics.m_280509_(left, top, right, top + 1, border);
        graphics.m_280509_(left, bottom - 1, right, bottom, border);
        graphics.m_280509_(left, top, left + 1, bottom, border);
        graphics.m_280509_(right - 1, top, right, bottom, border);
        if (this.f_93623_) {
            // The accent is a 3-pixel-wide bar starting 2 pixels in from the left and kept 3
            // pixels clear of top and bottom.
            graphics.m_280509_(left + 2, top + 3, left + 5, bottom - 3, hovered ? 0xfff5f6fb : energyColor);
        }
        int textColor = !this.f_93623_ ? 0xff767d90 : hovered ? 0xffffffff : 0xffe9edf7;
        // The label is centred horizontally on left + width / 2 and vertically by assuming
        // 8-pixel-high text, so a 20-pixel button places it at top + 6.
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(),
                left + this.m_5711_() / 2, top + (this.m_93694_() - 8) / 2, textColor);
    }
}
