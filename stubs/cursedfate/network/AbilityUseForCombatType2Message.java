// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.network;

import net.minecraft.world.entity.player.Player;

// The single use key of combat type 2: it works the first slot of the active preset.
public class AbilityUseForCombatType2Message {
    public static void pressAction(Player entity, int type, int pressedms) {
        AbilityKeys.pressAction(entity, 1, type);
    }
}
