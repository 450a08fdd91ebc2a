/*
 * Watches the addon bridge's boolean reads and passes any true "Chant" read for a server player to
 * ChantServerEvents.onAddonChantRead; the value the read returns is never changed.
 */
package dev.sandy.cursedchant.mixin;

import dev.sandy.cursedchant.ChantServerEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Reports a player whose "Chant" flag reads true through the addon's bridge helper, so the
// chant read goes through the normal admission policy.
@Pseudo
@Mixin(targets = "com.weakerthanman.kusakabect.helpers.CursedFateBridge", remap = false)
public abstract class AddonChantReadMixin {

    /**
     * RETURN lets the hook see the final value. The checks run player first, then field name, then
     * value, so false reads, other fields and non-player entities are dropped.
     */
    @Inject(method = "readBool(Lnet/minecraft/world/entity/Entity;Ljava/lang/String;)Z", at = @At("RETURN"), require = 0, remap = false)
    private static void speechfate$read(Entity entity, String field, CallbackInfoReturnable<Boolean> ci ) {
        if (entity instanceof ServerPlayer serverPlayer && field.equals("Chant") && ci.getReturnValueZ()) {
            ChantServerEvents.onAddonChantRead(serverPlayer);
        }
    }
}
