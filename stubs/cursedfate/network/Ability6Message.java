// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.network;

import net.minecraft.world.entity.player.Player;

// Ability key 6.
public class Ability6Message {
    public static void pressAction(Player entity, int type, int pressedms) {
        AbilityKeys.pressAction(entity, 6, type);
    }
}
