/*
 * Pairs an authorise call and a settle call around each addon kit cast for server players. Both
 * ends use the same slot-derived effect id, so ChantServerEvents can match them.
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

// Wraps addon kit casts: slots 1-6 map to effect ids 113-118, authorised at HEAD and settled
// at RETURN. Slots outside 1-6 are left untouched.
@Pseudo
@Mixin(targets = "dev.dimitroukosgr.addon.auspicious.BeastAbilities", remap = false)
public abstract class BeastChantCastMixin {

    /**
     * HEAD runs before any of cast; slot 3, for example, gives 112 + 3 = 115. The level passed is
     * whatever player.m_284548_() returns.
     */
    @Inject(method = "cast(ILnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 0, remap = false)
    private static void speechfate$before(int slot, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player && slot >= 1 && slot <= 6) {
            ChantServerEvents.beforeAddonEffect(player, player.m_284548_(), 112 + slot);
        }
    }

    /**
     * RETURN fires at every return in cast. It repeats the HEAD range check, so a settle never
     * arrives for a slot that was not authorised.
     */
    @Inject(method = "cast(ILnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"), require = 0, remap = false)
    private static void speechfate$after(int slot, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player && slot >= 1 && slot <= 6) {
            ChantServerEvents.afterAddonEffect(player, 112 + slot);
        }
    }
}
