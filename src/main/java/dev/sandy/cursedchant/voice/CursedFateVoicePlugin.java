/*
 * Turns each eligible player's voice chat microphone packets into game actions with Vosk speech
 * recognition, as chant phrases in battle mode or as spoken commands for players under cursed
 * speech. Microphone events are checked against a per-player VoiceSession, copied, and queued onto
 * one of two single-thread workers picked from the player's UUID, so one player's packets are
 * handled in order. On the worker a lazily built Stream decodes Opus, feeds a free dictation
 * recognizer and a grammar-limited recognizer, and resolves the result into phrases or commands.
 * Every game-facing effect is posted to the server thread, where current() checks again that the
 * session and stream are still live. Static UUID-keyed maps hold sessions, streams, grammars and
 * counters, and the ready flag and generation counter stop work left over from an earlier server
 * start; host-only echo preview and microphone recording ride on the same streams.
 */
package dev.sandy.cursedchant.voice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import dev.sandy.cursedchant.ChantDamageConfig;
import dev.sandy.cursedchant.ChantNetwork;
import dev.sandy.cursedchant.ChantProfiles;
import dev.sandy.cursedchant.ChantServerEvents;
import dev.sandy.cursedchant.CursedFateBridge;
import dev.sandy.cursedchant.compat.CursedSpeechCompat;
import dev.sandy.cursedchant.core.AccidentalSpeech;
import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.CursedSpeechCommands;
import dev.sandy.cursedchant.core.CursedSpeechMentions;
import dev.sandy.cursedchant.core.CursedSpeechRetry;
import dev.sandy.cursedchant.core.NamePronunciations;
import dev.sandy.cursedchant.core.SpeechAlternativePolicy;
import dev.sandy.cursedchant.core.SpeechCommandGuard;
import dev.sandy.cursedchant.core.SpeechListenerEligibility;
import dev.sandy.cursedchant.core.SpeechPronunciation;
import dev.sandy.cursedchant.core.SpeechResistance;
import dev.sandy.cursedchant.core.SpeechTargeting;
import dev.sandy.cursedchant.core.VoiceChantAliases;
import dev.sandy.cursedchant.core.VoiceRules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * The voice chat library finds this class through the annotation and calls getPluginId, initialize
 * and registerEvents. Nearly all state is static, so server start and stop events reset it rather
 * than a new instance.
 */
@ForgeVoicechatPlugin
public final class CursedFateVoicePlugin implements VoicechatPlugin {

    /**
     * Used as the plugin id and also as the folder under the config directory that holds models,
     * marker files and diagnostic captures.
     */
    private static final String ID = "cursedfatevc";
    /**
     * 48,000 samples per second times 8 gives 384,000 samples, eight seconds at the 48 kHz rate
     * every Recognizer here is built with. A cursed-speech window that grows past this is closed
     * as a continuation window instead of waiting for silence.
     */
    private static final long MAX_SPEECH_WINDOW_SAMPLES = 48_000L * 8L;
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Wall-clock time of the last logged warning, shared by every message, so one noisy failure
     * also silences the others for the same 30 seconds.
     */
    private static final AtomicLong LAST_WARNING = new AtomicLong();

    /**
     * Logs at most one warning every 30 seconds across all callers, and only the exception's
     * simple class name, not its stack. The compareAndSet lets just one of several racing threads
     * win a slot: warnings at 0 s and 31 s are logged, one at 10 s is dropped.
     */
    private static void warn(String message, Throwable error) {
        long now = System.currentTimeMillis();
        long last = LAST_WARNING.get();
        if (now - last >= 30_000L && LAST_WARNING.compareAndSet(last, now)) {
            LOGGER.warn("{} ({})", message, error.getClass().getSimpleName());
        }
    }

    /**
     * Two recognition workers. A player always maps to the same index, so their packets and idle
     * flushes run in arrival order on one thread.
     */
    private static final ExecutorService[] PROCESSORS = { worker(0), worker(1) };

    /**
     * One thread with a 192-slot bounded queue. AbortPolicy makes execute throw
     * RejectedExecutionException once the queue is full; callers count that as a dropped packet
     * instead of blocking the voice chat thread. The threads are daemons so they do not hold the
     * JVM open.
     */
    private static ExecutorService worker(int index) {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(192), runnable -> {
                    Thread thread = new Thread(runnable, "CursedFateVC-Recognition-" + index);
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * At most one recognition Stream per player, created on a worker by getOrCreateStream and
     * removed and closed by invalidate or shutdown.
     */
    private static final Map<UUID, Stream> STREAMS = new ConcurrentHashMap<>();
    /**
     * Marks one eligibility period. Code compares sessions with == rather than equals, so a
     * freshly created session makes older queued work stale even when the player and flag are
     * unchanged.
     */
    private record VoiceSession(ServerPlayer player, long startedAt, boolean cursedSpeech) {}

    /**
     * Players currently allowed to feed recognition, with the session their queued packets and
     * streams must match.
     */
    private static final Map<UUID, VoiceSession> ELIGIBLE = new ConcurrentHashMap<>();
    /**
     * Global source of unique utterance ids, shared by every stream.
     */
    private static final AtomicLong UTTERANCES = new AtomicLong();
    /**
     * Only one recording exists at a time; lan chooses which host check keeps it alive in
     * updateEligibility.
     */
    private record Recording(ServerPlayer owner, VoiceDebugCapture capture, boolean lan) {}
    /**
     * Written under the class lock by the recording methods, but read without a lock from worker
     * threads through debugCapture.
     */
    private static volatile Recording recording;
    /**
     * Player whose streams get a private echo preview; echoPreview is the matching preview object.
     */
    private static volatile ServerPlayer echoOwner;
    /**
     * Set when the voice chat server starts and cleared to null in shutdown; many methods treat
     * null as voice unavailable.
     */
    private static volatile VoicechatServerApi serverApi;
    private static volatile VoicechatClientApi clientApi;

    /**
     * Null until the client initialization event has fired.
     */
    public static VoicechatClientApi clientApi() { return clientApi; }
    private static volatile VoiceEchoPreview echoPreview;
    
    // Automatic host diagnostics are switched on by marker files in the config folder at server start.
    private static boolean automaticTest;
    /**
     * The automatic flags come from marker files read at server start. autoEcho and autoRecord
     * start true and are switched off by manual commands, failures and the segment limit.
     */
    private static boolean automaticLan;
    private static boolean autoEcho = true;
    private static boolean autoRecord = true;
    /**
     * System.nanoTime deadline that limits automatic checks to one per second.
     */
    private static long nextTestCheck;
    /**
     * Automatic recording segments started since server start; capped at 30 below.
     */
    private static int automaticSegments;

    /**
     * Runs from updateEligibility while the player is eligible. A LAN host needs the LAN marker
     * and integratedOwner; otherwise the private-test marker and privateWorldOwner. After the
     * one-second throttle and a live, enabled voice connection check, it opens the echo preview if
     * needed and, when no recording is running, starts the next recording segment. Because
     * updateEligibility saves expired recordings, each new call here starts the following segment.
     */
    private static void automaticDiagnostics(ServerPlayer player) {
        boolean lan = player.m_20194_() != null && player.m_20194_().m_6992_();
        if (lan ? !automaticLan || !integratedOwner(player) : !automaticTest || !privateWorldOwner(player)) return;
        long now = System.nanoTime();
        // Compares by subtraction so the check stays correct if System.nanoTime wraps.
        if (now - nextTestCheck < 0L) return;
        nextTestCheck = now + 1_000_000_000L;
        VoicechatConnection connection = serverApi == null ? null : serverApi.getConnectionOf(player.m_20148_());
        if (connection == null || !connection.isConnected() || connection.isDisabled()) return;
        // Automatic echo is for non-LAN private worlds only, is skipped when this player already
        // owns the preview, and never starts for a cursed-speech player.
        if (!lan && autoEcho && echoOwner != player && !CursedSpeechCompat.enabled(player)) {
            String result = echoPreview(player, true);
            player.m_213846_(Component.m_237113_(result));
        }
        if (!autoRecord || recording != null) return;
        // After 30 segments automatic recording is turned off until a manual start turns it on
        // again.
        if (automaticSegments >= 30) {
            autoRecord = false;
            player.m_213846_(Component.m_237113_("Automatic test recording limit reached. Use /cfvc record start to resume manually."));
            return;
        }
        try {
            // Refuses to start a segment when the config folder's file store has under 1 GiB
            // (1,073,741,824 bytes) usable.
            if (Files.getFileStore(FMLPaths.CONFIGDIR.get()).getUsableSpace() < 1024 * 1024 * 1024L) {
                autoRecord = false;
                player.m_213846_(Component.m_237113_("Automatic recording stopped: less than 1 GiB of free disk space."));
                return;
            }
        } catch (IOException ex) {
            // A failed space check disables automatic recording for the rest of this server run
            // instead of retrying each second.
            autoRecord = false;
            warn("Could not check diagnostic disk space", ex);
            return;
        }
        // The capture is stamped with the same nanoTime used for the throttle; the welcome message
        // is sent only with the first segment.
        recording = new Recording(player, new VoiceDebugCapture(now), lan);
        automaticSegments++;
        if (automaticSegments == 1) player.m_213846_(Component.m_237113_("Host test recording ON. Saves in two-minute segments. /cfvc record stop disables automatic recording."));
    }

    /**
     * Returns the status text shown to the player. Turning the preview off also clears autoEcho so
     * automatic diagnostics will not reopen it. Turning it on closes any previous preview first,
     * since only one exists at a time, then opens a new one on the player's voice connection.
     */
    public static String echoPreview(ServerPlayer player, boolean enable) {
        if (!privateWorldOwner(player)) return "Voice filter preview is only available in a private singleplayer world.";
        if (!enable) { autoEcho = false; stopEchoPreview(); invalidate(player.m_20148_()); return "Voice filter preview off."; }
        // Same gate as the rest of chant recognition: model ready, microphone recognition on,
        // m_6084_ true and battle mode.
        if (!modelReady() || !ChantProfiles.micEnabled(player) || !player.m_6084_() || !CursedFateBridge.isBattleMode(player)) return "Enter battle mode and enable microphone recognition first.";
        VoicechatServerApi voice = serverApi;
        if (voice == null) return "Voice chat server is unavailable.";
        VoicechatConnection connection = voice.getConnectionOf(player.m_20148_());
        if (connection == null || !connection.isConnected() || connection.isDisabled()) return "Connect to Simple Voice Chat first.";
        autoEcho = true;
        stopEchoPreview();
        try {
            echoPreview = new VoiceEchoPreview(voice, player, connection);
            // invalidate drops the player's session and stream, so the next eligibility pass
            // builds a new Stream whose constructor reads echoOwner and attaches this preview.
            echoOwner = player; invalidate(player.m_20148_());
            return "Chant-only voice filter preview on. Accepted chant word spans are monitored privately. Use headphones.";
        } catch (RuntimeException | LinkageError ex) {
            // A half-built preview is torn down and the failure is only logged at the rate-limited
            // level.
            stopEchoPreview(); autoEcho = false; warn("Could not open voice filter preview", ex);
            return "Could not open voice filter preview. Check latest.log.";
        }
    }

    /**
     * Clears both fields before closing, so workers reading echoOwner or echoPreview stop routing
     * audio to the preview being closed.
     */
    private static void stopEchoPreview() {
        echoOwner = null; VoiceEchoPreview preview = echoPreview; echoPreview = null;
        if (preview != null) preview.close();
    }

    /**
     * The integrated host of a world that is not open over LAN.
     */
    private static boolean privateWorldOwner(ServerPlayer player) {
        return integratedOwner(player) && !player.m_20194_().m_6992_();
    }

    /**
     * True only when the player's server exists, m_6982_ is false, m_7779_ accepts the player's
     * profile, and the player's UUID equals the id of the profile from m_236731_.
     */
    private static boolean integratedOwner(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        return server != null && !server.m_6982_() && server.m_7779_(player.m_36316_()) && server.m_236731_() != null && player.m_20148_().equals(server.m_236731_().getId());
    }

    /**
     * Synchronized with stop, discard and save, so at most one Recording is created and a stop
     * cannot race a start.
     */
    public static synchronized String startRecording(ServerPlayer player) {
        if (!integratedOwner(player)) return "Only the local integrated-server host can record their own microphone.";
        if (recording != null) return "Already recording. Use /cfvc record stop.";
        // Also requires a built grammar, since without one the player never gets a session and no
        // audio would reach the capture.
        if (!modelReady() || !GRAMMARS.containsKey(player.m_20148_()) || !player.m_6084_() || !ChantProfiles.micEnabled(player) || !CursedFateBridge.isBattleMode(player))
            return "Enter battle mode and enable microphone recognition first.";
        
        boolean lan = player.m_20194_().m_6992_();
        // autoRecord is forced false so the updateEligibility call here cannot start an automatic
        // segment. It is then set so recordings keep restarting unless this is LAN without the LAN
        // marker. invalidate plus updateEligibility gives the capture a fresh session and stream.
        autoRecord = false; invalidate(player.m_20148_()); updateEligibility(player); autoRecord = !lan || automaticLan;
        
        Recording current = new Recording(player, new VoiceDebugCapture(System.nanoTime()), lan);
        recording = current;
        // Tells the client the indicator should show 120 seconds left.
        sendRecordingState(player, 120);
        return "Recording your microphone only for up to 120 seconds locally. /cfvc record stop saves it; /cfvc record discard deletes it." + (lan && !automaticLan ? " LAN recording is manual and will not restart." : " Avoid recording other people.");
    }

    /**
     * Stopping also turns off automatic restarts. Only the owning player instance can stop, and
     * saveRecording produces the reply.
     */
    public static synchronized String stopRecording(ServerPlayer player) { if (!integratedOwner(player)) return "Local integrated-server host only."; autoRecord = false; Recording current = recording; return current != null && current.owner() == player ? saveRecording(current) : "No recording running for you."; }
    /**
     * Discard clears the field before discarding the capture, so workers stop appending; the zero
     * sent to the client clears the indicator.
     */
    public static synchronized String discardRecording(ServerPlayer player) { if (!integratedOwner(player)) return "Local integrated-server host only."; autoRecord = false; Recording current = recording; if (current == null || current.owner() != player) return "No recording running for you."; recording = null; current.capture().discard(); sendRecordingState(player, 0); return "Recording discarded. No files saved."; }
    /**
     * An expired capture counts as not recording even before updateEligibility has saved it.
     */
    public static boolean recording(ServerPlayer player) { Recording current = recording; return current != null && current.owner() == player && !current.capture().expired(System.nanoTime()); }

    /**
     * The identity check makes a second stop of the same recording harmless. recording is cleared
     * before saving so no more audio lands in the capture, and a save failure also turns off
     * automatic recording.
     */
    private static synchronized String saveRecording(Recording current) {
        if (recording != current) return "Recording already stopped."; recording = null; sendRecordingState(current.owner(), 0);
        try { Path output = current.capture().save(FMLPaths.CONFIGDIR.get().resolve(ID).resolve("voice-debug")); LOGGER.info("Voice diagnostic saved to {}", output); return "Recording stopped. Files saved in " + output; }
        catch (IOException ex) { autoRecord = false; LOGGER.warn("Could not save voice diagnostic", ex); return "Recording stopped, but saving failed: " + ex.getMessage() + ". Check the capture folder and latest.log."; }
    }

    /**
     * Sends only while the player is still the instance the player list returns for its UUID; a
     * value of 0 clears the client indicator.
     */
    private static void sendRecordingState(ServerPlayer player, int remainingSeconds) {
        MinecraftServer server = player.m_20194_();
        if (serverApi == null || server == null || server.m_6846_().m_11259_(player.m_20148_()) != player) return;
        // Network failures only produce a rate-limited warning, so a missing indicator never
        // breaks recording.
        try { ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ChantNetwork.RecordingState(remainingSeconds)); }
        catch (RuntimeException | LinkageError ex) { warn("Recording indicator unavailable", ex); }
    }

    /**
     * Returns a capture only for the recording owner's own stream while that stream is current, so
     * audio from a stale or replaced stream is never saved.
     */
    private static VoiceDebugCapture debugCapture(Stream stream) {
        Recording current = recording;
        return current != null && current.owner() == stream.session.player()
                && current(current.owner().m_20148_(), stream) ? current.capture() : null;
    }

    /**
     * No-op unless debugCapture returns a capture, so debug labels cost nothing when not
     * recording.
     */
    private static void debugResult(Stream stream, String stage, String detail) {
        VoiceDebugCapture capture = debugCapture(stream); if (capture != null) capture.result(stage, detail);
    }

    /**
     * Recomputes whether the player may feed recognition and keeps the echo preview, recording and
     * session in line with it. Eligible means model ready, grammar built, microphone on, m_6084_
     * true, and either cursed-speech control or battle mode. A VoiceSession is rebuilt only when
     * eligibility, the player instance or the speech flag changes.
     */
    public static void updateEligibility(ServerPlayer player) {
        UUID id = player.m_20148_();
        boolean controlled = CursedSpeechCompat.enabled(player);
        // A player reported as controlled but no longer enabled still gets a speech session,
        // flagged cursedSpeech like an enabled one.
        boolean releaseControl = !controlled && CursedSpeechCompat.controlled(player);
        boolean eligible = ready && GRAMMARS.containsKey(id) && ChantProfiles.micEnabled(player)
                && player.m_6084_() && (controlled || releaseControl || CursedFateBridge.isBattleMode(player));
        // The preview stops when its owner loses eligibility, enters speech mode, is a different
        // player instance, or stops being a private-world owner.
        if (echoOwner != null && echoOwner.m_20148_().equals(id) && (!eligible || controlled || echoOwner != player || !privateWorldOwner(player))) stopEchoPreview();
        Recording current = recording;
        // An owner's recording is saved when they lose eligibility, are replaced by a new
        // instance, fail the LAN or private host check stored in the recording, or the capture
        // expires. The status goes only to the same instance.
        if (current != null && current.owner().m_20148_().equals(id) && (!eligible || current.owner() != player
                || (current.lan() ? !integratedOwner(player) : !privateWorldOwner(player)) || current.capture().expired(System.nanoTime()))) { String status = saveRecording(current); if (current.owner() == player) player.m_213846_(Component.m_237113_(status)); }
        current = recording;
        // Refreshes the client indicator only when f_19797_ is a multiple of 20 rather than on
        // every call.
        if (player.f_19797_ % 20 == 0 && current != null && current.owner() == player) sendRecordingState(player, current.capture().remainingSeconds(System.nanoTime()));
        VoiceSession previous = ELIGIBLE.get(id);
        // Fast path: the stored session already matches this player and mode, so nothing is
        // rebuilt and only the diagnostics run.
        if (eligible && previous != null && previous.player() == player && previous.cursedSpeech() == (controlled || releaseControl)) {
            automaticDiagnostics(player);
            return;
        }
        // Not eligible and no session to remove.
        if (!eligible && previous == null) return;
        // Under the class lock, the same lock getOrCreateStream uses, the old session and stream
        // are removed before a new session with a fresh startedAt is stored. ready is checked
        // again because shutdown may have run meanwhile.
        synchronized (CursedFateVoicePlugin.class) {
            invalidate(id);
            if (eligible && ready) ELIGIBLE.put(id, new VoiceSession(player, System.nanoTime(), controlled || releaseControl));
        }
        if (eligible) automaticDiagnostics(player);
    }

    /**
     * Removes the session first so an in-flight worker fails current() before its stream is
     * closed.
     */
    private static void invalidate(UUID id) {
        ELIGIBLE.remove(id);
        closeStream(STREAMS.remove(id));
    }

    /**
     * Locking the stream waits for any worker that is in the middle of a packet, so native
     * recognizers are never closed while in use. Close failures are logged, not thrown.
     */
    private static void closeStream(Stream stream) {
        if (stream == null) return;
        synchronized (stream) {
            try {
                stream.close();
            } catch (RuntimeException | LinkageError ex) {
                warn("Could not close voice stream", ex);
            }
        }
    }

    /**
     * The shared liveness test: recognition ready, stream not failed, and both maps still hold
     * this exact session and stream. Every deferred server task checks it again before it acts.
     */
    private static boolean current(UUID id, Stream stream) {
        return ready && !stream.failed && ELIGIBLE.get(id) == stream.session && STREAMS.get(id) == stream;
    }

    /**
     * Value record; equals compares the grammar JSON and lists, which is how refreshGrammar and
     * process detect a real change.
     */
    private record GrammarState(String json, VoiceChantAliases.Grammar aliases, List<String> techniqueNames,
            List<String> addresses, NamePronunciations.Index names) {}
    /**
     * Grammar that accepts only the unknown token, used when no grammar was built for a player.
     */
    private static final GrammarState EMPTY_GRAMMAR = new GrammarState(
            "[\"[unk]\"]", VoiceChantAliases.build(List.of()), List.of(), List.of(), NamePronunciations.EMPTY);
    /**
     * Built by refreshGrammar; a player without an entry is never eligible.
     */
    private static final Map<UUID, GrammarState> GRAMMARS = new ConcurrentHashMap<>();
    /**
     * Diagnostic counters per player, removed in drop and cleared in shutdown.
     */
    private static final Map<UUID, AtomicLong> PACKETS = new ConcurrentHashMap<>();
    private static final Map<UUID, VoiceIngressStats> INGRESS = new ConcurrentHashMap<>();
    /**
     * Returns VoiceIngressStats.EMPTY for a player who never sent a packet.
     */
    public static VoiceIngressStats.Snapshot ingressStats(ServerPlayer player) {
        VoiceIngressStats stats = INGRESS.get(player.m_20148_()); return stats == null ? VoiceIngressStats.EMPTY : stats.snapshot();
    }
    public static boolean voicechatConnected(ServerPlayer player) {
        VoicechatServerApi api = serverApi; VoicechatConnection connection = api == null ? null : api.getConnectionOf(player.m_20148_());
        return connection != null && connection.isConnected();
    }
    /**
     * Checks the session's player instance so a stale instance after a respawn or rejoin is not
     * reported as eligible.
     */
    public static boolean voiceEligible(ServerPlayer player) { VoiceSession session = ELIGIBLE.get(player.m_20148_()); return session != null && session.player() == player; }
    private static final Map<UUID, AtomicLong> QUEUE_DROPS = new ConcurrentHashMap<>();
    private static final Map<UUID, AtomicLong> DECODED = new ConcurrentHashMap<>();
    private static final Map<UUID, AtomicLong> PREVIEWS = new ConcurrentHashMap<>();
    /**
     * Creates a counter on first use; the getters below read without creating and report 0 when
     * absent.
     */
    private static AtomicLong counter(Map<UUID, AtomicLong> values, UUID id) { return values.computeIfAbsent(id, ignored -> new AtomicLong()); }
    public static long packetCount(ServerPlayer player) { AtomicLong value = PACKETS.get(player.m_20148_()); return value == null ? 0L : value.get(); }
    public static long queueDropCount(ServerPlayer player) { AtomicLong value = QUEUE_DROPS.get(player.m_20148_()); return value == null ? 0L : value.get(); }
    public static long decodedCount(ServerPlayer player) { AtomicLong value = DECODED.get(player.m_20148_()); return value == null ? 0L : value.get(); }
    public static long previewCount(ServerPlayer player) { AtomicLong value = PREVIEWS.get(player.m_20148_()); return value == null ? 0L : value.get(); }
    /**
     * One model shared by every recognizer; replaced only by prepareModel and closed in shutdown.
     */
    private static volatile Model model;

    /**
     * Builds the JSON word list for the grammar recognizer. Cursed-speech players get command,
     * custom, accidental and technique phrases, filler, mob words, target words, names of other
     * players in the same level, and names of up to 64 nearby living non-player entities. Other
     * players get their chant aliases and guard commands. It ends with the unknown token so speech
     * outside the list maps to it.
     */
    public static void refreshGrammar(ServerPlayer player) {
        JsonArray grammar = new JsonArray();
        List<String> techniqueNames = List.of();
        LinkedHashSet<String> addresses = new LinkedHashSet<>();
        ArrayList<String> playerNames = new ArrayList<>();
        NamePronunciations.Index names = NamePronunciations.EMPTY;
        // Aliases are built in both modes, but only chant mode adds them to the grammar; speech
        // streams still carry them for echo handling.
        VoiceChantAliases.Grammar aliases = VoiceChantAliases.build(ChantProfiles.voicePhrases(player));
        if (CursedSpeechCompat.enabled(player)) {
            for (String phrase : CursedSpeechCommands.grammarPhrases()) grammar.add(phrase);
            for (String phrase : VoiceRules.commands(ChantDamageConfig.customVoiceCommands()).keySet()) grammar.add(phrase);
            for (String phrase : AccidentalSpeech.grammarPhrases()) grammar.add(phrase);
            techniqueNames = CursedFateBridge.speechTechniqueNames(player);
            for (String phrase : CursedSpeechCommands.techniquePhrases(techniqueNames)) grammar.add(phrase);
            for (String phrase : SpeechPronunciation.grammarPhrases(techniqueNames)) grammar.add(phrase);
            // Ordinary English filler tolerated inside spoken commands.
            for (String filler : List.of("your", "damn", "fucking", "fuck", "the fuck", "the hell",
                    "goddamn", "god damn", "bloody", "fricking", "hecking", "dumb ass", "idiot", "bro",
                    "gang", "yo", "stop moving you dumb ass", "stop moving dumb ass",
                    "activate your", "use your", "cast your", "activate your damn domain expansion",
                    "activate your domain expansion")) grammar.add(filler);
            // Each mob word is added bare and in three attack forms, for example "attack zombie",
            // "attack the zombie" and "attack a zombie".
            for (String mob : SpeechPronunciation.MOB_WORDS) {
                grammar.add(mob); grammar.add("attack " + mob); grammar.add("attack the " + mob); grammar.add("attack a " + mob);
            }
            for (String owner : List.of("you", "him", "her", "them", "everyone", "all of you", "that guy",
                    "that mob", "please", "can you", "could you", "should", "right now", "zombie", "skeleton",
                    "creeper", "spider", "villager", "player", "cursed spirit")) grammar.add(owner);
            // For each other player in the same level, the normalized name, configured aliases and
            // spoken name parts are collected; the raw name also goes to playerNames. Entries that
            // are blank or longer than 32 characters are dropped, the rest deduplicated and
            // sorted, and at most 64 kept.
            if (player.m_20194_() != null) {
                player.m_20194_().m_6846_().m_11314_().stream()
                        .filter(other -> other != player && other.m_9236_() == player.m_9236_())
                        .flatMap(other -> {
                            String name = other.m_36316_().getName();
                            playerNames.add(name);
                            return java.util.stream.Stream.concat(java.util.stream.Stream.of(ChantEngine.normalize(name)),
                                    java.util.stream.Stream.concat(CursedSpeechCommands.playerAliases(
                                            ChantDamageConfig.speechNameAliases(), name).stream(),
                                            SpeechTargeting.spokenNameParts(name).stream()));
                        })
                        .filter(name -> !name.isBlank() && name.length() <= 32).distinct().sorted().limit(64)
                        .forEach(addresses::add);
            }
            // A sorted set, so entity words reach the grammar in a stable order whatever order the
            // entities were found in.
            TreeSet<String> appearances = new TreeSet<>();
            // Queries living entities other than the player and other players, sorts them by
            // m_20280_ from the player and keeps the nearest 64.
            player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(48.0),
                    entity -> entity != player && entity.m_6084_() && !(entity instanceof Player)).stream()
                    .sorted(Comparator.comparingDouble(player::m_20280_)).limit(64)
                    .forEach(entity -> {
                        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                        if (key != null) {
                            // Registry path with underscores as spaces, normalized, for example
                            // "cave_spider" becomes "cave spider", plus its plural from
                            // SpeechTargeting.
                            String type = ChantEngine.normalize(key.m_135815_().replace('_', ' '));
                            appearances.add(type); appearances.add(SpeechTargeting.plural(type));
                        }
                        // Custom names are added as they stand and with camel case split.
                        if (entity.m_8077_()) {
                            String name = entity.m_7755_().getString();
                            appearances.add(ChantEngine.normalize(name));
                            // Inserts a space before an upper-case letter that follows a
                            // lower-case letter or digit, so "BigBob" also yields "Big Bob".
                            String spaced = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
                            appearances.add(ChantEngine.normalize(spaced));
                        }
                    });
            // The linked set keeps player names ahead of entity words and drops duplicates.
            addresses.addAll(appearances);
            // Up to 128 addresses of 48 characters or fewer go into the grammar; the same filter
            // is applied again for the stored GrammarState.
            List<String> grammarAddresses = addresses.stream()
                    .filter(name -> !name.isBlank() && name.length() <= 48).limit(128).toList();
            grammarAddresses.forEach(grammar::add);
            // Pronunciation forms come from raw player names plus the final address list and are
            // added to the grammar as well.
            names = NamePronunciations.build(playerNames, grammarAddresses);
            names.forms().forEach(grammar::add);
        } else {
            for (String phrase : aliases.accepted()) grammar.add(phrase);
            // In chant mode addresses stays empty, so the stored addresses list is empty too.
            for (String command : SpeechCommandGuard.grammarCommands(CursedFateBridge.masteredShadowStyle(player))) {
                grammar.add(command);
            }
        }
        grammar.add("[unk]");
        UUID id = player.m_20148_();
        GrammarState next = new GrammarState(grammar.toString(), aliases, techniqueNames,
                addresses.stream().filter(name -> !name.isBlank() && name.length() <= 48).limit(128).toList(),
                names);
        // Stored before the comparison so a stream created next always sees the newest grammar.
        GrammarState previous = GRAMMARS.put(id, next);
        // Nothing is rebuilt for a first grammar, an unchanged grammar, a player without a
        // session, or a speech session; process swaps a speech stream's grammar itself between
        // utterances.
        if (previous == null || previous.equals(next) || !ELIGIBLE.containsKey(id)
                || ELIGIBLE.get(id).cursedSpeech()) {
            return;
        }
        // A chant session whose grammar changed is dropped and rebuilt, which closes the old
        // stream.
        synchronized (CursedFateVoicePlugin.class) { invalidate(id); }
        updateEligibility(player);
    }
    /**
     * Set by prepareModel after a model loads and cleared by shutdown; many paths read it without
     * locking.
     */
    private static volatile boolean ready = false;
    /**
     * Incremented by shutdown. Model loads and queued packets capture the value first and give up
     * if it has moved.
     */
    private static volatile long generation;
    /**
     * Instance field used by microphone and process to create Opus decoders.
     */
    private volatile VoicechatApi api;

    public static boolean modelReady() { return ready && model != null; }
    @Override public String getPluginId() { return ID; }
    @Override public void initialize(VoicechatApi api) { this.api = api; }
    /**
     * Registers client hooks for the client API, the live chant filter and an optional transport
     * probe, and server hooks for start, stop and microphone packets.
     */
    @Override public void registerEvents(EventRegistration registration) {
        registration.registerEvent(ClientVoicechatInitializationEvent.class,
                event -> clientApi = event.getVoicechat());
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, LiveChantFilter::receive);
        // Optional client transport probe, registered only when enabled.
        if (ClientVoiceTransportProbe.enabled())
            registration.registerEvent(ClientSoundEvent.class, ClientVoiceTransportProbe::frame);
        // On voice server start the marker files are read, automatic diagnostic state is reset,
        // and the model loads on a daemon thread so server start does not wait for it. The
        // generation captured here makes the load give up if the server stops first.
        registration.registerEvent(VoicechatServerStartedEvent.class, event -> {
            serverApi = event.getVoicechat();
            automaticTest = Files.isRegularFile(
                    FMLPaths.CONFIGDIR.get().resolve(ID).resolve("private-test-auto.enabled"));
            automaticLan = Files.isRegularFile(
                    FMLPaths.CONFIGDIR.get().resolve(ID).resolve("lan-host-test-auto.enabled"));
            // The throttle deadline starts at the current time, so the first automatic check may
            // run at once.
            autoEcho = true; autoRecord = true; automaticSegments = 0; nextTestCheck = System.nanoTime();
            long requestedGeneration = generation;
            Thread loader = new Thread(() -> prepareModel(requestedGeneration), "CursedFateVC-LoadModel");
            loader.setDaemon(true);
            loader.start();
        });
        // Stopping the voice server tears down all recognition state.
        registration.registerEvent(VoicechatServerStoppedEvent.class, event -> shutdown());
        registration.registerEvent(MicrophonePacketEvent.class, this::microphone);
    }

    /**
     * Filters one microphone packet and queues it for recognition. A muted player's packet is the
     * only case that cancels the event. Packets are rejected when recognition is not ready, the
     * microphone is off, the session is missing or belongs to another instance, the packet came
     * before the session began, a speech session is in a group or disabled, the packet carries no
     * audio, or it is larger than 8192 bytes.
     */
    private void microphone(MicrophonePacketEvent event) {
        long received = System.nanoTime();
        VoicechatConnection sourceConnection = event.getSenderConnection();
        if (sourceConnection == null || !sourceConnection.isConnected() || sourceConnection.getPlayer() == null) return;
        Object raw = sourceConnection.getPlayer().getPlayer();
        if (!(raw instanceof ServerPlayer player)) return;
        UUID id = player.m_20148_();
        byte[] opus = ((MicrophonePacket) event.getPacket()).getOpusEncodedData();
        VoiceIngressStats ingress = INGRESS.computeIfAbsent(id, ignored -> new VoiceIngressStats());
        // The ingress stats decide whether the Opus bytes carry audio; every later rejection
        // reports that flag.
        boolean audioBearing = ingress.received(opus);
        if (CursedSpeechCompat.muted(id)) { ingress.reject(audioBearing); event.cancel(); return; }
        if (!ready || api == null || !ChantProfiles.micEnabled(id)) { ingress.reject(audioBearing); return; }
        // Counted after the ready and microphone checks but before the session checks, so rejected
        // session packets still show up here.
        counter(PACKETS, id).incrementAndGet();
        VoiceSession session = ELIGIBLE.get(id);
        // received - startedAt < 0 drops packets captured before the current session began,
        // compared by subtraction so nanoTime wraparound does not matter.
        if (session == null || session.player() != player || received - session.startedAt() < 0
                || (session.cursedSpeech() && (sourceConnection.isInGroup() || sourceConnection.isDisabled()))) {
            ingress.reject(audioBearing);
            return;
        }
        boolean whisper = ((MicrophonePacket) event.getPacket()).isWhispering();
        // Group or disabled packets may still be recognized in chant mode but are later replaced
        // by silence in the echo audio.
        boolean echoEligible = !sourceConnection.isInGroup() && !sourceConnection.isDisabled();
        if (!audioBearing || opus.length > 8192) { ingress.reject(audioBearing); return; }
        // The generation is captured here so the task is ignored if shutdown runs before the
        // worker reaches it.
        long requestedGeneration = generation;
        // The queued task keeps its own copy of the bytes instead of the event's array.
        byte[] packet = opus.clone();
        try {
            // Masking the sign bit makes the hash non-negative before the modulo. A hash of -3
            // becomes 0x7ffffffd, which is odd, so worker 1 gets it.
            PROCESSORS[(id.hashCode() & 0x7fffffff) % PROCESSORS.length].execute(() -> process(id, packet, requestedGeneration, session, received, whisper, echoEligible));
            ingress.submitted();
        } catch (RejectedExecutionException ex) {
            counter(QUEUE_DROPS, id).incrementAndGet();
            warn("Voice recognition queue full", ex);
        }
    }

    /**
     * Synchronized on the class like updateEligibility and shutdown, so a stream is never created
     * for a session being torn down. Returns null when the generation moved, the model is not
     * ready, the session changed or the microphone is off. A healthy stream is reused; a failed
     * one is replaced. Creation errors are logged and the next packet tries again.
     */
    private static synchronized Stream getOrCreateStream(UUID id, VoicechatApi api, long requestedGeneration, VoiceSession expectedSession) {
        if (requestedGeneration != generation || !ready || model == null || api == null
                || ELIGIBLE.get(id) != expectedSession || !ChantProfiles.micEnabled(id)) return null;
        Stream stream = STREAMS.get(id);
        if (stream != null && !stream.failed) return stream;
        if (stream != null) {
            STREAMS.remove(id, stream);
            closeStream(stream);
        }
        try {
            // Falls back to EMPTY_GRAMMAR when no grammar is stored for the player.
            stream = new Stream(api, model, GRAMMARS.getOrDefault(id, EMPTY_GRAMMAR), expectedSession);
            STREAMS.put(id, stream);
            return stream;
        } catch (IOException | RuntimeException | LinkageError ex) {
            warn("Could not open voice stream", ex);
            return null;
        }
    }

    /**
     * Worker-side handling of one packet while holding the stream's lock: a possible grammar swap,
     * decoding, feeding both recognizers, then either cursed-speech window handling or chant
     * preview, early dispatch and final dispatch. Any runtime or native error marks the stream
     * failed, so the next packet builds a new one.
     */
    private void process(UUID id, byte[] opus, long requestedGeneration, VoiceSession expectedSession, long received, boolean whisper, boolean echoEligible) {
        Stream stream = getOrCreateStream(id, api, requestedGeneration, expectedSession);
        if (stream == null) return;
        synchronized (stream) {
            // Checked again inside the lock because invalidate or shutdown may have run between
            // stream lookup and locking.
            if (requestedGeneration != generation || !current(id, stream)) return;
            Model loadedModel = model;
            if (loadedModel == null) return;
            try {
                // In speech mode a gap of at least 850 ms finishes the previous window first, so
                // it is judged with the grammar it was heard under before any swap.
                if (stream.session.cursedSpeech() && stream.pendingAudio && received - stream.lastPacket >= stream.gapNs()) finishUtterance(id, stream);
                GrammarState current = GRAMMARS.getOrDefault(id, EMPTY_GRAMMAR);
                // Swaps in a new grammar recognizer only when the stored grammar changed, and in
                // speech mode only between windows so a spoken command is never split across two
                // grammars.
                if (!current.equals(stream.currentGrammar) && !(stream.session.cursedSpeech() && stream.pendingAudio)) {
                    Recognizer replacement = new Recognizer(loadedModel, 48000f, current.json());
                    Recognizer retired = stream.chantRecognizer;
                    // The old address list is kept so the release retry can try to keep a pending
                    // target when addresses change.
                    stream.chantRecognizer = replacement; List<String> oldAddresses = stream.currentGrammar.addresses();
                    stream.currentGrammar = current;
                    if (stream.session.cursedSpeech()) stream.mentions = new CursedSpeechMentions(
                            current.techniqueNames(), current.addresses(), current.names());
                    // The retired recognizer is closed only after its replacement is installed.
                    // The echo window is reset for the current preview state, and the utterance,
                    // control window and grammar buffer start over.
                    stream.resetEcho(echoOwner == stream.session.player() ? echoPreview : null); retired.close();
                    resetChantUtterance(stream); stream.controls.clear(); stream.speechGrammar.clear();
                    boolean preserved = stream.speechRetry.refreshAddresses(
                            oldAddresses, current.addresses(), received / 1_000_000L);
                    debugResult(stream, "grammar_refresh", "release_retry_preserved=" + preserved);
                    // The next speech window starts at the current end of the buffered audio, so
                    // audio heard under the old grammar is not reused.
                    if (stream.speechAudio != null) stream.speechStart = stream.speechAudio.sampleCount();
                    stream.boundary.reset();
                }
                // An empty decode returns before pendingAudio is set, so it cannot start an
                // utterance.
                short[] decoded = stream.decoder.decode(opus);
                if (decoded == null || decoded.length == 0) return;
                counter(DECODED, id).incrementAndGet();
                // In chant mode the 450 ms gap check runs here, after decoding. With a last packet
                // at 1.0 s and this one at 1.5 s, 500 ms ≥ 450 ms, so the earlier utterance is
                // finalized before the new audio is added.
                if (!stream.session.cursedSpeech() && stream.pendingAudio && received - stream.lastPacket >= stream.gapNs()) finishUtterance(id, stream);
                stream.lastPacket = received; stream.pendingAudio = true; stream.whisper = whisper;
                if (stream.echoAudio != null) {
                    if (stream.echoUtterance != null) stream.echoUtterance.markPacket(echoEligible, whisper);
                    // Packets that are not echo-eligible are added as zeros of the same length, so
                    // echo audio stays aligned in time with recognition.
                    stream.echoAudio.append(echoEligible ? decoded : new short[decoded.length]);
                }
                if (stream.session.cursedSpeech()) stream.speechAudio.append(decoded);
                VoiceDebugCapture capture = debugCapture(stream); if (capture != null) capture.append(decoded, received);
                // Both recognizers get every sample; a true return marks an endpoint their result
                // can be read at.
                boolean chantEnded = stream.recognizer.acceptWaveForm(decoded, decoded.length);
                boolean commandEnded = stream.chantRecognizer.acceptWaveForm(decoded, decoded.length);
                // VoiceBoundary watches the same samples and reports an utterance end on its own.
                boolean bounded = stream.boundary.accept(decoded);
                if (stream.session.cursedSpeech()) {
                    // In speech mode a boundary ends the window; past the eight-second cap a
                    // continuation window is cut; otherwise a finished grammar segment is buffered
                    // and early dispatch is tried.
                    if (bounded) { finishUtterance(id, stream); return; }
                    if (stream.speechAudio.sampleCount() - stream.speechStart >= MAX_SPEECH_WINDOW_SAMPLES) {
                        finishSpeechWindow(id, stream, false); return;
                    }
                    if (commandEnded) stream.speechGrammar.append(parse(stream.chantRecognizer.getResult(), "text"));
                    previewSpeech(id, stream);
                    return;
                }
                // In chant mode a boundary counts as an endpoint for both recognizers.
                boolean chantEndpoint = chantEnded || bounded;
                boolean commandEndpoint = commandEnded || bounded;
                // An endpoint result when dictation ended, a forced final result at a boundary,
                // otherwise the running partial.
                String json = chantEnded ? stream.recognizer.getResult()
                        : bounded ? stream.recognizer.getFinalResult() : stream.recognizer.getPartialResult();
                String partial = parse(json, chantEndpoint ? "text" : "partial");
                // Once both sides have ended, the boundary and pending flag are reset, so
                // flushIdle will not finalize the same audio a second time.
                if (chantEndpoint && commandEndpoint) { stream.boundary.reset(); stream.pendingAudio = false; }
                String preview = partial;
                preview(id, preview, stream);
                String normalized = "";
                // A grammar endpoint dispatches the finished grammar text, with the dictation text
                // as context for recovery.
                if (commandEndpoint) {
                    String commandJson = commandEnded ? stream.chantRecognizer.getResult() : stream.chantRecognizer.getFinalResult();
                    String command = parse(commandJson, "text");
                    if (stream.echoUtterance != null) stream.echoUtterance.observe(commandJson);
                    debugResult(stream, "grammar_final", command);
                    stream.controls.grammarFinished(command);
                    dispatchCompleted(id, command, partial, stream);
                    resetChantUtterance(stream);
                } else {
                    // Without a grammar endpoint, partial grammar text drives early dispatch once
                    // it repeats.
                    String grammarPartial = parse(stream.chantRecognizer.getPartialResult(), "partial");
                    normalized = grammarPartial;
                    // While echo timing is still wanted, word timings are polled every fifth
                    // packet, switched on only for that one read.
                    if (stream.echoUtterance != null && stream.echoUtterance.awaitingTiming() && ++stream.echoTimingPoll % 5 == 0) {
                        try { stream.chantRecognizer.setPartialWords(true); try { stream.echoUtterance.observe(stream.chantRecognizer.getPartialResult()); } finally { stream.chantRecognizer.setPartialWords(false); } }
                        catch (RuntimeException | LinkageError ex) { warn("Chant timing unavailable", ex); }
                    }
                    if (!normalized.isBlank() && !normalized.equals("[unk]")) {
                        // Counts how many packets in a row gave the same partial. The sequence
                        // "a", "a b", "a b", "a b" yields counts 1, 1, 2, 3, and the third
                        // identical partial is dispatched early unless the dictation text is
                        // banned.
                        if (normalized.equals(stream.stable)) stream.stableCount++;
                        else { stream.stable = normalized; stream.stableCount = 1; }
                        if (stream.stableCount >= 3 && !bannedChant(partial)) dispatch(id, normalized, stream);
                    } else { stream.stable = ""; stream.stableCount = 0; }
                }
                if (chantEndpoint) {
                    debugResult(stream, "dictation_final", partial);
                    // When dictation ended but the grammar did not, a partial that is a global
                    // command is forced to a final grammar result and dispatched now instead of
                    // waiting.
                    if (!commandEndpoint && SpeechCommandGuard.globalCommand(normalized)) {
                        String finalCommandJson = stream.chantRecognizer.getFinalResult();
                        String command = parse(finalCommandJson, "text");
                        if (stream.echoUtterance != null) stream.echoUtterance.observe(finalCommandJson);
                        debugResult(stream, "grammar_final", command);
                        stream.controls.grammarFinished(command);
                        dispatchCompleted(id, command, partial, stream);
                        resetChantUtterance(stream);
                    }
                    // The control window decides from the dictation text whether a control action
                    // fires; an empty result means none.
                    String control = stream.controls.finish(partial);
                    debugResult(stream, "control_decision", control);
                    if (!control.isEmpty()) emit(id, control, stream);
                }
            } catch (RuntimeException ex) {
                // A failed stream fails current(), so queued server tasks for it do nothing and
                // getOrCreateStream replaces it.
                warn("Voice recognition failed", ex); stream.failed = true;
            } catch (LinkageError ex) {
                warn("Native voice recognition failed", ex); stream.failed = true;
            }
        }
    }

    /**
     * Sends the player a preview of recognized text, at most 72 characters. Blank, unknown and
     * repeated text is skipped, and the send happens on the server thread only if the session is
     * still current and the player is alive, has the microphone on and is in battle mode.
     */
    private static void preview(UUID player, String text, Stream stream) {
        if (text == null || text.isBlank() || text.equals("[unk]")) return;
        long now = System.currentTimeMillis();
        // Throttle previews to one per 175 ms and skip repeated text.
        if (now - stream.lastPreviewAt < 175 || text.equals(stream.lastPreview)) return;
        stream.lastPreviewAt = now; stream.lastPreview = text;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer(); if (server == null) return;
        String previewText = text.substring(0, Math.min(72, text.length()));
        server.execute(() -> {
            ServerPlayer target = server.m_6846_().m_11259_(player);
            if (!current(player, stream) || target != stream.session.player() || !ChantProfiles.micEnabled(target)
                    || !target.m_6084_() || !CursedFateBridge.isBattleMode(target)) return;
            counter(PREVIEWS, player).incrementAndGet();
            ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new ChantNetwork.VoicePreview(previewText));
        });
    }

    /**
     * Finalizes an utterance when no packet has arrived for the stream's gap. The idleQueued flag
     * keeps at most one flush queued. The flush uses the player's own worker so it is ordered with
     * packets, and it gives up if a newer packet changed lastPacket in the meantime.
     */
    public static void flushIdle(UUID id) {
        Stream stream = STREAMS.get(id); if (stream == null || stream.failed) return;
        long expectedPacket = stream.lastPacket;
        // Read without the lock; the worker checks again under the lock before acting.
        if (!stream.pendingAudio || System.nanoTime() - expectedPacket < stream.gapNs()) return;
        if (!stream.idleQueued.compareAndSet(false, true)) return;
        try {
            PROCESSORS[(id.hashCode() & 0x7fffffff) % PROCESSORS.length].execute(() -> {
                try {
                    synchronized (stream) {
                        if (!current(id, stream)) return;
                        if (!stream.pendingAudio || stream.lastPacket != expectedPacket || System.nanoTime() - expectedPacket < stream.gapNs()) return;
                        try {
                            finishUtterance(id, stream);
                        } catch (RuntimeException | LinkageError ex) {
                            warn("Could not finalize voice stream", ex);
                            stream.failed = true;
                        }
                    }
                } finally { stream.idleQueued.set(false); }
            });
        } catch (RejectedExecutionException ex) { stream.idleQueued.set(false); warn("Voice finalization queue full", ex); }
    }

    /**
     * Returns an empty string for null or over-65,536-character JSON, invalid JSON, a missing
     * field, or a value over 2048 characters, so callers never see an exception from recognizer
     * output.
     */
    private static String parse(String json, String field) {
        if (json == null || json.length() > 65_536) return "";
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            String value = object.has(field) ? object.get(field).getAsString().trim() : "";
            // Oversized recognizer text is ignored.
            return value.length() <= 2048 ? value : "";
        } catch (RuntimeException invalid) { return ""; }
    }
    private static boolean bannedChant(String heard) {
        return VoiceRules.banned(ChantDamageConfig.chantBlacklist(), heard);
    }

    /**
     * Early dispatch from stable partials: only an exact alias match, with live echo timing
     * allowed.
     */
    private static void dispatch(UUID player, String phrase, Stream stream) {
        if (!bannedChant(phrase))
            emit(player, VoicePhraseMatch.exact(stream.currentGrammar.aliases(), phrase), stream, true);
    }

    /**
     * Both the grammar text and the dictation are checked against the blacklist; an exact alias
     * match wins, otherwise recovery uses the dictation text.
     */
    private static void dispatchCompleted(UUID player, String commandPhrase, String dictation, Stream stream) {
        if (bannedChant(commandPhrase) || bannedChant(dictation)) return;
        VoiceChantAliases.Grammar aliases = stream.currentGrammar.aliases();
        String phrase = VoicePhraseMatch.exact(aliases, commandPhrase);
        if (phrase.isEmpty()) phrase = VoicePhraseMatch.recover(aliases, commandPhrase, dictation);
        emit(player, phrase, stream);
    }

    /**
     * Starts a new chant utterance with a fresh global id and a fresh echo utterance.
     */
    private static void resetChantUtterance(Stream stream) {
        stream.stable = ""; stream.stableCount = 0;
        stream.utterance.next(UTTERANCES.incrementAndGet()); stream.nextEcho();
    }

    /**
     * Early dispatch inside a speech window, paced by sample count through earlySpeech.poll. It is
     * skipped whenever any banned voice words are configured, a release retry or quoted speech is
     * pending, or the dictation could still grow into a custom command. Word timings are kept only
     * if the words-enabled partial has the same text as the dictation used.
     */
    private static void previewSpeech(UUID player, Stream stream) {
        long now = stream.speechAudio.sampleCount();
        if (!stream.earlySpeech.poll(now)) return;
        if (!ChantDamageConfig.bannedVoiceWords().isBlank()
                || stream.speechRetry.pendingContext(stream.lastPacket / 1_000_000L)
                || stream.quotedSpeech.pending(stream.lastPacket)) {
            stream.earlySpeech.resetCandidate();
            return;
        }
        String dictation = parse(stream.recognizer.getPartialResult(), "partial");
        String heard = stream.speechGrammar.preview(parse(stream.chantRecognizer.getPartialResult(), "partial"));
        String normalized = ChantEngine.normalize(dictation);
        // Skips early dispatch when the dictation is a custom command or its prefix, with or
        // without a leading "the". With custom command "open the gate", the dictation "open the"
        // matches, because "open the gate" starts with "open the ".
        if (VoiceRules.commands(ChantDamageConfig.customVoiceCommands()).keySet().stream().anyMatch(command ->
                command.equals(normalized) || command.startsWith(normalized + " ")
                        || ("the " + command).equals(normalized)
                        || ("the " + command).startsWith(normalized + " "))) {
            stream.earlySpeech.resetCandidate();
            return;
        }
        CursedSpeechMentions.EarlyMention proposal = stream.mentionWindow.preview(
                dictation, heard, stream.mentions, stream.earlySpeech::committed);
        CursedSpeechCommands.Command early = stream.earlySpeech.observe(proposal, now);
        if (early == null) return;
        String timing = "";
        try {
            stream.recognizer.setPartialWords(true);
            try {
                String partial = stream.recognizer.getPartialResult();
                if (parse(partial, "partial").equals(dictation)) timing = partial;
            } finally { stream.recognizer.setPartialWords(false); }
        } catch (RuntimeException | LinkageError ex) { warn("Speech timing unavailable", ex); }
        debugResult(stream, "speech_early", early.action().name() + " samples=" + now);
        emitSpeech(player, List.of(early), timing, stream);
    }

    /**
     * Closes one speech window. A final window whose mention context is not continuing goes
     * through the full speechCommand path. Otherwise mention handling advances across windows and
     * only commands not already sent early are emitted. Timing is logged, and on a final window
     * all early and pending state is cleared.
     */
    private static void finishSpeechWindow(UUID player, Stream stream, boolean finalWindow) {
        long decisionStarted = System.nanoTime();
        String partialJson = stream.recognizer.getFinalResult();
        String finalHeard = parse(partialJson, "text");
        String finalGrammar = stream.speechGrammar.finish(parse(stream.chantRecognizer.getFinalResult(), "text"));
        debugResult(stream, "dictation_final", finalHeard);
        debugResult(stream, "speech_grammar", finalGrammar);
        if (finalWindow && !stream.mentionWindow.continuing()) {
            speechCommand(player, finalHeard, finalGrammar, partialJson, stream);
        } else {
            // Continuation windows drop any pending release retry and quoted-speech context.
            stream.speechRetry.clear();
            stream.quotedSpeech.clear();
            if (stream.mentionWindow.banned(finalHeard, finalGrammar, CursedFateVoicePlugin::bannedSpeech)) {
                stream.mentionWindow.discard(finalWindow);
                debugResult(stream, "speech_decision", "BANNED_WORD");
            } else {
                CursedSpeechMentions.Result result = stream.mentionWindow.advance(
                        finalHeard, finalGrammar, finalWindow, stream.mentions);
                if (result.conflict()) noticeTargetConflict(player, stream);
                else emitSpeech(player, stream.earlySpeech.remaining(result.commands()), "", stream);
            }
            // The next window starts at the current end of the buffered audio.
            stream.speechStart = stream.speechAudio.sampleCount();
            debugResult(stream, "speech_window", finalWindow ? "CONTINUATION_END" : "CONTINUATION");
        }
        long decisionFinished = System.nanoTime();
        debugResult(stream, "recognition_timing", "packet_to_decision_ms="
                + Math.max(0L, (decisionFinished - stream.lastPacket) / 1_000_000L) + " finalize_ms="
                + ((decisionFinished - decisionStarted) / 1_000_000L));
        stream.earlySpeech.resetCandidate();
        if (finalWindow) {
            stream.earlySpeech.clear();
            stream.pendingAudio = false; stream.boundary.reset();
        }
    }

    /**
     * Speech sessions are handed to finishSpeechWindow; chant sessions take both final results,
     * preview and dispatch them, let the control window decide, then start a new utterance.
     */
    private static void finishUtterance(UUID player, Stream stream) {
        if (stream.session.cursedSpeech()) {
            finishSpeechWindow(player, stream, true);
            return;
        }
        String partialJson = stream.recognizer.getFinalResult();
        String finalHeard = parse(partialJson, "text");
        String finalCommandJson = stream.chantRecognizer.getFinalResult();
        String finalCommand = parse(finalCommandJson, "text");
        if (stream.echoUtterance != null) stream.echoUtterance.observe(finalCommandJson);
        debugResult(stream, "dictation_final", finalHeard); debugResult(stream, "grammar_final", finalCommand);
        preview(player, finalHeard, stream); dispatchCompleted(player, finalCommand, finalHeard, stream);
        stream.controls.grammarFinished(finalCommand);
        String action = stream.controls.finish(finalHeard);
        debugResult(stream, "control_decision", action);
        if (!action.isEmpty()) emit(player, action, stream);
        resetChantUtterance(stream); stream.boundary.reset(); stream.pendingAudio = false;
    }

    /**
     * Returns false when the text is not a release phrase. Otherwise the retry is cleared and the
     * release runs on the server thread only while the session is current and the player instance
     * matches; the result is logged for debugging only.
     */
    private static boolean releaseVoice(UUID player, String release, Stream stream) {
        if (!CursedSpeechCommands.releasePhrase(release)) return false;
        stream.speechRetry.clear();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return true;
        long queued = System.nanoTime(), heardAt = stream.lastPacket;
        server.execute(() -> {
            long runs = System.nanoTime();
            debugResult(stream, "dispatch_timing", "packet_to_server_ms="
                    + Math.max(0L, (runs - heardAt) / 1_000_000L) + " queue_ms=" + ((runs - queued) / 1_000_000L));
            ServerPlayer target = server.m_6846_().m_11259_(player);
            if (current(player, stream) && target == stream.session.player())
                debugResult(stream, "speech_result", CursedSpeechCompat.releaseSpeech(target, release)
                        ? "RELEASE SUCCESS" : "RELEASE NO_MATCH");
        });
        return true;
    }

    /**
     * A second decode of the window's audio with up to five alternatives, used to back up or
     * correct a doubtful result. It runs only when nothing is banned, the name or general policy
     * allows it, at least 2 seconds have passed since the last one, and the span is long enough.
     * An empty return means no corroboration.
     */
    private static String alternateSpeech(String selected, String speechChants, Stream stream,
            long startSample, long heardAt) {
        List<String> vocabulary = stream.currentGrammar.addresses();
        String denied = ChantDamageConfig.bannedVoiceWords();
        // Banned words are checked before any alternate decoding.
        if (VoiceRules.banned(denied, selected) || VoiceRules.banned(denied, speechChants)) return "";
        // Name pronunciation rules decide first; if they decline, the general alternative policy
        // is asked.
        boolean namePass = NamePronunciations.alternativeEligible(
                selected, speechChants, stream.currentGrammar.names());
        if (stream.speechAudio == null || model == null
                || (!namePass
                        && !SpeechAlternativePolicy.eligible(selected, speechChants, vocabulary))
                || (stream.lastAlternateAt != 0L && heardAt - stream.lastAlternateAt < 2_000_000_000L)) return "";
        short[] bounded = stream.speechAudio.recognitionSpan(startSample);
        // Spans shorter than 0.2 s at 48 kHz are not decoded again.
        if (bounded.length < 9_600) return "";
        // The rate-limit timestamp is updated before decoding, so a failed decode still counts
        // against the 2-second limit.
        stream.lastAlternateAt = heardAt;
        // An unconstrained recognizer, closed by try-with-resources after this one decode.
        try (Recognizer candidateRecognizer = new Recognizer(model, 48000f)) {
            candidateRecognizer.setMaxAlternatives(5);
            boolean complete = candidateRecognizer.acceptWaveForm(bounded, bounded.length);
            String json = complete
                    ? candidateRecognizer.getResult()
                    : candidateRecognizer.getFinalResult();
            if (json.length() > 65_536) return "";
            JsonObject result = JsonParser.parseString(json).getAsJsonObject();
            JsonArray alternatives = result.getAsJsonArray("alternatives");
            // A missing list or more than five alternatives is treated as no result.
            if (alternatives == null || alternatives.size() > 5) return "";
            List<SpeechAlternativePolicy.Hypothesis> hypotheses = new ArrayList<>();
            for (JsonElement item : alternatives) {
                JsonObject alternative = item.getAsJsonObject();
                hypotheses.add(new SpeechAlternativePolicy.Hypothesis(
                        alternative.get("text").getAsString(), alternative.get("confidence").getAsDouble()));
            }
            // The check that allowed the decode also judges its alternatives.
            String corroborated = namePass
                    ? NamePronunciations.corroborateAlternative(
                            selected, speechChants, stream.currentGrammar.names(), hypotheses)
                    : SpeechAlternativePolicy.corroborate(selected, speechChants, vocabulary, hypotheses);
            debugResult(stream, "alternate_decode", (corroborated.isEmpty() ? "rejected" : "corroborated " + corroborated)
                    + " elapsed_ms=" + ((System.nanoTime() - heardAt) / 1_000_000L));
            return corroborated;
        } catch (IOException | RuntimeException | LinkageError ex) {
            warn("Alternate voice decoding unavailable", ex);
            return "";
        }
    }

    /**
     * Final command path for a speech window, in this order: blank input, banned words,
     * quoted-speech veto, ambiguous phonetic name, phonetic correction, alternate decode, then
     * normal resolution. The window start is kept before speechStart moves on, because the
     * alternate decode needs it.
     */
    private static void speechCommand(UUID player, String finalHeard, String finalGrammar, String partialJson, Stream stream) {
        long heardAt = System.nanoTime();
        long windowStart = stream.speechStart;
        if (stream.speechAudio != null) stream.speechStart = stream.speechAudio.sampleCount();
        if (finalHeard.isBlank() && finalGrammar.isBlank()) return;
        if (bannedSpeech(finalHeard, finalGrammar)) {
            stream.speechRetry.clear();
            stream.quotedSpeech.clear();
            debugResult(stream, "speech_decision", "BANNED_WORD");
            return;
        }
        // A vetoed quoted fragment either resumes a finished quoted command or is dropped along
        // with the retry.
        if (stream.quotedSpeech.veto(finalHeard, finalGrammar, stream.lastPacket)) {
            QuotedSpeechContext.Completion resumed = stream.quotedSpeech.completion();
            if (resumed != null)
                speechCommandResolved(player, resumed.heard(), resumed.grammar(), "", stream);
            else {
                stream.speechRetry.clear();
                debugResult(stream, "speech_decision", "QUOTED_RELEASE_FRAGMENT");
            }
            return;
        }
        NamePronunciations.Decision phonetic = NamePronunciations.resolve(
                finalHeard, finalGrammar, stream.currentGrammar.names());
        // An ambiguous name stops the command instead of guessing a target.
        if (phonetic.ambiguous()) {
            stream.speechRetry.clear();
            debugResult(stream, "speech_decision", "AMBIGUOUS_PHONETIC_NAME");
            return;
        }
        String deferredDenied = ChantDamageConfig.bannedVoiceWords();
        // The correction is used only when neither original text contains banned words.
        if (!phonetic.corrected().isEmpty()
                && !VoiceRules.banned(deferredDenied, finalHeard)
                && !VoiceRules.banned(deferredDenied, finalGrammar)) {
            debugResult(stream, "name_correction", phonetic.corrected());
            // A phonetic name correction skips the alternate decoder.
            speechCommandResolved(player, phonetic.corrected(), phonetic.corrected(), partialJson, stream);
            return;
        }
        // The alternate result goes through the same phonetic name checks before it is used.
        String corroborated = alternateSpeech(finalHeard, finalGrammar, stream, windowStart, heardAt);
        if (!corroborated.isEmpty()) {
            NamePronunciations.Decision alternatePhonetic = NamePronunciations.resolve(
                    corroborated, finalGrammar, stream.currentGrammar.names());
            if (alternatePhonetic.ambiguous()) {
                stream.speechRetry.clear();
                debugResult(stream, "speech_decision", "AMBIGUOUS_PHONETIC_NAME");
                return;
            }
            if (!alternatePhonetic.corrected().isEmpty() && !VoiceRules.banned(deferredDenied, corroborated)) {
                debugResult(stream, "name_correction", alternatePhonetic.corrected());
                speechCommandResolved(player, alternatePhonetic.corrected(),
                        alternatePhonetic.corrected(), partialJson, stream);
                return;
            }
            speechCommandResolved(player, corroborated, finalGrammar, partialJson, stream);
        } else {
            speechCommandResolved(player, finalHeard, finalGrammar, partialJson, stream);
        }
    }

    /**
     * Resolves final text into actions. A pending scoped release comes first, then configured
     * custom commands, then mention and command interpretation. Commands already dispatched early
     * are removed before emitting.
     */
    private static void speechCommandResolved(UUID player, String recognizedHeard,
            String recognizedGrammar, String partialJson, Stream stream) {
        if (bannedSpeech(recognizedHeard, recognizedGrammar)) {
            stream.speechRetry.clear();
            stream.quotedSpeech.clear();
            debugResult(stream, "speech_decision", "BANNED_WORD");
            return;
        }
        // Retry timing runs on packet time in milliseconds, not wall-clock time.
        long audioTimeMs = stream.lastPacket / 1_000_000L;
        long previousRetryAge = stream.speechRetry.releaseRetryAge(audioTimeMs);
        String resumed = stream.speechRetry.scopedRelease(recognizedHeard, recognizedGrammar,
                stream.currentGrammar.addresses(), stream.currentGrammar.names(), audioTimeMs);
        if (resumed != null) debugResult(stream, "release_retry", "previous_age_ms="
                + previousRetryAge + " pending_age_ms=" + stream.speechRetry.releaseRetryAge(audioTimeMs));
        if (resumed != null) {
            // An empty resumed release means the targets disagreed, so nothing is released.
            if (resumed.isEmpty()) {
                debugResult(stream, "speech_decision", "TARGET_DISAGREEMENT");
                return;
            }
            debugResult(stream, "speech_decision", "RELEASE");
            releaseVoice(player, resumed, stream);
            return;
        }
        String customChant = VoiceRules.agreedCommand(ChantDamageConfig.customVoiceCommands(),
                recognizedHeard, recognizedGrammar);
        if (customChant != null) {
            stream.speechRetry.clear();
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            // The custom command runs on the server thread only if the session is current, the
            // voice connection is live and not in a group, the current config still maps the text
            // to the same command, and no banned word appears.
            server.execute(() -> {
                ServerPlayer target = server.m_6846_().m_11259_(player);
                if (!current(player, stream) || target != stream.session.player()
                        || !ChantProfiles.micEnabled(target)) return;
                VoicechatServerApi api = serverApi; VoicechatConnection connection = api == null ? null : api.getConnectionOf(player);
                if (connection == null || !connection.isConnected() || connection.isDisabled() || connection.isInGroup()) return;
                // Recheck against the current config before dispatching.
                String fresh = VoiceRules.agreedCommand(ChantDamageConfig.customVoiceCommands(),
                        recognizedHeard, recognizedGrammar);
                if (!customChant.equals(fresh) || bannedSpeech(recognizedHeard, recognizedGrammar)) return;
                debugResult(stream, "speech_result", CursedSpeechCompat.customVoice(target, customChant)
                        ? "CUSTOM_COMMAND_DISPATCHED" : "CUSTOM_COMMAND_REJECTED");
            });
            return;
        }
        CursedSpeechMentions.Result mentions = stream.mentions.find(recognizedHeard, recognizedGrammar);
        List<CursedSpeechCommands.Command> commands = stream.speechRetry.interpretVoice(recognizedHeard,
                recognizedGrammar, stream.currentGrammar.techniqueNames(), stream.currentGrammar.addresses(),
                audioTimeMs, mentions);
        // No command: report a target conflict to the player, or log NO_COMMAND when something was
        // heard.
        if (commands.isEmpty()) {
            if (stream.speechRetry.targetConflict()) noticeTargetConflict(player, stream);
            else if (!recognizedHeard.isBlank() || !recognizedGrammar.isBlank())
                debugResult(stream, "speech_decision", "NO_COMMAND");
            return;
        }
        emitSpeech(player, stream.earlySpeech.remaining(commands), partialJson, stream);
    }

    private static boolean bannedSpeech(String heard, String grammar) {
        String denied = ChantDamageConfig.bannedVoiceWords();
        return VoiceRules.banned(denied, heard) || VoiceRules.banned(denied, grammar);
    }

    /**
     * Logs the conflict and, if the player is still current, enabled and has the microphone on,
     * sends a notice asking for the name and command again.
     */
    private static void noticeTargetConflict(UUID player, Stream stream) {
        debugResult(stream, "speech_decision", "TARGET_DISAGREEMENT");
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        server.execute(() -> {
            ServerPlayer target = server.m_6846_().m_11259_(player);
            if (current(player, stream) && target == stream.session.player()
                    && ChantProfiles.micEnabled(target) && CursedSpeechCompat.enabled(target))
                ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target),
                        new ChantNetwork.SpeechNotice("TARGET UNCLEAR - REPEAT THE NAME AND COMMAND"));
        });
    }

    /**
     * Cuts each command's audio clip from the speech buffer using word timings in json; an empty
     * json, as in continuation windows, gives no clips. The whisper flag is read now because later
     * packets overwrite it. The casting itself runs on the server thread after session and
     * connection checks.
     */
    private static void emitSpeech(UUID player, List<CursedSpeechCommands.Command> commands, String json, Stream stream) {
        if (commands.isEmpty()) return;
        debugResult(stream, "speech_decision", commands.stream().map(command ->
                (command.mention() ? "MENTION_" : command.accidental() ? "ACCIDENTAL_" : "")
                        + command.action().name() + ":" + command.before() + ":" + command.after()).toList().toString());
        HashMap<CursedSpeechCommands.Command, short[]> echoes = new HashMap<>();
        if (stream.speechAudio != null && !json.isEmpty()) {
            List<ChantAudioWindow.Word> words = ChantAudioWindow.words(json);
            for (CursedSpeechCommands.Command command : commands) {
                short[] selected = stream.speechAudio.takeCommand(words, command.phrase());
                if (selected.length > 0) echoes.put(command, selected);
            }
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        boolean whisper = stream.whisper;
        if (server == null) return;
        long queued = System.nanoTime(), heardAt = stream.lastPacket;
        server.execute(() -> {
            long runs = System.nanoTime();
            debugResult(stream, "dispatch_timing", "packet_to_server_ms="
                    + Math.max(0L, (runs - heardAt) / 1_000_000L) + " queue_ms=" + ((runs - queued) / 1_000_000L));
            ServerPlayer target = server.m_6846_().m_11259_(player);
            if (!current(player, stream) || target != stream.session.player() || !ChantProfiles.micEnabled(target)) {
                debugResult(stream, "speech_result", "DISPATCH_REJECT_SESSION"); LOGGER.info("SpeechFate cast: DISPATCH_REJECT_SESSION"); return;
            }
            VoicechatServerApi api = serverApi;
            VoicechatConnection connection = api == null ? null : api.getConnectionOf(player);
            if (connection == null || !connection.isConnected() || connection.isDisabled() || connection.isInGroup()) {
                debugResult(stream, "speech_result", "DISPATCH_REJECT_VOICE_CONNECTION"); return;
            }
            CursedSpeechCompat.spoken(target, commands, whisper, echoes, result -> {
                debugResult(stream, "speech_result", result);
                if (server.m_6992_() || server.m_6982_()) LOGGER.info("SpeechFate cast: {}", result);
            });
        });
    }

    /**
     * True when speechListenerRejection finds no reason to reject.
     */
    public static boolean speechListener(ServerPlayer caster, ServerPlayer target) {
        return speechListenerRejection(caster, target) == null;
    }

    /**
     * Falls back to 24 for whispering and 48 otherwise when no voice server is running; the
     * configured value is passed through SpeechResistance.audibleRange together with the fallback.
     */
    public static double speechVoiceRange(boolean whisper) {
        VoicechatServerApi api = serverApi;
        double fallback = whisper ? 24.0 : 48.0;
        if (api == null) return fallback;
        double configured = whisper
                ? api.getServerConfig().getDouble("whisper_distance", fallback)
                : api.getVoiceChatDistance();
        return SpeechResistance.audibleRange(configured, fallback);
    }

    /**
     * Returns null for a valid listener or a reason code. Connection flags count as false when a
     * connection is missing, and the range allowed is the larger of the whisper and normal ranges.
     */
    public static String speechListenerRejection(ServerPlayer caster, ServerPlayer target) {
        VoicechatServerApi api = serverApi;
        if (api == null) return "VOICE_SERVER_UNAVAILABLE";
        VoicechatConnection sender = api.getConnectionOf(caster.m_20148_());
        VoicechatConnection receiver = api.getConnectionOf(target.m_20148_());
        return SpeechListenerEligibility.rejection(ChantProfiles.micEnabled(caster),
                caster.m_9236_() == target.m_9236_(), sender != null && sender.isConnected(),
                receiver != null && receiver.isConnected(), sender != null && sender.isDisabled(),
                receiver != null && receiver.isDisabled(), sender != null && sender.isInGroup(),
                receiver != null && receiver.isInGroup(), caster.m_20270_(target),
                Math.max(speechVoiceRange(false), speechVoiceRange(true)));
    }

    /**
     * Sends an accepted stage-3 chant clip of at most 144,000 samples to nearby players when
     * multiplayer echo is on. On the server thread it checks the source again, picks the 16
     * nearest valid listeners in range, and encodes 960-sample frames. The whole echo is dropped
     * if any frame is empty or over 1275 bytes, or the total passes 96,000 bytes.
     */
    private static void broadcastAcceptedEcho(Stream stream, int timing, short[] samples, boolean whisper) {
        if (!ChantDamageConfig.multiplayerChantEcho() || samples.length == 0
                || samples.length > 48_000 * 3 || timing != 3) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer(); if (server == null) return;
        UUID sourceId = stream.session.player().m_20148_();
        server.execute(() -> {
            ServerPlayer source = server.m_6846_().m_11259_(sourceId);
            VoicechatServerApi api = serverApi;
            if (api == null || source != stream.session.player() || !current(sourceId, stream)
                    || !source.m_6084_() || source.m_5833_() || !ChantProfiles.micEnabled(source)
                    || privateWorldOwner(source) || !ChantDamageConfig.multiplayerChantEcho()) return;
            VoicechatConnection sender = api.getConnectionOf(sourceId);
            if (sender == null || !sender.isConnected() || sender.isDisabled() || sender.isInGroup()) return;
            float range = (float) speechVoiceRange(whisper);
            List<ServerPlayer> recipients = server.m_6846_().m_11314_().stream()
                    .filter(candidate -> candidate != source && !candidate.m_5833_()
                            && speechListener(source, candidate) && source.m_20270_(candidate) <= range)
                    .sorted(Comparator.comparingDouble(source::m_20280_)).limit(16).toList();
            if (recipients.isEmpty()) return;
            OpusEncoder encoder = null;
            try {
                encoder = api.createEncoder();
                if (encoder == null) return;
                ArrayList<byte[]> frames = new ArrayList<>(); byte[] opus; int total = 0;
                // The last frame is padded with zeros. 50,000 samples give 53 frames: 52 full ones
                // (49,920 samples) and one holding 80 samples plus 880 zeros.
                for (int offset = 0; offset < samples.length; offset += 960) {
                    short[] frame = new short[960];
                    System.arraycopy(samples, offset, frame, 0, Math.min(frame.length, samples.length - offset));
                    opus = encoder.encode(frame);
                    // The running total is added inside the condition, so the limit covers every
                    // frame encoded so far.
                    if (opus == null || opus.length == 0 || opus.length > 1275 || (total += opus.length) > 96_000) return;
                    frames.add(opus);
                }
                ChantNetwork.ChantEcho packet = new ChantNetwork.ChantEcho(sourceId, range, whisper, timing, frames);
                for (ServerPlayer recipient : recipients) ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet);
                debugResult(stream, "echo_clip", "multiplayer stage=" + timing + " listeners=" + recipients.size());
            } catch (RuntimeException | LinkageError ex) { warn("Multiplayer chant echo failed", ex); }
            finally { if (encoder != null) try { encoder.close(); } catch (RuntimeException | LinkageError ex) { warn("Chant echo encoder cleanup failed", ex); } }
        });
    }

    /**
     * Tells listeners in the source's level, within the normal voice range and passing the
     * listener checks, about a chant filter event for the source; it needs multiplayer echo on and
     * a live, non-group sender.
     */
    public static void syncChantFilter(ServerPlayer source, int eventId) {
        VoicechatServerApi api = serverApi;
        if (api == null || !ChantDamageConfig.multiplayerChantEcho() || privateWorldOwner(source)) return;
        VoicechatConnection sender = api.getConnectionOf(source.m_20148_());
        if (sender == null || !sender.isConnected() || sender.isDisabled() || sender.isInGroup()
                || !ChantProfiles.micEnabled(source)) return;
        ChantNetwork.ChantFilterState packet = new ChantNetwork.ChantFilterState(source.m_20148_(), eventId);
        double maximumRange = speechVoiceRange(false);
        for (ServerPlayer recipient : source.m_284548_().m_6907_()) {
            if (recipient != source && source.m_20270_(recipient) <= maximumRange
                    && speechListener(source, recipient))
                ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet);
        }
    }

    /**
     * Plays a speech clip privately to one listener through a VoiceEchoPreview whose gate requires
     * both connections to stay live, enabled and outside groups. The caller owns the returned
     * preview and must close it; null means nothing was queued or something failed.
     */
    public static AutoCloseable speechEcho(ServerPlayer caster, ServerPlayer target, short[] samples) {
        VoicechatServerApi api = serverApi;
        if (api == null || samples == null || samples.length == 0 || !speechListener(caster, target)) return null;
        try {
            VoicechatConnection connection = api.getConnectionOf(target.m_20148_());
            if (connection == null) return null;
            UUID sourceId = caster.m_20148_(), targetId = target.m_20148_();
            VoiceEchoPreview preview = new VoiceEchoPreview(api, target, connection, () -> {
                VoicechatConnection sender = api.getConnectionOf(sourceId);
                VoicechatConnection receiver = api.getConnectionOf(targetId);
                return serverApi == api && sender != null && receiver != null && sender.isConnected()
                        && receiver.isConnected() && !sender.isDisabled() && !receiver.isDisabled()
                        && !sender.isInGroup() && !receiver.isInGroup()
                        && ChantProfiles.micEnabled(sourceId);
            });
            // The whole clip is queued as a stage-3 echo.
            if (preview.accept(3, samples)) return preview;
            preview.close(); return null;
        } catch (RuntimeException | LinkageError ex) { return null; }
    }

    /**
     * Emits without live echo timing.
     */
    private static void emit(UUID player, String phrase, Stream stream) {
        emit(player, phrase, stream, false);
    }

    /**
     * Sends a recognized phrase to the game on the server thread. Control commands are dropped if
     * the same one fired under 1,250 ms earlier; other phrases must be accepted by the current
     * utterance. When allowed, echo timing is observed before the utterance id is taken.
     */
    private static void emit(UUID player, String phrase, Stream stream, boolean allowLiveEcho) {
        if (phrase.isBlank() || bannedChant(phrase)) return;
        String control = SpeechCommandGuard.canonicalCommand(phrase);
        long now = System.currentTimeMillis();
        if (!control.isEmpty()) {
            // Repeats within the window are dropped: the same control at 0 ms and 900 ms fires
            // once, and again at 1,300 ms.
            if (control.equals(stream.lastControl) && now - stream.lastControlAt < 1_250) return;
            stream.lastControl = control; stream.lastControlAt = now;
        } else if (!stream.utterance.accept(phrase)) return;
        debugResult(stream, "emitted", phrase);
        String gamePhrase = phrase; ChantEchoUtterance echo = stream.echoUtterance;
        if (echo != null && control.isEmpty() && allowLiveEcho) {
            try {
                stream.chantRecognizer.setPartialWords(true);
                try { echo.observe(stream.chantRecognizer.getPartialResult()); }
                finally { stream.chantRecognizer.setPartialWords(false); }
            } catch (RuntimeException | LinkageError ex) { warn("Chant timing unavailable", ex); }
        }
        // The id is taken now so the server task works with the utterance the phrase was heard in.
        long utteranceId = stream.utterance.id();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer(); if (server == null) return;
        server.execute(() -> {
            ServerPlayer target = server.m_6846_().m_11259_(player);
            if (!current(player, stream) || target != stream.session.player()
                    || !target.m_6084_() || !ChantProfiles.micEnabled(target)
                    || !CursedFateBridge.isBattleMode(target)) return;
            // The game result is logged only to the debug capture; the echo callback lets the game
            // say whether the chant was accepted.
            String result = ChantServerEvents.spokenOutcome(
                    target, gamePhrase, utteranceId, echo == null ? null : echo::accepted);
            debugResult(stream, "game_result", result);
        });
    }

    /**
     * Synchronized so loads do not overlap. A load from an older generation does nothing and a
     * model already loaded is reused. It tries the high-accuracy model if enabled, then the
     * expanded-name model if enabled, then installs and loads the bundled model. Any failure of
     * the bundled path leaves ready false.
     */
    private static synchronized void prepareModel(long requestedGeneration) {
        if (requestedGeneration != generation) return;
        if (model != null) { ready = true; return; }
        try {
            Path configuredDirectory = FMLPaths.CONFIGDIR.get().resolve(ID);
            // Optional models fall back to the bundled model on any failure.
            if (ChantDamageConfig.highAccuracyVosk()) {
                Path accurate = configuredDirectory.resolve("vosk-model-en-us-0.22-lgraph");
                try {
                    if (VoskModelFiles.accurateAvailable(accurate)) {
                        model = new Model(accurate.toString());
                        ready = true;
                        LOGGER.info("Using Vosk model {}", "vosk-model-en-us-0.22-lgraph");
                        return;
                    }
                    LOGGER.warn("Optional Vosk model incomplete or missing at {}; using bundled model", accurate);
                } catch (IOException | RuntimeException | LinkageError ex) {
                    LOGGER.warn("Optional Vosk model unavailable; using bundled model", ex);
                }
            }
            if (ChantDamageConfig.expandedNameVosk()) {
                Path expanded = configuredDirectory.resolve("speechfate-expanded-names-v1");
                try {
                    if (VoskModelFiles.expandedNamesAvailable(expanded)) {
                        model = new Model(expanded.toString());
                        ready = true;
                        LOGGER.info("Using SpeechFate expanded-name Vosk model");
                        return;
                    }
                    LOGGER.warn("Expanded-name model missing or invalid at {}; using bundled model", expanded);
                } catch (IOException | RuntimeException | LinkageError ex) {
                    LOGGER.warn("Expanded-name model unavailable; using bundled model", ex);
                }
            }
            // Install the bundled adapted model from the mod resources if needed, then load it.
            Path directory = configuredDirectory.resolve("vosk-model-small-en-us-0.15-speechfate-v1");
            VoskModelFiles.ensureInstalled(directory, () ->
                    CursedFateVoicePlugin.class.getResourceAsStream(
                            "/assets/cursedfatevc/vosk-model-small-en-us-0.15.zip"));
            model = new Model(directory.toString());
            LOGGER.info("Using SpeechFate adapted lightweight Vosk model");
            ready = true;
        } catch (IOException | RuntimeException | LinkageError ex) {
            ready = false;
            LOGGER.warn("Vosk model unavailable", ex);
        }
    }

    /**
     * Removes all per-player state when a player leaves: closes the preview they own, saves their
     * recording, drops grammar and counters, then the session and stream.
     */
    public static synchronized void drop(UUID id) {
        if (echoOwner != null && echoOwner.m_20148_().equals(id)) stopEchoPreview();
        Recording current = recording; if (current != null && current.owner().m_20148_().equals(id)) saveRecording(current);
        GRAMMARS.remove(id); PACKETS.remove(id); INGRESS.remove(id); QUEUE_DROPS.remove(id); DECODED.remove(id); PREVIEWS.remove(id); invalidate(id);
    }

    /**
     * Stops everything when the voice server stops. The preview closes and any recording is saved
     * first; bumping generation with ready false makes queued tasks and pending model loads give
     * up. Streams close before the shared model so no recognizer outlives it.
     */
    private static synchronized void shutdown() {
        stopEchoPreview(); serverApi = null; automaticTest = false; automaticLan = false; Recording current = recording; if (current != null) saveRecording(current);
        ready = false; generation++;
        ELIGIBLE.clear();
        STREAMS.values().forEach(CursedFateVoicePlugin::closeStream);
        STREAMS.clear();
        GRAMMARS.clear();
        PACKETS.clear();
        INGRESS.clear();
        QUEUE_DROPS.clear();
        DECODED.clear();
        PREVIEWS.clear();
        Model retired = model; model = null;
        if (retired != null) retired.close();
    }

    /**
     * Per-player recognition state. Its monitor is held by process, idle flushes and closeStream;
     * the volatile fields are read without it by flushIdle and the liveness checks.
     */
    private static final class Stream implements AutoCloseable {
        final VoiceSession session;
        final OpusDecoder decoder;
        final Recognizer recognizer;
        Recognizer chantRecognizer;
        GrammarState currentGrammar;
        String lastPreview = "";
        long lastPreviewAt = 0L;
        long lastControlAt = 0L;
        String lastControl = "";
        String stable = "";
        int stableCount = 0;
        final VoiceControlWindow controls = new VoiceControlWindow();
        /**
         * Fixed at creation; a change of mode or grammar replaces the whole stream through
         * invalidate, except for grammar swaps done in process.
         */
        final VoiceBoundary boundary;
        final CursedSpeechRetry speechRetry = new CursedSpeechRetry();
        ChantAudioWindow echoAudio; ChantEchoUtterance echoUtterance; VoiceEchoPreview echoTarget; int echoTimingPoll;
        /**
         * Keeps chant audio when a private preview is attached, or when multiplayer echo is on for
         * a chant stream. Word output on the grammar recognizer is enabled only when audio is
         * kept, since timings are needed to cut clips.
         */
        void resetEcho(VoiceEchoPreview preview) {
            echoTarget = preview;
            // Chant audio is kept for the private preview, or for multiplayer echo on non-speech streams.
            echoAudio = preview == null && (session.cursedSpeech() || !ChantDamageConfig.multiplayerChantEcho()) ? null : new ChantAudioWindow();
            echoUtterance = null; chantRecognizer.setWords(echoAudio != null);
        }
        /**
         * Starts a new echo utterance when audio is kept. Its callback queues accepted audio on
         * the private preview only while that same preview is still the active one for this
         * player; with no preview it broadcasts to nearby players instead.
         */
        void nextEcho() { VoiceEchoPreview preview = echoTarget; echoUtterance = echoAudio == null ? null : new ChantEchoUtterance(echoAudio, currentGrammar.aliases(), (timing, samples, whisper) -> { if (echoOwner == session.player() && echoPreview == preview && preview != null) try { boolean accepted = preview.accept(timing, samples); debugResult(this, "echo_clip", accepted ? "stage=" + timing + " queued_samples=" + samples.length : "stage=" + timing + " queue_full"); } catch (RuntimeException | LinkageError ex) { warn("Chant echo queue failed", ex); } else if (preview == null) broadcastAcceptedEcho(this, timing, samples, whisper); }); }
        /**
         * Takes a fresh id from the shared counter.
         */
        final VoiceUtterance utterance = new VoiceUtterance(UTTERANCES.incrementAndGet());
        volatile boolean failed;
        volatile long lastPacket;
        volatile boolean pendingAudio;
        final AtomicBoolean idleQueued = new AtomicBoolean();
        boolean whisper;
        final SpeechGrammarBuffer speechGrammar = new SpeechGrammarBuffer();
        final ChantAudioWindow speechAudio;
        long speechStart; long lastAlternateAt; CursedSpeechMentions mentions;
        final SpeechMentionWindow mentionWindow = new SpeechMentionWindow();
        final SpeechEarlyDispatch earlySpeech = new SpeechEarlyDispatch();
        final QuotedSpeechContext quotedSpeech = new QuotedSpeechContext();
        /**
         * Silence gap that ends an utterance: 850 ms in speech mode, 450 ms in chant mode,
         * matching the VoiceBoundary settings.
         */
        long gapNs() { return session.cursedSpeech() ? 850_000_000L : 450_000_000L; }

        /**
         * Builds the decoder and two recognizers from the shared model. If either recognizer
         * fails, whatever was opened is closed, the decoder included, and the error is thrown
         * again to getOrCreateStream.
         */
        Stream(VoicechatApi api, Model model, GrammarState grammar, VoiceSession session) throws IOException {
            this.session = session;
            // Adaptive quiet-speech handling applies only to speech sessions and only when
            // configured.
            boundary = new VoiceBoundary(session.cursedSpeech() ? 850 : 450, session.cursedSpeech() && ChantDamageConfig.adaptiveQuietSpeech());
            speechAudio = session.cursedSpeech() ? new ChantAudioWindow() : null;
            currentGrammar = grammar;
            if (session.cursedSpeech()) mentions = new CursedSpeechMentions(grammar.techniqueNames(),
                    grammar.addresses(), grammar.names());
            this.decoder = api.createDecoder();
            Recognizer openedRecognizer = null;
            try {
                openedRecognizer = new Recognizer(model, 48000f);
                Recognizer openedChantRecognizer = new Recognizer(model, 48000f, grammar.json());
                recognizer = openedRecognizer;
                // Word timings on the dictation recognizer are needed in speech mode to cut
                // command clips.
                if (session.cursedSpeech()) recognizer.setWords(true);
                chantRecognizer = openedChantRecognizer;
                resetEcho(echoOwner == session.player() ? echoPreview : null); nextEcho();
            } catch (IOException | RuntimeException | Error ex) {
                try {
                    if (openedRecognizer != null) openedRecognizer.close();
                } finally {
                    decoder.close();
                }
                throw ex;
            }
        }

        /**
         * Nested finally blocks close all three native resources even if an earlier close throws.
         */
        @Override public void close() {
            try { recognizer.close(); }
            finally {
                try { chantRecognizer.close(); }
                finally { decoder.close(); }
            }
        }
    }
}
