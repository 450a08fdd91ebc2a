/*
 * Wraps the Commands call inside the native chant text procedure. When ChantServerEvents says the
 * chant visual belongs to this mod, the wrapper returns 0 without running the command; otherwise
 * the call goes ahead.
 */
package dev.sandy.cursedchant.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sandy.cursedchant.ChantServerEvents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Wraps the random chant word command issued by the native chant text procedure and skips it
// for chants this mod owns. require = 0: it is visual suppression only, so players are
// unaffected if the target is unavailable.
@Pseudo
@Mixin(targets = "cursedfate.procedures.ChantTextProcedure", remap = false)
public abstract class NativeRandomChantVisualMixin {

    /**
     * Skipping original means the command never enters Commands, so NativeChantCommandMixin's
     * hooks do not see it either.
     */
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;" +
                    "Ljava/lang/String;)I", remap = false), require = 0, remap = false)
    private static int cursedfatevc$skipRandomNativeWordForOurChant(
            Commands commands,
            CommandSourceStack source,
            String nativeCommand,
            Operation<Integer> original) {
        // A null command, or a source whose entity is not a server player, goes straight to the
        // original call.
        if (nativeCommand != null && source.m_81373_() instanceof ServerPlayer player
                && ChantServerEvents.shouldSuppressNativeRandomChantVisual(player, nativeCommand))
            return 0;
        // original.call passes the arguments through unchanged and keeps any other wrappers on
        // this call in the chain.
        return original.call(commands, source, nativeCommand);
    }
}
