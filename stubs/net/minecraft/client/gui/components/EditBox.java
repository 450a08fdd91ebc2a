// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String m_94155_() { return value; }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    public void m_94182_(boolean bordered) { this.bordered = bordered; }

    public void m_94186_(boolean editable) { this.isEditable = editable; }

    public void m_257771_(Component hint) { this.hint = hint; }

    // Typing appends at the end, only while shown, focused and editable.
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Unlike Minecraft, '§' is accepted here.
        if (!f_93624_ || !m_93696_() || !isEditable || codePoint < ' ' || codePoint == 127) return false;
        if (value.length() < maxLength) value = value + codePoint;
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String shown = value.isEmpty() && hint != null && !m_93696_() ? hint.getString() : value;
        // Shows the whole text at x+4 even without a border; Minecraft clips it to the box and
        // starts borderless text at x.
        graphics.m_280056_(font, shown, m_252754_() + 4, m_252907_() + (m_93694_() - 8) / 2, 0xffe0e0e0, true);
    }
}
