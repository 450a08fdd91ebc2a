// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

// Whether a player within 30 blocks of the point has a domain expansion open.
public class ReturnPlayerInDomainProcedure {
    public static boolean execute(LevelAccessor world, double x, double y, double z) {
        if (!(world instanceof Level level)) return false;
        AABB area = new AABB(x - 30, y - 30, z - 30, x + 30, y + 30, z + 30);
        for (Player player : level.m_6443_(Player.class, area, p -> p.m_6084_())) {
            PlayerVariables vars = CursedfateModVariables.of(player);
            if (vars.DomainExpansionActive || vars.DomainOpened) return true;
        }
        return false;
    }
}
