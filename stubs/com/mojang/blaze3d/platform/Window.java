// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;

    public int m_85443_() { return width; }

    public int m_85444_() { return height; }

    public int m_85445_() { return width / guiScale; }

    public int m_85446_() { return height / guiScale; }

    public double m_85449_() { return guiScale; }
}
