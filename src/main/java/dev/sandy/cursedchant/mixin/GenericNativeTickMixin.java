/*
 * Brackets each run of the native ability tick for server players. beforeGenericNativeTick gets
 * the player and level before the tick body, and afterGenericNativeTick gets the player once it
 * ends, so ChantServerEvents sees both ends of the tick.
 */
package dev.sandy.cursedchant.mixin;

import dev.sandy.cursedchant.ChantServerEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Wraps the native ability tick so the native activation can be confirmed and timed.
@Pseudo
@Mixin(targets = "cursedfate.procedures.AbilityTicksProcedure", remap = false)
public abstract class GenericNativeTickMixin {
    /**
     * HEAD runs ahead of everything in execute and no early return can skip it, so the before call
     * comes on every tick.
     */
    @Inject(method = "execute", at = @At("HEAD"), require = 0, remap = false)
    private static void cursedfatevc$beforeNativeTick(LevelAccessor level, double x, double y, double z, Entity entity,
                                                      CallbackInfo ci) {
        if (entity instanceof ServerPlayer player)
            ChantServerEvents.beforeGenericNativeTick(player, level);
    }

    /**
     * TAIL targets only the final return of execute, so afterGenericNativeTick runs only on ticks
     * that reach the end.
     */
    @Inject(method = "execute", at = @At("TAIL"), require = 0, remap = false)
    private static void cursedfatevc$afterNativeTick(LevelAccessor level, double x, double y, double z, Entity entity,
                                                     CallbackInfo ci) {
        if (entity instanceof ServerPlayer player)
            ChantServerEvents.afterGenericNativeTick(player);
    }
}
