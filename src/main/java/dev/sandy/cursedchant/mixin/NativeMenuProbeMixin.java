/*
 * Marks the native innate-menu and description procedures as probe-ready, and lets NativeMenuProbe
 * answer their capability lookups with its shadow variables while a probe runs.
 */
package dev.sandy.cursedchant.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sandy.cursedchant.compat.NativeMenuProbe;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// Redirects the probe entity's capability reads inside the two menu procedures; every other
// lookup goes through unchanged. Sibling of NativeMenuSyncMixin on PlayerVariables.
@Pseudo
@Mixin(targets = {
        "cursedfate.procedures.GoToInnateProcedure",
        "cursedfate.procedures.AbilityReturnDescrisionProcedure"
}, remap = false)
public abstract class NativeMenuProbeMixin {

    @Unique
    private static boolean speechfate$menuProbeAvailable() {
        return true;
    }

    /**
     * Procedures read their variables with getCapability(capability, null); the probe's own entity
     * and capability get the shadow, anything else the original lookup.
     */
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;getCapability(Lnet/minecraftforge/common/capabilities/Capability;" +
                    "Lnet/minecraft/core/Direction;)Lnet/minecraftforge/common/util/LazyOptional;", remap = false),
            require = 0, remap = false)
    private static LazyOptional<?> speechfate$probeCapability(Entity entity, Capability<?> capability, Direction side,
                                                               Operation<LazyOptional<?>> original) {
        LazyOptional<?> shadow = NativeMenuProbe.replacement(entity, capability);
        return shadow != null ? shadow : original.call(entity, capability, side);
    }
}
