// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public boolean m_91600_() { return mouseGrabbed; }

    public void m_91601_() { mouseGrabbed = true; }

    public void m_91602_() { mouseGrabbed = false; }

    public double m_91589_() { return xpos; }

    public double m_91594_() { return ypos; }

    // Host-side: move the cursor (raw window pixels).
    public void setPos(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
