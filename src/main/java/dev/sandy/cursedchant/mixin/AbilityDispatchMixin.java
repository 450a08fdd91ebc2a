/*
 * Brackets each native ability dispatch with chant hooks for the server player passed to the
 * procedure. The first hook fires at the ChantUndoProcedure call, so the prepared chant is applied
 * while the dispatch is under way. The second fires at the very end so the cast can be settled.
 * Both hand the player to ChantServerEvents, which holds whatever state links the two calls.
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

// Wraps the native ability dispatch in cursedfate.procedures.AbilitysProcedure: the prepared
// chant is applied just before ChantUndoProcedure runs, and the cast is settled at the end of
// the procedure. Pseudo + require = 0 keeps the rest of the mod running if the target is absent.
@Pseudo
@Mixin(targets = "cursedfate.procedures.AbilitysProcedure", remap = false)
public abstract class AbilityDispatchMixin {

    /**
     * shift BEFORE places the call ahead of the undo step, so beforeNativeCast sees the player
     * before ChantUndoProcedure runs. An execute call that never reaches that invoke gets no
     * before hook.
     */
    @Inject(method = "execute", at = @At(value = "INVOKE",
            target = "Lcursedfate/procedures/ChantUndoProcedure;execute(Lnet/minecraft/world/entity/Entity;)V", shift = At.Shift.BEFORE, remap = false), require = 0, remap = false)
    private static void cursedfatevc$applyPreparedChant(LevelAccessor level, double x, double y,
                                                        double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer serverPlayer) {
            ChantServerEvents.beforeNativeCast(serverPlayer, level);
        }
    }

    /**
     * TAIL targets only the last return in execute, so afterNativeCast runs only when the
     * procedure reaches its end.
     */
    @Inject(method = "execute", at = @At("TAIL"), require = 0, remap = false)
    private static void cursedfatevc$settleNativeCast(LevelAccessor level, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer serverPlayer) {
            ChantServerEvents.afterNativeCast(serverPlayer);
        }
    }
}
