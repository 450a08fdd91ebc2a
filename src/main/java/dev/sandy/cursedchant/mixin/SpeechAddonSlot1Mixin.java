/*
 * After custom ability slot 1 is set, passes the command context and slot 1 to
 * CursedFateBridge.recordSpeechAddon.
 */
package dev.sandy.cursedchant.mixin;

import com.mojang.brigadier.context.CommandContext;

import dev.sandy.cursedchant.CursedFateBridge;

import net.minecraft.commands.CommandSourceStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Records the addon assigned to custom ability slot 1 once the command has run.
@Pseudo
@Mixin(targets = "cursedfate.procedures.SetCustomAbility1Procedure", remap = false)
public abstract class SpeechAddonSlot1Mixin {
    /**
     * RETURN fires after the procedure body at every return. There is no source check, so every
     * completed run is recorded, whoever issued the command.
     */
    @Inject(method = "execute", at = @At("RETURN"), require = 0, remap = false)
    private static void speechfate$registered(CommandContext<CommandSourceStack> context, CallbackInfo ci) {
        CursedFateBridge.recordSpeechAddon(context, 1);
    }
}
