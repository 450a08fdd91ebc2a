/*
 * Lets NativeMenuProbe veto the native player-variable sync, one PlayerVariables instance at a
 * time.
 */
package dev.sandy.cursedchant.mixin;

import dev.sandy.cursedchant.compat.NativeMenuProbe;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips the player-variable sync while the menu probe asks for it to be suppressed.
@Pseudo
@Mixin(targets = "cursedfate.network.CursedfateModVariables$PlayerVariables", remap = false)
public abstract class NativeMenuSyncMixin {

    @Unique
    private static boolean speechfate$menuSyncAvailable() {
        return true;
    }

    /**
     * require = 1 turns a missing match into a load failure rather than a silent skip.
     */
    @Inject(
            method = "syncPlayerVariables",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void speechfate$skipProbeSync(Entity entity, CallbackInfo ci) {
        // The decision is made from this PlayerVariables object; the entity argument is not
        // consulted. Cancelling at HEAD means none of that sync runs.
        if (NativeMenuProbe.suppressSync(this)) {
            ci.cancel();
        }
    }
}
