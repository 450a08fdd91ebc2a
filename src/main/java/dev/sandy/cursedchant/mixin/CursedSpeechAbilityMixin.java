/*
 * Stops the speech mod's six ability procedures outright for any server player that
 * CursedSpeechCompat.enabled reports. Those players' casts then come only from the voice path,
 * while everyone else runs the procedures unchanged.
 */
package dev.sandy.cursedchant.mixin;

import dev.sandy.cursedchant.compat.CursedSpeechCompat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips the speech mod's own ability procedures when voice-only casting is enabled for the player.
@Pseudo
@Mixin(targets = {
        "me.stella.cursed_fate_and_speech.procedures.Ability1Procedure",
        "me.stella.cursed_fate_and_speech.procedures.Ability2Procedure",
        "me.stella.cursed_fate_and_speech.procedures.Ability3Procedure",
        "me.stella.cursed_fate_and_speech.procedures.Ability4Procedure",
        "me.stella.cursed_fate_and_speech.procedures.Ability5Procedure",
        "me.stella.cursed_fate_and_speech.procedures.Ability6Procedure"
}, remap = false)
public abstract class CursedSpeechAbilityMixin {
    // One static handler serves all six targets, so each execute must share the (LevelAccessor,
    // double, double, double, Entity) signature. Cancelling at HEAD skips the whole procedure,
    // including any side effects it would have had.
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void speechfate$voiceOnly(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player && CursedSpeechCompat.enabled(player)) {
            ci.cancel();
        }
    }
}
