// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

// A charged Reversal Red; it needs at least 250 cursed energy.
public class ReversalRedExplosionProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null || AbilitysProcedure.disabled(entity)) return;
        PlayerVariables vars = CursedfateModVariables.of(entity);
        if (vars.CursedEnegry < 250) return;
        if (AbilitysProcedure.cast(world, entity, vars, 250, 160)) {
            AbilitysProcedure.strike(world, entity, 12 + vars.InnateDamageBoost);
        }
    }
}
