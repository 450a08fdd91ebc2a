// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_A = 65;
    public static final int KEY_D = 68;
    public static final int KEY_K = 75;
    public static final int KEY_S = 83;
    public static final int KEY_W = 87;
    public static final int KEY_F5 = 294;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
