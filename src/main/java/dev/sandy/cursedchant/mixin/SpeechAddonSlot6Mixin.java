/*
 * Hooks the end of the static execute in cursedfate's SetCustomAbility6Procedure and reports its
 * command context to CursedFateBridge.recordSpeechAddon as slot 6.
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

@Pseudo
@Mixin(targets = "cursedfate.procedures.SetCustomAbility6Procedure", remap = false)
public abstract class SpeechAddonSlot6Mixin {
    @Inject(method = "execute", at = @At("RETURN"), require = 0, remap = false)
    private static void speechfate$registered(CommandContext<CommandSourceStack> ctx, CallbackInfo ci) {
        CursedFateBridge.recordSpeechAddon(ctx, 6);
    }
}
