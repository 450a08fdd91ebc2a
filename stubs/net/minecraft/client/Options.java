// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_MIDDLE, "key.categories.gameplay");
    public final KeyMapping f_92103_ = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYSYM, InputConstants.KEY_F5, "key.categories.misc");
    /**
     * Holds only these four mappings plus added ones, unlike Minecraft, whose list holds every
     * vanilla binding.
     */
    public KeyMapping[] f_92059_ = {f_92096_, f_92095_, f_92097_, f_92103_};
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() { return cameraType; }

    public void m_92157_(CameraType type) { cameraType = type; }

    // Host-side: add a mapping to the list (what RegisterKeyMappingsEvent does).
    public void addKeyMapping(KeyMapping mapping) {
        KeyMapping[] grown = java.util.Arrays.copyOf(f_92059_, f_92059_.length + 1);
        grown[f_92059_.length] = mapping;
        f_92059_ = grown;
    }
}
