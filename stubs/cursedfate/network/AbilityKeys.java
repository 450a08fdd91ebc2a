// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.network;

import cursedfate.network.CursedfateModVariables.PlayerVariables;
import cursedfate.procedures.AbilityTicks2Procedure;
import cursedfate.procedures.AbilitysProcedure;
import net.minecraft.world.entity.player.Player;

// The ability keys behind the key messages: keys 1-7 hold the seven slots of the active preset
// (1-7, or 8-14 with PresetSwich), keys 8-11 the four quick slots (15-18, or 19-22).
final class AbilityKeys {
    private AbilityKeys() {}

    static int slot(PlayerVariables vars, int key) {
        if (key <= 7) return key + (vars.PresetSwich ? 7 : 0);
        return key + 7 + (vars.PresetSwich ? 4 : 0);
    }

    // type 0 presses the key and holds the slot's ability; type 1 releases it and casts.
    static void pressAction(Player entity, int key, int type) {
        if (entity == null) return;
        PlayerVariables vars = CursedfateModVariables.of(entity);
        int slot = slot(vars, key);
        if (type == 0) {
            int id = (int) vars.number("AbilityNum" + slot);
            if (!vars.CombatMode || id <= 0 || vars.holdability) return;
            vars.setFlag("holdability" + key, true);
            vars.holdability = true;
            vars.AbilityNumHeld = slot;
            vars.AbilityToCast = id;
            vars.syncPlayerVariables(entity);
        } else if (type == 1) {
            if (!vars.flag("holdability" + key)) return;
            vars.setFlag("holdability" + key, false);
            vars.holdability = false;
            vars.syncPlayerVariables(entity);
            // Charged casts finish on the next tick in AbilityTicks2Procedure.
            if (AbilityTicks2Procedure.charged(vars)) return;
            AbilitysProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    entity);
            vars.AbilityToCast = 0;
            vars.AbilityNumHeld = 0;
            vars.syncPlayerVariables(entity);
        }
    }
}
