/*
 * Gives every listed ability key message one shared HEAD check on pressAction, so a blocked
 * player's manual press is dropped before the message does anything. CursedSpeechCompat decides
 * whether input is blocked. Presses that CursedFateBridge marks as forced native keys still pass
 * through.
 */
package dev.sandy.cursedchant.mixin;

import dev.sandy.cursedchant.CursedFateBridge;
import dev.sandy.cursedchant.compat.CursedSpeechCompat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Real-input freeze: cancels manual ability key presses while the player's input is blocked,
// unless a forced native key is in progress. @Pseudo + require = 0 keeps the ordinary player
// path running if the targets are absent.
@Pseudo
@Mixin(targets = {
        "cursedfate.network.Ability1Message", "cursedfate.network.Ability2Message",
        "cursedfate.network.Ability3Message", "cursedfate.network.Ability4Message",
        "cursedfate.network.Ability5Message", "cursedfate.network.Ability6Message",
        "cursedfate.network.Ability7Message", "cursedfate.network.QuickAbility1Message",
        "cursedfate.network.QuickAbility2Message", "cursedfate.network.QuickAbility3Message",
        "cursedfate.network.QuickAbility4Message", "cursedfate.network.AbilityUseForCombatType2Message"
}, remap = false)
public abstract class ControlledAbilityInputMixin {

    // One handler covers all twelve targets, so each must declare a static pressAction(Player,
    // int, int); type and pressedms are not consulted.
    @Inject(method = "pressAction", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cursedfatevc$blockManualAbility(Player player, int type, int pressedms, CallbackInfo ci) {
        // forcedNativeKey is asked only when input is blocked; a player that is not a ServerPlayer
        // always goes through.
        if (player instanceof ServerPlayer serverPlayer && CursedSpeechCompat.manualInputBlocked(serverPlayer)
                && !CursedFateBridge.forcedNativeKey(serverPlayer)) {
            // Cancelling at HEAD skips the whole press handling.
            ci.cancel();
        }
    }
}
