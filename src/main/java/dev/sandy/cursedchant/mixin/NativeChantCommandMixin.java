/*
 * Hooks the command-running method of Commands at both ends for commands whose source entity is a
 * server player. The HEAD hook can veto a command with a result of 0. The RETURN hook lets
 * AddonChantCatalog judge the command text together with its integer result, and reports a
 * confirmed query to onAddonChantRead.
 */
package dev.sandy.cursedchant.mixin;

import dev.sandy.cursedchant.ChantServerEvents;
import dev.sandy.cursedchant.core.AddonChantCatalog;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Suppresses the native random chant visual command for chants this mod owns, and feeds
// confirmed chant queries back through the normal admission policy.
@Mixin(Commands.class)
public abstract class NativeChantCommandMixin {

    /**
     * setReturnValue cancels the call, so a suppressed command neither runs nor reaches the RETURN
     * hook below, and never counts as a chant query.
     */
    @Inject(method = "m_230957_", at = @At("HEAD"), cancellable = true, remap = false)
    private void cursedfatevc$skipVoiceOwnedRandomNativeText(
            CommandSourceStack source,
            String command,
            CallbackInfoReturnable<Integer> result
    ) {
        if (source.m_81373_() instanceof ServerPlayer player
                && ChantServerEvents.shouldSuppressNativeRandomChantVisual(player, command)) {
            result.setReturnValue(0);
        }
    }

    /**
     * Not cancellable: it only reads the integer result, so the command's outcome is passed back
     * unchanged.
     */
    @Inject(method = "m_230957_", at = @At("RETURN"), remap = false)
    private void speechfate$addonChantQuery(CommandSourceStack source, String command,
                                            CallbackInfoReturnable<Integer> result ) {
        if (source.m_81373_() instanceof ServerPlayer player
                && AddonChantCatalog.confirmedChantQuery(command, result.getReturnValueI()))
            ChantServerEvents.onAddonChantRead(player);
    }
}
