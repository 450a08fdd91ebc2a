// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

// Recomputes the technique damage bonus from mastery, the chant boost and the output mode.
public class DamageValuesRegisterProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        PlayerVariables vars = CursedfateModVariables.of(entity);
        vars.InnateDamageBoost = vars.InnateMastery / 10.0 * vars.ChantDamageBoost * (vars.MaximumOutput ? 1.5 : 1.0);
        vars.syncPlayerVariables(entity);
    }
}
