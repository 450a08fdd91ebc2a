// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public static final CreateNarration f_252438_ = Supplier::get;
    protected final OnPress f_93717_;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        // Narration is dropped, unlike Minecraft.
        this.f_93717_ = onPress;
    }

    public void m_5691_() {
        f_93717_.m_93750_(this);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws only the white label, without Minecraft's button texture or greyed inactive text.
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(),
                m_252754_() + m_5711_() / 2, m_252907_() + (m_93694_() - 8) / 2, 0xffffffff);
    }

    public interface OnPress {
        void m_93750_(Button button);
    }

    public interface CreateNarration {
        Component m_253229_(Supplier<Component> defaultNarration);
    }
}
