// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

// Opens the innate-technique menu: its six slots show the technique's moves, locked ones as a
// requirement notice.
public class GoToInnateProcedure {
    record Move(int id, String name, int mastery, String description) {}

    private static final Map<String, List<Move>> MOVES = Map.of(
            "LimitLess", List.of(
                    new Move(1, "Lapse Blue", 0, "Pulls targets toward a point and damages them."),
                    new Move(2, "Infinity", 15, "Stops attacks before they reach the user."),
                    new Move(3, "Reversal Red", 35, "Repels targets with an explosion."),
                    new Move(4, "Hollow Purple", 45, "Fires an imaginary mass that destroys what it hits."),
                    new Move(5, "Maximum Output", 75, "Switches the user to maximum output."),
                    new Move(6, "Unlimited Void", 90, "Domain Expansion.")),
            "Shrine", List.of(
                    new Move(26, "Dismantle", 0, "Shoots a slash that cuts the target."),
                    new Move(27, "Cleave", 15, "Cuts down the target at close range."),
                    new Move(28, "Spiderweb", 35, "Slashes the ground around the target."),
                    new Move(29, "Divine Flame", 45, "Shoots a fire arrow that explodes."),
                    new Move(30, "Cleave Rush", 75, "Rushes the target with repeated cleaves."),
                    new Move(31, "Malevolent Shrine", 90, "Domain Expansion.")));

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        PlayerVariables vars = entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new PlayerVariables());
        vars.Menu = "Innate";
        List<Move> moves = MOVES.getOrDefault(vars.Technique, List.of());
        for (int slot = 1; slot <= 6; slot++) {
            Move move = slot <= moves.size() ? moves.get(slot - 1) : null;
            String text = move == null ? ""
                    : vars.InnateMastery >= move.mastery() ? move.name()
                    : "§cRequires Innate Mastery " + move.mastery();
            vars.setNumber("MenuAbilitySlotId" + slot, move == null ? 0 : move.id());
            setText(vars, slot, text);
        }
        vars.syncPlayerVariables(entity);
    }

    static Move move(String technique, int id) {
        for (Move move : MOVES.getOrDefault(technique, List.of())) if (move.id() == id) return move;
        return null;
    }

    // The technique's domain expansion ability, 0 when it has none here.
    static int domainId(String technique) {
        Move last = MOVES.containsKey(technique) ? MOVES.get(technique).get(5) : null;
        return last == null ? 0 : last.id();
    }

    private static void setText(PlayerVariables vars, int slot, String text) {
        switch (slot) {
            case 1 -> vars.AbilityMenuDescribsion1 = text;
            case 2 -> vars.AbilityMenuDescribsion2 = text;
            case 3 -> vars.AbilityMenuDescribsion3 = text;
            case 4 -> vars.AbilityMenuDescribsion4 = text;
            case 5 -> vars.AbilityMenuDescribsion5 = text;
            default -> vars.AbilityMenuDescribsion6 = text;
        }
    }
}
