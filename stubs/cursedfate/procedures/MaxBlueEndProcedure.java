// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

// The end of a charged Maximum Output Lapse Blue.
public class MaxBlueEndProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null || AbilitysProcedure.disabled(entity)) return;
        PlayerVariables vars = CursedfateModVariables.of(entity);
        if (AbilitysProcedure.cast(world, entity, vars, AbilitysProcedure.cost(vars) * 1.5, 100)) {
            AbilitysProcedure.strike(world, entity, 8 + vars.InnateDamageBoost);
        }
    }
}
