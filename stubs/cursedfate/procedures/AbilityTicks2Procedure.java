// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

// Player tick: at Maximum Output, LimitLess's Lapse Blue (1) and Reversal Red (3) charge while
// their key is held and go off on the first tick after the release.
public class AbilityTicks2Procedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        PlayerVariables vars = CursedfateModVariables.of(entity);
        if (!charged(vars) || vars.holdability) return;
        if ((int) vars.AbilityToCast == 1) MaxBlueEndProcedure.execute(world, entity);
        else ReversalRedExplosionProcedure.execute(world, x, y, z, entity);
        vars.AbilityToCast = 0;
        vars.AbilityNumHeld = 0;
        vars.syncPlayerVariables(entity);
    }

    public static boolean charged(PlayerVariables vars) {
        int id = (int) vars.AbilityToCast;
        return "LimitLess".equals(vars.Technique) && vars.MaximumOutput && (id == 1 || id == 3)
                && vars.AbilityNumHeld > 0;
    }
}
