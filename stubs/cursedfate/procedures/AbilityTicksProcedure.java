// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

// Player tick: cooldowns count down per tick, a running chant's tick-down per second.
public class AbilityTicksProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        PlayerVariables vars = CursedfateModVariables.of(entity);
        for (int slot = 1; slot <= 22; slot++) {
            double cooldown = vars.number("abilitycooldown" + slot);
            if (cooldown > 0) vars.setNumber("abilitycooldown" + slot, Math.max(0, cooldown - 1));
        }
        if (vars.Chant && entity.f_19797_ % 20 == 0) {
            vars.ChantTickDown = Math.max(0, vars.ChantTickDown - 1);
            ChantUndoProcedure.execute(entity);
        }
        vars.syncPlayerVariables(entity);
    }
}
