// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;

// Command hook for addons: puts the addon move of menu slot 4 (ability 116) on the target's menu.
public class SetCustomAbility4Procedure {
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        CustomAbilities.set(arguments, 4);
    }
}
