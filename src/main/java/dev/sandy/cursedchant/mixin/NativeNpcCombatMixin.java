/*
 * Runs CursedSpeechCompat.prepareNativeMobCombat before each native NPC combat step for a mob, and
 * drops the step when it returns false.
 */
package dev.sandy.cursedchant.mixin;

import dev.sandy.cursedchant.compat.CursedSpeechCompat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// On the server, lets the compat layer prepare a mob's native combat first; the native
// procedure is skipped when that preparation refuses.
@Pseudo
@Mixin(targets = "cursedfate.procedures.NPCsCombatProcedure", remap = false)
public abstract class NativeNpcCombatMixin {

    /**
     * Short-circuit order matters: non-Mob entities, and mobs for which mob.m_9236_().m_5776_() is
     * true, skip both the preparation and the cancel, so the procedure runs as usual for them.
     * Cancelling at HEAD skips the whole procedure.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 0, remap = false )
    private static void speechfate$controlledTarget(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof Mob mob && !mob.m_9236_().m_5776_() && !CursedSpeechCompat.prepareNativeMobCombat(mob)) {
            ci.cancel();
        }
    }
}
