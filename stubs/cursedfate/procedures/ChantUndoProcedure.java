// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.entity.Entity;

// Ends a chant whose tick-down has run out.
public class ChantUndoProcedure {
    public static void execute(Entity entity) {
        if (entity == null) return;
        PlayerVariables vars = CursedfateModVariables.of(entity);
        if (!vars.Chant || vars.ChantTickDown > 0) return;
        vars.Chant = false;
        vars.ChantNumber = 0;
        vars.ChantDamageBoost = 1;
        vars.ChantText1 = "";
        vars.ChantText2 = "";
        vars.ChantText3 = "";
        vars.syncPlayerVariables(entity);
    }
}
