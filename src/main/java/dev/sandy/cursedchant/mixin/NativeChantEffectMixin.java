/*
 * Calls onNativeChantEffect for a server player each time the chant text procedure starts.
 */
package dev.sandy.cursedchant.mixin;

import dev.sandy.cursedchant.ChantServerEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Reports each run of the native chant text procedure for a player.
@Pseudo
@Mixin(targets = "cursedfate.procedures.ChantTextProcedure", remap = false)
public abstract class NativeChantEffectMixin {

    /**
     * HEAD fires before the procedure body, so within one execute this report always precedes the
     * random word command that NativeRandomChantVisualMixin may suppress.
     */
    @Inject(method = "execute", at = @At("HEAD"), require = 0, remap = false)
    private static void cursedfatevc$nativeChantEffect(Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player)
            ChantServerEvents.onNativeChantEffect(player);
    }
}
