/*
 * Turns typed chat and recognised speech into chant stages on a player's session, then ties a
 * staged chant to the next native cast so that cast can be settled with the chant applied. Chat
 * and voice both go through accept, which routes the phrase to one equipped slot and advances the
 * ChantEngine session. Native cast hooks come in pairs: a before method arms a Prepared record in
 * PENDING, and the matching after method settles it. Per-player state lives in static maps keyed
 * by UUID, all cleared by onLeave. onTick expires idle chants and recovers casts whose after hook
 * never ran.
 */
package dev.sandy.cursedchant;

import dev.sandy.cursedchant.compat.CursedSpeechCompat;
import dev.sandy.cursedchant.compat.NativeAddonChants;
import dev.sandy.cursedchant.core.AddonChantCatalog;
import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.ChantRouting;
import dev.sandy.cursedchant.core.CursedSpeechCommands;
import dev.sandy.cursedchant.core.NativeCastInputPolicy;
import dev.sandy.cursedchant.core.NativeCastProbe;
import dev.sandy.cursedchant.core.NativeChantVisualPolicy;
import dev.sandy.cursedchant.core.NativeHeldRelease;
import dev.sandy.cursedchant.core.NativeSlotAliases;
import dev.sandy.cursedchant.core.SpeechCommandGuard;
import dev.sandy.cursedchant.core.VoiceRules;
import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ChantServerEvents {
    /**
     * One engine instance serves every player; each call here passes in that player's own profile
     * and session.
     */
    private static final ChantEngine ENGINE = new ChantEngine();
    /**
     * Diagnostics for arming, settling, interrupting and expiring native casts, at debug, info and
     * warn levels.
     */
    private static final Logger CAST_DIAG =
            LogManager.getLogger("cursedfatevc.nativecast");

    /**
     * Runs every tick for each player. It first treats any cast still in PENDING as interrupted.
     * So a before hook and its after hook must both finish inside the same tick, or the cast is
     * restored and the chant is cleared with a notice.
     */
    public static void onTick(ServerPlayer player) {
        UUID id = player.m_20148_();
        recoverInterruptedCast(player, true);
        ChantEngine.Session session = ChantProfiles.session(player);
        long now = System.currentTimeMillis();
        // Refreshes the observed native hold every tick, so a key released between hooks can still
        // be matched by recentNativeRelease.
        rememberNativeHold(player);
        // Every tenth value of f_19797_, the voice filter is re-sent while a chant is staged, so
        // the client filter cannot drift from the server stage for long.
        if (player.f_19797_ % 10 == 0 && session.stage() > 0) {
            CursedFateVoicePlugin.syncChantFilter(player, session.stage());
        }

        int activeSlot = ChantProfiles.active(player);
        int heldSlot = CursedFateBridge.currentCastSlot(player);
        // At stage 1 or 2, if the player is natively holding a different slot, the chant moves to
        // that slot when the engine finds the spoken prefix shared. For example, active 2 and held
        // 4 at stage 1 becomes active 4. Stage 3 chants are never moved here.
        if (session.stage() > 0 && session.stage() < 3 && activeSlot > 0 && heldSlot > 0
                && heldSlot != activeSlot
                && CursedFateBridge.nativeHoldActive(player, heldSlot)
                && ENGINE.retargetSharedPrefix(ChantProfiles.engineProfile(player),
                session, "slot" + heldSlot, now)) {
            ChantProfiles.setActive(player, heldSlot);
            activeSlot = heldSlot;
        }
        // While the chanted slot's key is still held natively, the session is kept alive so the
        // idle expiry below does not fire during a long hold.
        if (session.stage() > 0 && activeSlot > 0
                && CursedFateBridge.currentCastSlot(player) == activeSlot
                && CursedFateBridge.nativeHoldActive(player, activeSlot)) {
            session.keepAliveWhileNativeHeld(now);
        }
        // Outside battle mode a staged chant is dropped with a notice and the voice filter reset.
        // The return skips the expiry branch, so the player does not also get an expiry packet and
        // sound.
        if (session.stage() > 0 && !PENDING.containsKey(id)
                && !CursedFateBridge.isBattleMode(player)) {
            ChantProfiles.clearAndNotify(player);
            CursedFateVoicePlugin.syncChantFilter(player, 0);
            return;
        }

        // An idle chant is cleared without the usual notice. Instead the client gets a
        // ChantExpired packet and a quiet sound, volume 0.3 and pitch 1.2, so the player is told
        // exactly once.
        if (session.expiredAfterIdle(now) && !PENDING.containsKey(id)) {
            CAST_DIAG.info("prepared chant expired: stage={}, profileSlot={}, currentNativeSlot={}, nativeId={}, nativeHold={}, outputMax={}",
                    session.stage(), activeSlot, CursedFateBridge.currentCastSlot(player),
                    CursedFateBridge.nativeAbilityToCast(player),
                    CursedFateBridge.nativeHoldActive(player, activeSlot),
                    CursedFateBridge.maximumOutputActive(player));
            ChantProfiles.clear(player);
            CursedFateVoicePlugin.syncChantFilter(player, 0);
            ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new ChantNetwork.ChantExpired());
            player.m_284548_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11738_, SoundSource.PLAYERS, 0.3F, 1.2F);
        }
    }

    /**
     * Recovers any pending cast without a notice, since the player is leaving, then drops all
     * per-player entries.
     */
    public static void onLeave(ServerPlayer player) {
        recoverInterruptedCast(player, false);
        onLeave(player.m_20148_());
    }

    /**
     * Every per-player map in this class is emptied here; a new per-player map must be added to
     * this list, or it keeps entries for players who have left.
     */
    public static void onLeave(UUID playerId) {
        LAST_CHANT_RESULT.remove(playerId);
        LAST_CAST.remove(playerId);
        PENDING.remove(playerId);
        GENERIC_TICK_PROBES.remove(playerId);
        ADDON_PROBES.remove(playerId);
        NATIVE_CHANT_EFFECTS.remove(playerId);
        OBSERVED_NATIVE_HOLDS.remove(playerId);
        NATIVE_DISPATCHES.remove(playerId);
        CONFIRMED_VOICE_VISUALS.remove(playerId);
    }

    /**
     * Written only by spokenOutcome for phrases that reach the chant engine; typed chat and spoken
     * commands never update it, so the value may be older than the last chat line.
     */
    private static final Map<UUID, ChantEngine.Status> LAST_CHANT_RESULT = new HashMap<>();
    public static String lastChantResult(ServerPlayer p) {
        ChantEngine.Status s = LAST_CHANT_RESULT.get(p.m_20148_());
        return s == null ? "none" : s.name();
    }
    /**
     * Everything needed to settle or restore one armed cast. owner, level and capability are kept
     * as object references so later code can tell, by identity, whether the player, world or
     * capability changed since arming.
     */
    private record Prepared(int slot, int stages, long time, ChantEngine.Environment env,
                            CursedFateBridge.CastSnapshot snapshot,
                            String lastSpokenPhrase,
                            ServerPlayer owner, LevelAccessor level, Object capability,
                            List<String> phrases) {}
    /**
     * Holds the last native cast outcome: armed, settled, not_confirmed, interrupted_restored or
     * interrupted_unverified. Players with no entry report none.
     */
    private static final Map<UUID, String> LAST_CAST = new HashMap<>();
    public static String lastNativeCast(ServerPlayer p) {
        return LAST_CAST.getOrDefault(p.m_20148_(), "none");
    }

    /**
     * Also drops any open generic or add-on probe, because those point at the pending cast that is
     * being abandoned here.
     */
    private static void recoverInterruptedCast(ServerPlayer player, boolean notify) {
        UUID id = player.m_20148_();
        GENERIC_TICK_PROBES.remove(id);
        ADDON_PROBES.remove(id);
        Prepared prepared = PENDING.remove(id);
        if (prepared == null) return;
        // The native chant callback flag is consumed whether or not a cast was pending, and is
        // passed on so the bridge knows whether the chant branch already ran.
        boolean hadEffect = NATIVE_CHANT_EFFECTS.remove(id);
        // Restoration is attempted only for the same player object, in the same level, and when
        // m_6084_ is true. Because of short-circuiting, restoreInterruptedCast is not called at
        // all when any of those checks fails.
        boolean restored = prepared.owner() == player
                && prepared.level() == player.m_284548_()
                && player.m_6084_()
                && CursedFateBridge.restoreInterruptedCast(player,
                prepared.capability(), prepared.snapshot(), prepared.phrases(), hadEffect);
        LAST_CAST.put(id, restored ? "interrupted_restored" : "interrupted_unverified");
        CAST_DIAG.warn("interrupted native cast: slot={}, nativeId={}, restored={}, chantCallback={}",
                prepared.slot(), prepared.snapshot().nativeAbilityId(), restored, hadEffect);
        // The old hold is forgotten so an interrupted cast cannot be replayed later from a stale
        // release.
        OBSERVED_NATIVE_HOLDS.remove(id);
        if (notify) ChantProfiles.clearAndNotify(player);
    }
    /**
     * At most one prepared cast per player. armNativeCast returns early while an entry exists, so
     * nested or repeated hooks never re-arm over it.
     */
    private static final Map<UUID, Prepared> PENDING = new HashMap<>();
    /** Number of native cast dispatches seen per player. */
    private static final Map<UUID, Integer> NATIVE_DISPATCHES = new ConcurrentHashMap<>();
    /**
     * The Prepared that was pending when beforeGenericNativeTick finished, so
     * afterGenericNativeTick settles only that same one.
     */
    private static final Map<UUID, Prepared> GENERIC_TICK_PROBES =
            new HashMap<>();
    /**
     * Marks players whose native chant callback fired while their cast was pending; the flag is
     * consumed when that cast is settled or recovered.
     */
    private static final Set<UUID> NATIVE_CHANT_EFFECTS = new HashSet<>();

    /**
     * Callbacks that arrive with nothing pending are ignored, so a stray callback cannot count
     * toward a later cast.
     */
    public static void onNativeChantEffect(ServerPlayer player) {
        UUID id = player.m_20148_();
        if (PENDING.containsKey(id)) NATIVE_CHANT_EFFECTS.add(id);
    }

    /**
     * A held native key, plus the technique, owner, capability and level seen at that time, so a
     * later release can be checked against the same context.
     */
    private record HeldObservation(NativeHeldRelease.Held hold, String technique,
                                   ServerPlayer owner, Object capability,
                                   LevelAccessor level) {}

    private static final Map<UUID, HeldObservation> OBSERVED_NATIVE_HOLDS =
            new HashMap<>();

    /**
     * Records a hold only when a slot and a native id are both positive, that slot is held, and
     * the slot is bound to the id about to be cast. Otherwise the previous observation is left in
     * place rather than cleared.
     */
    private static void rememberNativeHold(ServerPlayer player) {
        int slot = CursedFateBridge.currentCastSlot(player);
        int nativeId = CursedFateBridge.nativeAbilityToCast(player);
        if (slot <= 0 || nativeId <= 0
                || !CursedFateBridge.nativeHoldActive(player, slot)
                || CursedFateBridge.boundNativeAbility(player, slot) != nativeId) return;
        NativeHeldRelease.Held observed =
                NativeHeldRelease.observe(slot, nativeId, System.currentTimeMillis());
        if (observed == null) return;
        HeldObservation previous = OBSERVED_NATIVE_HOLDS.put(player.m_20148_(),
                new HeldObservation(observed, CursedFateBridge.nativeTechnique(player),
                        player, CursedFateBridge.castCapability(player),
                        player.m_284548_()));
        // The map is overwritten every tick, but the log line is written only when slot, native id
        // or technique changes, keeping the log to one line per new hold.
        if (previous == null
                || previous.hold().slot() != slot
                || previous.hold().nativeId() != nativeId
                || !previous.technique().equals(CursedFateBridge.nativeTechnique(player))) {
            CAST_DIAG.info("native hold observed: slot={}, nativeId={}, stages={}, outputMax={}",
                    slot, nativeId, ChantProfiles.session(player).stage(),
                    CursedFateBridge.maximumOutputActive(player));
        }
    }

    /**
     * Returns the last observed hold only while NativeHeldRelease still considers it replayable
     * for the current slot, ids and stage count; otherwise it returns null.
     */
    private static NativeHeldRelease.Held recentNativeRelease(
            ServerPlayer player, int stages, long now) {
        HeldObservation context = OBSERVED_NATIVE_HOLDS.get(player.m_20148_());
        if (context == null) return null;
        // A change of player object, capability, level or technique makes the observation
        // meaningless, so it is removed at once.
        if (context.owner() != player
                || context.capability() != CursedFateBridge.castCapability(player)
                || context.level() != player.m_284548_()
                || !context.technique().equals(CursedFateBridge.nativeTechnique(player))) {
            OBSERVED_NATIVE_HOLDS.remove(player.m_20148_());
            return null;
        }
        NativeHeldRelease.Held observed = context.hold();
        boolean replayable = NativeHeldRelease.valid(observed, now,
                CursedFateBridge.currentCastSlot(player),
                CursedFateBridge.nativeAbilityToCast(player),
                CursedFateBridge.boundNativeAbility(player, observed.slot()), stages);
        // A hold that fails validation is kept for one second in case it becomes valid. For
        // example, observed at 1000 ms, it stays at 1800 ms and is removed at 2100 ms.
        if (!replayable && now - observed.observedAtMs() > 1_000L) {
            OBSERVED_NATIVE_HOLDS.remove(player.m_20148_());
        }
        return replayable ? observed : null;
    }

    /**
     * True only between a successful arm and its settle or recovery.
     */
    public static boolean hasVoicePreparedNativeCast(ServerPlayer player) {
        return player != null && PENDING.containsKey(player.m_20148_());
    }

    /**
     * The native id and the time of the last confirmed voice-prepared cast, used to hide the
     * native chant visual just after it.
     */
    private record VoiceVisual(int nativeAbilityId, long confirmedAtMs) {}

    private static final Map<UUID, VoiceVisual> CONFIRMED_VOICE_VISUALS =
            new HashMap<>();

    /**
     * Applies only to phrases NativeChantVisualPolicy marks as the native random word. It always
     * suppresses while a cast is pending, then for up to 1500 ms after a confirmed settle.
     */
    public static boolean shouldSuppressNativeRandomChantVisual(
            ServerPlayer player, String phrase) {
        if (player == null || !NativeChantVisualPolicy.originalRandomPhotonWord(phrase)) {
            return false;
        }
        if (PENDING.containsKey(player.m_20148_())) return true;
        VoiceVisual confirmed = CONFIRMED_VOICE_VISUALS.get(player.m_20148_());
        if (confirmed == null) return false;
        long age = System.currentTimeMillis() - confirmed.confirmedAtMs();
        // A negative age, from a backwards clock, or an age over 1500 ms removes the entry. For
        // example, ages of 1600 ms or -5 ms both return false from now on.
        if (age < 0L || age > 1_500L) {
            CONFIRMED_VOICE_VISUALS.remove(player.m_20148_());
            return false;
        }
        int current = CursedFateBridge.nativeAbilityToCast(player);
        // A different native id now being cast is not suppressed, but the entry is kept for the
        // one that was confirmed.
        if (current > 0 && current != confirmed.nativeAbilityId()) return false;
        // Always suppress right after confirmation, later only while the native visual is active.
        return age <= 350L || CursedFateBridge.nativeChantVisualActive(player);
    }

    /**
     * Players never seen by armNativeCast report 0.
     */
    public static int nativeHookCount(ServerPlayer p) {
        return NATIVE_DISPATCHES.getOrDefault(p.m_20148_(), 0);
    }

    /**
     * Only static members; never instantiated.
     */
    private ChantServerEvents() {}

    @SubscribeEvent
    public static void chat(ServerChatEvent event) {
        // Cancelling the event stops the chat line from being broadcast, so only consumed messages
        // are hidden.
        ServerPlayer player = event.getPlayer();
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        String raw = event.getRawText();
        boolean handled;
        // The per-player maps are plain HashMaps. When the check fails, the work is queued on the
        // server and join blocks this thread until consumeChat has run there.
        if (server.m_18695_()) {
            handled = consumeChat(player, raw);
        } else {
            // Handle the chat on the server thread.
            handled = server.<Boolean>m_18691_(
                    () -> consumeChat(player, raw)).join();
        }
        if (handled) event.setCanceled(true);
    }

    private static boolean consumeChat(ServerPlayer player, String raw) {
        // Chat is ignored unless the server's player lookup for this UUID returns this very player
        // object, so messages from a stale player instance cannot touch current state.
        if (player.m_20194_() == null
                || player.m_20194_().m_6846_()
                .m_11259_(player.m_20148_()) != player) {
            return false;
        }
        // A typed release phrase is checked first, so it is honoured even for a controlled player;
        // when releaseSpeech declines, handling continues below.
        String release = CursedSpeechCommands.typedReleasePhrase(raw);
        if (release != null && CursedSpeechCompat.releaseSpeech(player, release)) return true;
        // A controlled player's other chat is left uncancelled and never reaches the chant engine.
        if (CursedSpeechCompat.controlled(player)) return false;
        if (CursedSpeechCompat.typed(player, raw)) return true;
        // Plain chat is hidden only when it was accepted as a chant stage; every other result lets
        // the message through unchanged.
        return accept(player, raw, false).status() == ChantEngine.Status.ACCEPTED;
    }

    /**
     * -1L stands for no utterance id and is passed through unchanged to the engine.
     */
    public static void spoken(ServerPlayer p, String phrase) { spoken(p, phrase, -1L); }

    public static void spoken(ServerPlayer p, String phrase, long utterance) {
        spokenOutcome(p, phrase, utterance);
    }

    /** Returns the server outcome for a recognised utterance. */
    public static String spokenOutcome(ServerPlayer p, String phrase, long utterance) {
        return spokenOutcome(p, phrase, utterance, null);
    }

    /**
     * Returns a short outcome string. The order of checks is: controlled, blacklist, fixed command
     * phrases, and finally the chant engine, whose status name is returned. The accepted callback
     * is forwarded only to that last step.
     */
    public static String spokenOutcome(ServerPlayer p, String phrase, long utterance,
            BiConsumer<Integer, List<String>> accepted) {
        if (CursedSpeechCompat.controlled(p)) return "controlled";
        if (VoiceRules.banned(ChantDamageConfig.chantBlacklist(), phrase)) {
            return "banned_voice_word";
        }
        String normalized = ChantEngine.normalize(phrase);
        String command = SpeechCommandGuard.canonicalCommand(normalized);
        // A guarded command replaces the normalised text only when canonicalCommand returns
        // something; otherwise the normalised phrase is matched as is.
        if (!command.isEmpty()) normalized = command;
        // Both new shadow phrases need the microphone enabled and mastered shadow style. activate
        // new shadow triggers new shadow itself, while new shadow style triggers the native simple
        // domain and shows its own banner.
        if (normalized.equals("new shadow style")
                || normalized.equals("activate new shadow")) {
            if (!ChantProfiles.micEnabled(p)
                    || !CursedFateBridge.masteredShadowStyle(p)) {
                return "new_shadow_style_unavailable";
            }
            if (normalized.equals("activate new shadow")) {
                if (!CursedFateBridge.triggerNewShadow(p)) {
                    return "new_shadow_rejected";
                }
                return "new_shadow_dispatched";
            }
            if (!CursedFateBridge.triggerNativeSimpleDomain(p)) {
                return "new_shadow_domain_rejected";
            }
            p.m_213846_(Component.m_237113_("NEW SHADOW STYLE!").m_130938_(s ->
                    s.m_131136_(true).m_178520_(0x48B7FF)));
            return "new_shadow_domain_dispatched";
        }
        // Chooses maximum or normal native output from which phrase was said, then echoes the
        // chosen value to the player only once the bridge has accepted it.
        if (normalized.equals("maximum output")
                || normalized.equals("normal output")) {
            if (!ChantProfiles.micEnabled(p)) return "disabled";
            boolean maximum = normalized.equals("maximum output");
            if (!CursedFateBridge.selectNativeOutput(p, maximum)) {
                return "native_output_rejected";
            }
            p.m_213846_(Component.m_237113_(
                    "Maximum output: " + maximum));
            return "native_output_dispatched";
        }
        if (normalized.equals("simple domain")) {
            if (!ChantProfiles.micEnabled(p)) return "disabled";
            if (!CursedFateBridge.triggerNativeSimpleDomain(p)) {
                return "native_simple_domain_rejected";
            }
            p.m_213846_(Component.m_237113_("SIMPLE DOMAIN!").m_130938_(s ->
                    s.m_131136_(true).m_178520_(0x48B7FF)));
            return "native_simple_domain_dispatched";
        }
        // The domain needs the microphone, battle mode and innate mastery of at least 90. For
        // example, mastery 89 returns domain_locked without calling triggerNativeDomain.
        if (normalized.equals("domain expansion")) {
            if (!ChantProfiles.micEnabled(p)
                    || !CursedFateBridge.read(p).battle()
                    || CursedFateBridge.innateMastery(p) < 90) {
                return "domain_locked";
            }
            if (!CursedFateBridge.triggerNativeDomain(p)) {
                return "native_domain_rejected";
            }
            p.m_213846_(Component.m_237113_("DOMAIN EXPANSION!").m_130938_(s ->
                    s.m_131136_(true).m_178520_(CursedFateBridge.energyColor(p))));
            return "native_domain_dispatched";
        }
        // Anything that is not a fixed command goes to the chant engine with the original phrase,
        // not the normalised one. Only this path records LAST_CHANT_RESULT.
        ChantEngine.Result result =
                accept(p, phrase, true, utterance, accepted);
        LAST_CHANT_RESULT.put(p.m_20148_(), result.status());
        return result.status().name();
    }

    /**
     * Called before the native generic cast tick; arms a prepared cast when
     * the held key or a recent release allows it.
     */
    public static void beforeGenericNativeTick(ServerPlayer player, LevelAccessor level) {
        // Refreshed before arming, so a hold seen during this tick counts as a recent release in
        // later checks.
        rememberNativeHold(player);
        UUID id = player.m_20148_();
        // A generic tick nested inside an already pending cast, or inside an open probe, must not
        // re-arm or replace the probe record.
        if (PENDING.containsKey(id) || GENERIC_TICK_PROBES.containsKey(id)) return;
        int slot = CursedFateBridge.currentCastSlot(player);
        int stages = ChantProfiles.session(player).stage();
        boolean held = CursedFateBridge.nativeHoldActive(player, slot);
        NativeHeldRelease.Held release = recentNativeRelease(player,
                stages, System.currentTimeMillis());
        // Techniques whose add-on chant is deferred are left to the add-on hooks, whether the id
        // is the one now requested or the one from a recent release.
        if (CursedFateBridge.deferredAddonChant(player,
                CursedFateBridge.nativeAbilityToCast(player))
                || (release != null && CursedFateBridge.deferredAddonChant(
                player, release.nativeId()))) return;
        // Three ways to arm, in priority order: a held tick NativeCastProbe accepts, then a recent
        // release while the key is up, then a plain probe. Only the release branch passes a
        // verified native id.
        if (NativeCastProbe.mayObserveHeldTick(stages, slot,
                CursedFateBridge.nativeAbilityToCast(player),
                CursedFateBridge.boundNativeAbility(player, slot), held)) {
            armNativeCast(player, level);
        } else if (release != null && !held) {
            CAST_DIAG.debug("native release probe: slot={}, nativeId={}, stages={}",
                    release.slot(), release.nativeId(), stages);
            armNativeCast(player, level, release.nativeId());
        } else if (NativeCastProbe.mayProbe(stages, slot, held)) {
            armNativeCast(player, level);
        }
        // The entry is recorded only if arming produced a pending cast; if arming failed, the
        // after hook finds nothing and settles nothing.
        Prepared entered = PENDING.get(id);
        if (entered != null) {
            GENERIC_TICK_PROBES.put(id, entered);
        }
    }

    public static void afterGenericNativeTick(ServerPlayer player) {
        UUID id = player.m_20148_();
        // The probe record is always removed. Settling happens only when
        // NativeCastProbe.sameTransaction matches it with what is pending now.
        Prepared entered = GENERIC_TICK_PROBES.remove(id);
        // Finish only the same pending wrapper dispatch.
        if (NativeCastProbe.sameTransaction(entered, PENDING.get(id))) {
            afterNativeCast(player);
        }
    }

    /** Arms a prepared cast for the given registered native effect id. */
    public static void beforeRegisteredNativeEffect(ServerPlayer player,
                                                    LevelAccessor level,
                                                    int nativeAbilityId) {
        // Non-positive ids never arm, so the unverified id 0 cannot come in through this hook.
        if (nativeAbilityId <= 0) return;
        armNativeCast(player, level, nativeAbilityId);
    }

    public static void afterRegisteredNativeEffect(ServerPlayer player,
                                                   int nativeAbilityId) {
        // Settles only when the pending cast's native id matches this effect, so an unrelated
        // effect finishing inside a cast does not settle it early.
        Prepared prepared = PENDING.get(player.m_20148_());
        if (prepared != null && NativeCastProbe.matchesEffect(
                prepared.snapshot().nativeAbilityId(), nativeAbilityId)) {
            afterNativeCast(player);
        }
    }

    /**
     * Arms with no verified id; armNativeCast still applies all of its own checks.
     */
    public static void beforeNativeHeldCast(ServerPlayer player, LevelAccessor level) {
        armNativeCast(player, level);
    }

    public static void afterNativeHeldCast(ServerPlayer player) {
        afterNativeCast(player);
    }

    /**
     * For a deferred add-on chant, only the hold is recorded, so the later add-on hook can arm
     * with a verified id from it.
     */
    public static void beforeNativeCast(ServerPlayer player, LevelAccessor level) {
        if (CursedFateBridge.deferredAddonChant(player,
                CursedFateBridge.nativeAbilityToCast(player))) {
            rememberNativeHold(player);
            return;
        }
        armNativeCast(player, level);
    }

    /**
     * One open add-on probe. It keeps the prepared cast, the persistent data values of its
     * activation keys at the start, whether the effect read the chant, and the nesting depth,
     * which starts at 1 for the opening call.
     */
    private static final class AddonProbe {
        final Prepared prepared;
        final List<String> activationKeys;
        final double[] before;
        boolean readChant;
        int depth = 1;

        AddonProbe(Prepared prepared, ServerPlayer player) {
            this.prepared = prepared;
            this.activationKeys = NativeAddonChants.activationKeys(
                    prepared.snapshot().nativeTechnique(),
                    prepared.snapshot().nativeAbilityId());
            this.before = activationValues(player);
        }

        /**
         * Values come out in activationKeys order, so the before and after arrays line up index by
         * index for AddonChantCatalog.
         */
        double[] activationValues(ServerPlayer player) {
            return activationKeys.stream()
                    .mapToDouble(key -> player.getPersistentData().m_128459_(key))
                    .toArray();
        }
    }

    /**
     * Add-on effect probes in progress. Nested entries with the same native id
     * share the outer probe.
     */
    private static final Map<UUID, AddonProbe> ADDON_PROBES = new HashMap<>();

    /** Starts an add-on probe, or deepens the existing one for the same native id. */
    public static void beforeAddonEffect(ServerPlayer player, LevelAccessor level,
                                         int nativeAbilityId) {
        // A re-entrant call for the same native id only deepens the probe, so only the outermost
        // after call settles it. A different id goes through the full begin checks.
        AddonProbe nested = ADDON_PROBES.get(player.m_20148_());
        if (nested != null
                && nested.prepared.snapshot().nativeAbilityId() == nativeAbilityId) {
            nested.depth++;
            return;
        }
        beginAddonEffect(player, level, nativeAbilityId);
    }

    public static boolean beginAddonEffect(ServerPlayer player, LevelAccessor level,
                                           int nativeAbilityId) {
        UUID id = player.m_20148_();
        // Refused when there is no server or this is not the server thread, keeping probe and
        // pending state off other threads.
        if (player.m_20194_() == null || !player.m_20194_().m_18695_()) return false;
        if (PENDING.containsKey(id)
                || !CursedFateBridge.addonChantEligible(player, nativeAbilityId)) {
            return false;
        }
        // The hold is refreshed first so armNativeCast can find a just-released slot for this id.
        rememberNativeHold(player);
        armNativeCast(player, level, nativeAbilityId);
        Prepared prepared = PENDING.get(id);
        // A probe exists only if arming produced a pending cast; true tells the caller a probe is
        // now open.
        if (prepared == null) return false;
        ADDON_PROBES.put(id, new AddonProbe(prepared, player));
        return true;
    }

    /** Boost of the add-on effect currently being probed, otherwise 1.0. */
    public static double activeAddonMultiplier(ServerPlayer player, int nativeAbilityId) {
        AddonProbe nested = ADDON_PROBES.get(player.m_20148_());
        // The boost applies only while the probe's own prepared cast is still the pending one and
        // the id matches; any other effect gets 1.0, so the boost cannot spread to it.
        return nested != null
                && nested.prepared.snapshot().nativeAbilityId() == nativeAbilityId
                && PENDING.get(player.m_20148_()) == nested.prepared
                ? nested.prepared.snapshot().appliedBoost() : 1.0D;
    }

    /** Records that the add-on effect owning the pending cast read the chant. */
    public static void onAddonChantRead(ServerPlayer player) {
        UUID id = player.m_20148_();
        AddonProbe nested = ADDON_PROBES.get(id);
        // Ignored once the pending cast is no longer the probe's own.
        if (nested != null && PENDING.get(id) == nested.prepared) nested.readChant = true;
    }

    public static void afterAddonEffect(ServerPlayer player, int nativeAbilityId) {
        UUID id = player.m_20148_();
        AddonProbe nested = ADDON_PROBES.get(id);
        if (nested == null || PENDING.get(id) != nested.prepared
                || nested.prepared.snapshot().nativeAbilityId() != nativeAbilityId) return;
        // Only the outermost call settles. For example: before, before (depth 2), after (depth 1,
        // return), after (depth 0, settle).
        if (--nested.depth > 0) return;
        ADDON_PROBES.remove(id);
        // Activation counts as started only from the change in the tracked values since the probe
        // began. Whether any keys exist is passed on separately, so an empty key list can be told
        // apart from an unchanged value.
        boolean activation = AddonChantCatalog.activationStarted(nested.before,
                nested.activationValues(player));
        boolean confirmed = CursedFateBridge.confirmedAddonCast(player,
                nested.prepared.snapshot(), nested.readChant,
                NATIVE_CHANT_EFFECTS.contains(id), activation,
                !nested.activationKeys.isEmpty());
        finishAddonEffect(player, nested, confirmed);
    }

    /**
     * Settles a probed add-on cast whose effect ran outside the registered
     * effect hooks, for techniques marked as external casts.
     */
    public static void finishExternalAddonEffect(ServerPlayer player, int nativeAbilityId,
                                                 boolean granted) {
        UUID id = player.m_20148_();
        AddonProbe nested = ADDON_PROBES.get(id);
        if (nested == null || PENDING.get(id) != nested.prepared
                || nested.prepared.snapshot().nativeAbilityId() != nativeAbilityId
                || !NativeAddonChants.externalCast(
                nested.prepared.snapshot().nativeTechnique(), nativeAbilityId)) return;
        ADDON_PROBES.remove(id);
        finishAddonEffect(player, nested, granted);
    }

    private static void finishAddonEffect(ServerPlayer player, AddonProbe nested,
                                          boolean confirmed) {
        Prepared prepared = nested.prepared;
        // A cast prepared for another owner, capability, level or technique is dropped.
        if (prepared.owner() != player
                || prepared.capability() != CursedFateBridge.castCapability(player)
                || prepared.level() != player.m_284548_()
                || !prepared.snapshot().nativeTechnique()
                .equals(CursedFateBridge.nativeTechnique(player))) {
            // The two-argument remove drops the entry only if it is still this prepared cast. The
            // chant is then cleared with a notice rather than settled.
            PENDING.remove(player.m_20148_(), prepared);
            NATIVE_CHANT_EFFECTS.remove(player.m_20148_());
            ChantProfiles.clearAndNotify(player);
            return;
        }
        // A non-null confirmation sends settlement down the add-on branch of finishNativeCast.
        finishNativeCast(player, confirmed);
    }

    private static void armNativeCast(ServerPlayer player, LevelAccessor level) {
        // An id of 0 means no verified native id; the release-slot fallback and addonRecent below
        // both need a positive one.
        armNativeCast(player, level, 0);
    }

    private static void armNativeCast(ServerPlayer player, LevelAccessor level,
                                      int verifiedNativeAbilityId) {
        // Counted before the pending check, so nested hooks raise the count even when they arm
        // nothing.
        NATIVE_DISPATCHES.merge(player.m_20148_(), 1, Integer::sum);
        if (PENDING.containsKey(player.m_20148_())) return;
        int slot = ChantProfiles.active(player);
        ChantEngine.Session session = ChantProfiles.session(player);
        // Arming needs a staged chant on an active slot, a ready state, and a move in that slot.
        if (session.stage() == 0 || slot <= 0) return;
        CursedFateBridge.State state = CursedFateBridge.read(player);
        long now = System.currentTimeMillis();
        if (!state.ready() || !CursedFateBridge.hasMove(state, slot)) return;

        // The native slot may differ from the chanted slot; move the chant
        // over when both slots are equivalent or share the spoken prefix.
        int nativeSlot = CursedFateBridge.currentCastSlot(player);
        // When no slot is held, a recent release with the same verified id supplies the slot. For
        // example, id 12 released from slot 3 gives nativeSlot 3.
        if (nativeSlot == 0 && verifiedNativeAbilityId > 0) {
            // No slot is held any more; use the recently released hold for the same native id.
            NativeHeldRelease.Held recent =
                    recentNativeRelease(player, session.stage(), now);
            if (recent != null && recent.nativeId() == verifiedNativeAbilityId) {
                nativeSlot = recent.slot();
            }
        }
        // Slots bound to equivalent native abilities can take the chant at any stage, including 3.
        // This check runs before the shared-prefix move, which is limited to stages 1 and 2.
        if (nativeSlot > 0 && nativeSlot != slot
                && CursedFateBridge.hasMove(state, nativeSlot)
                && NativeSlotAliases.equivalent(
                        CursedFateBridge.boundNativeAbility(player, slot),
                        CursedFateBridge.boundNativeAbility(player, nativeSlot))
                && ENGINE.retargetEquivalentNativeBinding(ChantProfiles.engineProfile(player),
                        session, "slot" + nativeSlot, true, now)) {
            slot = nativeSlot;
            ChantProfiles.setActive(player, slot);
        }
        if (nativeSlot > 0 && nativeSlot != slot && session.stage() < 3
                && CursedFateBridge.hasMove(state, nativeSlot)
                && ENGINE.retargetSharedPrefix(ChantProfiles.engineProfile(player),
                session, "slot" + nativeSlot, now)) {
            slot = nativeSlot;
            ChantProfiles.setActive(player, slot);
        }
        // If the native slot still differs, nothing is armed and the chant stays on its own slot
        // for a later cast.
        if (nativeSlot != slot) return;
        // A session not fit for casting is cleared with a notice rather than left staged.
        if (!session.preparedForCast(now)) {
            ChantProfiles.clearAndNotify(player); return;
        }
        int stages = session.stage();
        // The fourth argument is true here, where accept passes canCast, because ready and hasMove
        // were already checked above.
        ChantEngine.Environment env = new ChantEngine.Environment(false, state.battle(), state.chantUnlocked(),
                true, state.focus(), false, false, false, false);
        List<String> phrases = ChantProfiles.phrases(player, slot);
        Object capability = CursedFateBridge.castCapability(player);
        // Without a capability, no cast is armed.
        if (capability == null) return;
        // A released add-on hold counts only for the exact native id observed while held.
        NativeHeldRelease.Held recentRelease =
                recentNativeRelease(player, stages, now);
        // A release counts only when it came from this slot, for exactly the verified id, the key
        // is now up, and the technique accepts verified releases.
        boolean addonRecent = recentRelease != null
                && recentRelease.slot() == slot
                && recentRelease.nativeId() == verifiedNativeAbilityId
                && !CursedFateBridge.nativeHoldActive(player, slot)
                && NativeAddonChants.verifiedRelease(
                        state.technique(), verifiedNativeAbilityId);
        CursedFateBridge.CastSnapshot snapshot =
                CursedFateBridge.armPreparedCast(player, level, slot, stages, phrases,
                        verifiedNativeAbilityId,
                        addonRecent);
        // A null snapshot means the bridge refused to arm; nothing is recorded and LAST_CAST is
        // left unchanged.
        if (snapshot == null) return;
        // Clears any earlier callback flag so only callbacks fired during this cast count.
        NATIVE_CHANT_EFFECTS.remove(player.m_20148_());
        String lastSpoken = NativeChantVisualPolicy.lastAcceptedPhrase(phrases, stages);
        // The phrases are copied so later profile edits cannot change what is settled or restored
        // for this cast.
        PENDING.put(player.m_20148_(), new Prepared(slot, stages, now, env, snapshot,
                lastSpoken, player, player.m_284548_(), capability, List.copyOf(phrases)));
        LAST_CAST.put(player.m_20148_(), "armed");
    }

    public static void afterNativeCast(ServerPlayer player) {
        // While an add-on probe is open, its own after hook settles the cast instead.
        if (ADDON_PROBES.containsKey(player.m_20148_())) return;
        finishNativeCast(player, null);
    }

    private static void finishNativeCast(ServerPlayer player, Boolean addonConfirmed) {
        UUID id = player.m_20148_();
        // Removed first, so a re-entrant settle finds nothing and returns.
        Prepared prepared = PENDING.remove(id);
        if (prepared == null) return;
        boolean effect = NATIVE_CHANT_EFFECTS.remove(id);
        // Whether the key is still held when the cast ends is passed to the bridge's native
        // settle.
        boolean heldAtEnd = CursedFateBridge.nativeHoldActive(player, prepared.slot());
        CursedFateBridge.CastResult confirmation = addonConfirmed == null
                ? CursedFateBridge.settlePreparedCast(player, prepared.snapshot(),
                effect, heldAtEnd)
                : CursedFateBridge.settleAddonCast(player, prepared.snapshot(),
                addonConfirmed);
        if (effect) {
            CAST_DIAG.info("original native held chant branch fired: slot={}, nativeId={}, stages={}, keyStillHeld={}, confirmed={}",
                    prepared.slot(), prepared.snapshot().nativeAbilityId(),
                    prepared.stages(), heldAtEnd, confirmation.confirmed());
        }
        LAST_CAST.put(id, confirmation.confirmed() ? "settled" : "not_confirmed");
        // When the cast is not confirmed, the session is left as it was, so the chant stays staged
        // for the next cast.
        if (!confirmation.confirmed()) return;
        // Starts the 1500 ms window used by shouldSuppressNativeRandomChantVisual.
        CONFIRMED_VOICE_VISUALS.put(id, new VoiceVisual(
                prepared.snapshot().nativeAbilityId(), System.currentTimeMillis()));

        // The engine sees the time of arming, not the time of settling.
        ChantEngine.Result result = ENGINE.onNativeCast(ChantProfiles.session(player), prepared.env(),
                "slot" + prepared.slot(), prepared.time());
        // The active slot and the filter are reset even when the engine rejects; only a rejection
        // clears the session as well.
        ChantProfiles.setActive(player, 0);
        CursedFateVoicePlugin.syncChantFilter(player, 0);
        OBSERVED_NATIVE_HOLDS.remove(player.m_20148_());
        if (result.status() != ChantEngine.Status.ACCEPTED) ChantProfiles.session(player).clear();

        // Stage 0 resets the client's charge display for the slot that was cast.
        ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ChantNetwork.ChargeStage(prepared.slot(), 0));
        // Nearby players within 64 blocks in the same dimension see the last spoken phrase, but
        // only for an accepted cast with a non-blank phrase.
        if (result.status() == ChantEngine.Status.ACCEPTED
                && !prepared.lastSpokenPhrase().isBlank()) {
            // Show the last spoken phrase to nearby players.
            ChantNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() ->
                    new PacketDistributor.TargetPoint(player.m_20185_(), player.m_20186_(),
                            player.m_20189_(), 64, player.m_9236_().m_46472_())),
                    new ChantNetwork.RemoteChantLabel(player.m_19879_(),
                            prepared.lastSpokenPhrase(),
                            CursedFateBridge.energyColor(player)));
        }
        // A full three-stage chant adds a flash for nearby players, a sound and a particle at head
        // height.
        if (prepared.stages() == 3) {
            ChantNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() ->
                    new PacketDistributor.TargetPoint(player.m_20185_(), player.m_20186_(),
                            player.m_20189_(), 64, player.m_9236_().m_46472_())),
                    new ChantNetwork.ImpactFlash(10));
            player.m_284548_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_144050_, SoundSource.PLAYERS, 1.6F, 0.75F);
            player.m_284548_().m_8767_(ParticleTypes.f_123747_,
                    player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_(),
                    1, 0, 0, 0, 0);
        }
    }

    private static ChantEngine.Result accept(ServerPlayer p, String phrase, boolean voice) {
        // -1L means no utterance id.
        return accept(p, phrase, voice, -1L);
    }
    private static ChantEngine.Result accept(ServerPlayer p, String phrase, boolean voice, long utterance) {
        // A null callback means no per-stage phrases are reported.
        return accept(p, phrase, voice, utterance, null);
    }

    private static ChantEngine.Result accept(ServerPlayer p, String phrase, boolean voice,
            long utterance, BiConsumer<Integer, List<String>> accepted) {
        CursedFateBridge.State state = CursedFateBridge.read(p);
        ChantEngine.Session session = ChantProfiles.session(p);
        // A blacklisted phrase returns EMPTY at once, before routing, leaving the session and
        // active slot untouched.
        if (VoiceRules.banned(ChantDamageConfig.chantBlacklist(), phrase)) {
            return new ChantEngine.Result(ChantEngine.Status.EMPTY, "", session.stage(), state.focus());
        }
        ChantEngine.Profile profile = ChantProfiles.engineProfile(p, state);

        // Route the phrase to one slot among the equipped moves, collapsing
        // slots bound to equivalent native abilities.
        LinkedHashMap<Integer, List<String>> configured = new LinkedHashMap<>();
        LinkedHashMap<Integer, Integer> nativeIds = new LinkedHashMap<>();
        // Both maps follow the order of state.equipped(), which the alias and routing steps
        // receive unchanged.
        for (CursedFateBridge.Move m : state.equipped()) {
            configured.put(m.slot(), profile.phrases("slot" + m.slot()));
            nativeIds.put(m.slot(), m.nativeId());
        }
        int active = ChantProfiles.active(p);
        int heldSlot = CursedFateBridge.currentCastSlot(p);
        Map<Integer, List<String>> equivalentRepresentatives = NativeSlotAliases
                .representatives(configured, nativeIds, active,
                        ChantProfiles.selected(p), heldSlot);
        int resolved = ChantRouting.resolve(equivalentRepresentatives,
                active, session.stage(), ChantProfiles.selected(p),
                heldSlot, phrase, ChantDamageConfig.allowSharedThirdChant());
        // A phrase no slot claims returns EMPTY without changing the session.
        if (resolved <= 0) {
            return new ChantEngine.Result(ChantEngine.Status.EMPTY, "", session.stage(), state.focus());
        }

        // Gate by the specific move equipped in the resolved slot.
        CursedFateBridge.Move action = null;
        // If no equipped move sits in the resolved slot, action stays null and the input gate
        // below is skipped.
        for (CursedFateBridge.Move move : state.equipped()) {
            if (move.slot() == resolved) { action = move; break; }
        }
        if (action != null && !NativeCastInputPolicy.mayChantNow(
                state.technique(), action.nativeId(),
                CursedFateBridge.maximumOutputActive(p),
                CursedFateBridge.nativeHoldActive(p, resolved))) {
            return new ChantEngine.Result(ChantEngine.Status.EMPTY, "",
                    session.stage(), state.focus());
        }
        long now = System.currentTimeMillis();
        // When switching slots, a shared spoken prefix lets the chant move with its stage.
        // Otherwise the old chant is cleared, with a notice only if it had a stage to lose.
        if (active != resolved) {
            boolean migrated = active > 0 && ENGINE.retargetSharedPrefix(profile,
                    session, "slot" + resolved, now);
            if (!migrated) {
                if (session.stage() > 0) ChantProfiles.clearAndNotify(p);
                else ChantProfiles.clear(p);
            }
            ChantProfiles.setActive(p, resolved);
        }
        boolean canCast = state.ready() && CursedFateBridge.hasMove(state, resolved);
        ChantEngine.Environment env = new ChantEngine.Environment(voice, state.battle(), state.chantUnlocked(),
                canCast, state.focus(), false, false, false, false);
        // The stage already reached on this slot, or 0 if the session expired or belongs to
        // another ability, is used to tell which phrases are new.
        int before = session.expiredAfterIdle(now)
                || !session.ability().equals("slot" + resolved) ? 0 : session.stage();
        ChantEngine.Result result = voice
                ? ENGINE.onVoice(profile, session, env, "slot" + resolved, phrase, now, utterance,
                CursedFateBridge.maxChantStage(p))
                : ENGINE.onChat(profile, session, env, "slot" + resolved, phrase, now,
                CursedFateBridge.maxChantStage(p));

        if (result.status() == ChantEngine.Status.ACCEPTED) {
            if (accepted != null) {
                // For example, before 1 and stacks 3 gives first 1, so the callback receives (2,
                // phrases 1 and 2). If stacks is not above before, as when before 2 and stacks 1,
                // first is 0 and it receives (1, phrase 0).
                int first = result.stacks() <= before ? 0 : before;
                accepted.accept(first + 1, List.copyOf(profile.phrases("slot" + resolved)
                        .subList(first, result.stacks())));
            }
            ChantProfiles.setActive(p, resolved);
            // Keep the voice chant filter in step with the server-side stage.
            if (voice) CursedFateVoicePlugin.syncChantFilter(p, result.stacks());
            ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                    new ChantNetwork.ChargeStage(resolved, result.stacks()));
            // The client gets every phrase up to the new stage, not only the new ones.
            ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                    new ChantNetwork.ChantAccepted(
                            profile.phrases("slot" + resolved).subList(0, result.stacks()),
                            result.stacks(), CursedFateBridge.energyColor(p)));
            // Nearby players see the chanting head bob.
            ChantNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() ->
                    new PacketDistributor.TargetPoint(p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            64, p.m_9236_().m_46472_())),
                    new ChantNetwork.RemoteHeadBob(p.m_19879_()));
            // Pitch rises 0.15 per stage and particle count by 6: stage 1 gives pitch 0.8 and 18
            // particles, stage 3 gives pitch 1.1 and 30 particles.
            p.m_284548_().m_5594_(null, p.m_20183_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.9F,
                    0.65F + result.stacks() * 0.15F);
            p.m_284548_().m_8767_(ParticleTypes.f_123809_,
                    p.m_20185_(), p.m_20186_() + 1.5, p.m_20189_(), 12 + result.stacks() * 6,
                    0.4, 0.5, 0.4, 0.05);
            // Reaching stage 3 adds one more sound on top.
            if (result.stacks() == 3) {
                p.m_284548_().m_5594_(null, p.m_20183_(),
                        SoundEvents.f_11739_, SoundSource.PLAYERS, 0.4F, 1.2F);
            }
        }
        return result;
    }
}
