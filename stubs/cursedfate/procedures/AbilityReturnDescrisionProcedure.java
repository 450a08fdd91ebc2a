// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.entity.Entity;

// One line (1-3) of the menu description of the move in AbilityToBind.
public class AbilityReturnDescrisionProcedure {
    public static String execute(Entity entity, double line) {
        if (entity == null) return "";
        PlayerVariables vars = entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new PlayerVariables());
        GoToInnateProcedure.Move move = GoToInnateProcedure.move(vars.Technique, (int) vars.AbilityToBind);
        if (move == null) return "";
        return switch ((int) line) {
            case 1 -> move.description();
            case 2 -> "§7Innate Mastery " + move.mastery();
            default -> "";
        };
    }
}
