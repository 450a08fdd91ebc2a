/*
 * Forwards true "Chant" reads made through the beast addon's queryB to onAddonChantRead for server
 * players, leaving the returned value untouched.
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

// Reports a player whose "Chant" flag reads true through the beast addon's query helper.
@Pseudo
@Mixin(targets = "dev.dimitroukosgr.addon.auspicious.Cf", remap = false)
public abstract class BeastChantReadMixin {

    /**
     * The constant-first equals keeps a null field name from matching; a false result or a
     * non-player entity is ignored.
     */
    @Inject(method = "queryB(Lnet/minecraft/world/entity/Entity;Ljava/lang/String;)Z", at = @At("RETURN"),
            require = 0, remap = false)
    private static void speechfate$read(Entity entity, String field, CallbackInfoReturnable<Boolean> ci) {
        if (entity instanceof ServerPlayer player && "Chant".equals(field) && ci.getReturnValueZ()) {
            ChantServerEvents.onAddonChantRead(player);
        }
    }
}
