/*
 * Cancels turn at HEAD for the local player while ChantClient reports the controlled view active.
 */
package dev.sandy.cursedchant.mixin;

import dev.sandy.cursedchant.client.ChantClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Locks the local player's mouse look while the controlled view is active.
@Mixin(Entity.class)
public abstract class ControlledLookMixin {

    /**
     * Both method names are listed with require = 1, so at least one must match or loading fails
     * instead of silently losing the lock.
     */
    @Inject(method = {"turn", "m_19884_"}, at = @At("HEAD"), remap = false, cancellable = true, require = 1)
    private void speechfate$lockLook(double yaw, double pitch, CallbackInfo ci) {
        // The reference comparison limits the lock to that one entity instance; every other entity
        // still turns.
        if ((Object) this == Minecraft.m_91087_().f_91074_ && ChantClient.controlViewActive()) {
            ci.cancel();
        }
    }
}
