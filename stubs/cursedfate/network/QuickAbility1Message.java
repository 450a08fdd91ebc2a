// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.network;

import net.minecraft.world.entity.player.Player;

// Quick ability key 1 (ability key 8).
public class QuickAbility1Message {
    public static void pressAction(Player entity, int type, int pressedms) {
        AbilityKeys.pressAction(entity, 8, type);
    }
}
