/*
 * Exposes static entry points that let addon code register native ability IDs and drive chant
 * behaviour around them, forwarding each call to NativeCastInputPolicy, NativeAddonChants or
 * ChantServerEvents. The registration calls fill per-technique tables that beginAddonCast later
 * consults. A cast then runs begin, optional multiplier reads and finish, while beforeEffect and
 * afterEffect bracket a registered native effect.
 */
package dev.sandy.cursedchant.api;

import dev.sandy.cursedchant.ChantServerEvents;
import dev.sandy.cursedchant.CursedFateBridge;
import dev.sandy.cursedchant.compat.NativeAddonChants;
import dev.sandy.cursedchant.core.NativeCastInputPolicy;

/** Public native-ID registration bridge for addon chants. */
public final class NativeChantIntegration {
    private NativeChantIntegration() {
    }

    /**
     * Passes both styles straight through, one for a normal cast and one for a maximum cast, keyed
     * by technique and native ID; no argument checks happen here.
     */
    public static void registerInputStyles(String technique, int nativeAbilityId,
                                           NativeCastInputPolicy.InputStyle normal,
                                           NativeCastInputPolicy.InputStyle maximum) {
        NativeCastInputPolicy.register(technique, nativeAbilityId, normal, maximum);
    }

    /**
     * Marks the ID as an external cast for the technique, which is the pairing beginAddonCast
     * checks before starting anything.
     */
    public static void registerAddonCast(String technique, int nativeAbilityId) {
        NativeAddonChants.registerExternalCast(technique, nativeAbilityId);
    }

    /**
     * Records the ID as an external domain for the technique; beginAddonCast checks only the cast
     * registration, not this one.
     */
    public static void registerAddonDomain(String technique, int nativeAbilityId) {
        NativeAddonChants.registerExternalDomain(technique, nativeAbilityId);
    }

    /** Starts an addon cast if the player's technique has it registered as an external cast. */
    public static boolean beginAddonCast(net.minecraft.server.level.ServerPlayer player,
                                         net.minecraft.world.level.LevelAccessor level,
                                         int nativeAbilityId) {
        // Conditions short-circuit left to right: a null player or level returns false before any
        // lookup, and an ID not registered as an external cast for the player's current technique
        // returns false without starting anything. Only then is beginAddonEffect's own result
        // returned.
        return player != null && level != null
                && NativeAddonChants.externalCast(CursedFateBridge.nativeTechnique(player), nativeAbilityId)
                && ChantServerEvents.beginAddonEffect(player, level, nativeAbilityId);
    }

    /** Multiplier of the active addon cast, 1.0 without a player. */
    public static double addonCastMultiplier(net.minecraft.server.level.ServerPlayer player, int nativeAbilityId) {
        // Any lookup with a player, including an ID with no active cast, is left entirely to
        // activeAddonMultiplier.
        return player == null ? 1.0 : ChantServerEvents.activeAddonMultiplier(player, nativeAbilityId);
    }

    /** Finishes an addon cast; only acts on the server thread. */
    public static void finishAddonCast(net.minecraft.server.level.ServerPlayer player, int nativeAbilityId, boolean applied) {
        if (player != null && player.m_20194_() != null && player.m_20194_().m_18695_()) {
            ChantServerEvents.finishExternalAddonEffect(player, nativeAbilityId, applied);
        }
    }

    public static void beforeEffect(net.minecraft.server.level.ServerPlayer player,
                                    net.minecraft.world.level.LevelAccessor level,
                                    int nativeAbilityId) {
        // IDs of zero or below are ignored, so 0 or -1 reaches no handler; afterEffect applies the
        // same guard so the two calls stay paired.
        if (player != null && level != null && nativeAbilityId > 0) {
            ChantServerEvents.beforeRegisteredNativeEffect(player, level, nativeAbilityId);
        }
    }

    public static void afterEffect(net.minecraft.server.level.ServerPlayer player, int nativeAbilityId) {
        if (player != null && nativeAbilityId > 0) {
            ChantServerEvents.afterRegisteredNativeEffect(player, nativeAbilityId);
        }
    }
}
