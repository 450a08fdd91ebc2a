// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;

// Shared body of SetCustomAbility1-6Procedure; arguments: name (entity), flow (int), ability (text).
final class CustomAbilities {
    private CustomAbilities() {}

    static void set(CommandContext<CommandSourceStack> arguments, int slot) {
        Entity target;
        try {
            target = EntityArgument.m_91452_(arguments, "name");
        } catch (CommandSyntaxException e) {
            return;
        }
        PlayerVariables vars = CursedfateModVariables.of(target);
        vars.setNumber("MenuAbilitySlotId" + slot, 112 + slot);
        vars.setNumber("GuiAbilityFlowChant" + slot, IntegerArgumentType.getInteger(arguments, "flow"));
        String name = StringArgumentType.getString(arguments, "ability");
        switch (slot) {
            case 1 -> vars.AbilityMenuDescribsion1 = name;
            case 2 -> vars.AbilityMenuDescribsion2 = name;
            case 3 -> vars.AbilityMenuDescribsion3 = name;
            case 4 -> vars.AbilityMenuDescribsion4 = name;
            case 5 -> vars.AbilityMenuDescribsion5 = name;
            default -> vars.AbilityMenuDescribsion6 = name;
        }
        vars.syncPlayerVariables(target);
    }
}
