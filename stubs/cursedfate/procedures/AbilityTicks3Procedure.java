// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

// Player tick: a raised simple domain drains cursed energy and drops when the energy is gone.
public class AbilityTicks3Procedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        PlayerVariables vars = CursedfateModVariables.of(entity);
        if (!vars.SimpleDomainTry) return;
        vars.CursedEnegry = Math.max(0, vars.CursedEnegry - 0.1);
        if (vars.CursedEnegry <= 0) CEAbilitiesProcedure.endSimpleDomain(vars);
        else CEAbilitiesProcedure.keepSimpleDomain(entity);
        vars.syncPlayerVariables(entity);
    }
}
