// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.network;

import net.minecraft.world.entity.player.Player;

// Quick ability key 4 (ability key 11).
public class QuickAbility4Message {
    public static void pressAction(Player entity, int type, int pressedms) {
        AbilityKeys.pressAction(entity, 11, type);
    }
}
