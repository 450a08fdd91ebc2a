/*
 * Surrounds the two held-ability finish calls inside the held tick procedure with before/after
 * pairs, keyed by a fixed effect number: 1 for the MaxBlueEnd call and 3 for the
 * ReversalRedExplosion call. Each before call also receives the level; each after call gets only
 * the player and number. Because the hooks sit at the call sites, they run only when the tick
 * actually reaches a finish, not on every tick.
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

// Wraps the held-ability finishes: the blue finish (MaxBlueEnd, effect 1) and the normal red
// release (ReversalRedExplosion, effect 3) are each bracketed right around their call.
@Pseudo
@Mixin(targets = "cursedfate.procedures.AbilityTicks2Procedure", remap = false)
public abstract class NativeHeldCastMixin {

    /**
     * An INVOKE point with no ordinal matches every MaxBlueEnd call in execute, so each such call
     * is bracketed separately. The handler receives execute's own parameters, not the arguments of
     * the wrapped call.
     */
    @Inject(method = "execute", at = @At(value = "INVOKE",
            target = "Lcursedfate/procedures/MaxBlueEndProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
            shift = At.Shift.BEFORE, remap = false), require = 0, remap = false)
    private static void cursedfatevc$beforeNativeHeldBlueFinish(LevelAccessor level, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player)
            ChantServerEvents.beforeRegisteredNativeEffect(player, level, 1);
    }

    /**
     * shift AFTER places this right after the MaxBlueEnd call returns, so a blue finish traces as
     * before(1), MaxBlueEnd, after(1).
     */
    @Inject(method = "execute", at = @At(value = "INVOKE",
            target = "Lcursedfate/procedures/MaxBlueEndProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
            shift = At.Shift.AFTER, remap = false), require = 0, remap = false)
    private static void cursedfatevc$afterNativeHeldBlueFinish(LevelAccessor level, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player)
            ChantServerEvents.afterRegisteredNativeEffect(player, 1);
    }

    /**
     * x, y and z here are execute's coordinates; the explosion call's own three doubles are not
     * visible to this hook.
     */
    @Inject(method = "execute", at = @At(value = "INVOKE",
            target = "Lcursedfate/procedures/ReversalRedExplosionProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            shift = At.Shift.BEFORE, remap = false), require = 0, remap = false )
    private static void cursedfatevc$beforeNormalRedRelease(LevelAccessor level, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player)
            ChantServerEvents.beforeRegisteredNativeEffect( player, level, 3 );
    }

    /**
     * Runs once the explosion call returns, closing the pair opened with effect 3.
     */
    @Inject(method = "execute", at = @At(value = "INVOKE",
            target = "Lcursedfate/procedures/ReversalRedExplosionProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            shift = At.Shift.AFTER, remap = false), require = 0, remap = false)
    private static void cursedfatevc$afterNormalRedRelease(LevelAccessor level, double x, double y, double z, Entity entity, CallbackInfo ci ) {
        if (entity instanceof ServerPlayer player)
            ChantServerEvents.afterRegisteredNativeEffect(player, 3);
    }
}
