/*
 * Plays chant echo packets as Opus audio on entity channels attached to the sending player. It
 * keeps at most one playback per source UUID and four in total. accept either starts a Playback
 * through open or, when the same player is already playing, queues the packet behind it. tick then
 * decodes a few frames per playback on each call, filters and scales them, and closes any playback
 * whose source, volume or data fails. A playback that finishes normally hands its queue to open,
 * so queued bursts play in order through one shared deque; ACTIVE, clock and lastWarning are
 * static state shared by all these calls.
 */
package dev.sandy.cursedchant.voice;

import com.mojang.logging.LogUtils;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.audiochannel.ClientEntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import dev.sandy.cursedchant.ChantClientConfig;
import dev.sandy.cursedchant.ChantNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/** Plays received chant echoes through client entity audio channels, one per source player. */
public final class ChantVoicePlayback {
    /**
     * Cap on simultaneous playbacks; accept and open both refuse a new source once ACTIVE holds
     * this many.
     */
    private static final int MAX_ACTIVE = 4;

    private static final Map<UUID, Playback> ACTIVE = new HashMap<>();
    /**
     * Tick counter of which only the low bit is used; wrapping past Integer.MAX_VALUE still
     * alternates odd and even.
     */
    private static int clock;
    /**
     * System.nanoTime of the last logged warning, 0 until the first one.
     */
    private static long lastWarning;

    private ChantVoicePlayback() {
    }

    private static final class Playback {
        final ChantNetwork.ChantEcho packet;
        final Player source;
        final OpusDecoder decoder;
        final ClientEntityAudioChannel channel;
        final ChantReverb filter;
        final ArrayDeque<ChantNetwork.ChantEcho> pending;
        /**
         * offset is the index of the next frame of packet to decode; tail counts silent frames
         * already played after the last one.
         */
        int offset;
        int tail;

        Playback(ChantNetwork.ChantEcho packet, Player source, OpusDecoder decoder, ClientEntityAudioChannel channel,
                 ArrayDeque<ChantNetwork.ChantEcho> pending) {
            this.packet = packet;
            this.source = source;
            this.decoder = decoder;
            this.channel = channel;
            this.pending = pending;
            this.filter = new ChantReverb(packet.stage());
        }

        /**
         * Plays an empty array on the channel, then closes the decoder; each step is caught
         * separately so a failing channel still lets the decoder close.
         */
        void close() {
            try { channel.play(new short[0]); } catch (RuntimeException | LinkageError ignored) {}
            try { decoder.close(); } catch (RuntimeException | LinkageError ignored) {}
        }
    }

    /**
     * Returns the player to play from, or null when echoes are off, the voice API is missing,
     * disabled, disconnected or in a group, the world or local player is absent, either player
     * fails its checks, the sender is the local player, or a value from both players exceeds
     * packet.range(); tick stops a playback once this no longer returns the same Player object.
     */
    private static Player source(VoicechatClientApi api, ChantNetwork.ChantEcho packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (!ChantClientConfig.playChantEchoes() || api == null || api.isDisabled() || api.isDisconnected()
                || api.getGroup() != null || mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91074_.m_5833_()
                || api.isDisabled(packet.source()) || api.isDisconnected(packet.source())) return null;
        Player source = mc.f_91073_.m_46003_(packet.source());
        if (source == null || source == mc.f_91074_ || !source.m_6084_() || source.m_5833_()
                || source.m_20270_(mc.f_91074_) > packet.range()) return null;
        return source;
    }

    /**
     * Non-finite or non-positive volume gives 0, which callers treat as muted; otherwise volume is
     * capped at 1 and scaled by 0.55 for stage 3 or 0.4 for other stages, so 2.0 at stage 3 gives
     * 0.55 and 0.5 at stage 1 gives 0.2.
     */
    static double gain(double volume, int stage) {
        if (!Double.isFinite(volume) || volume <= 0.0) return 0.0;
        return Math.min(1.0, volume) * (stage == 3 ? 0.55 : 0.4);
    }

    /** Limits how many echo bursts and frames may wait behind the one playing. */
    static boolean canQueue(int clips, int frames, int incoming) {
        // With two clips queued and 200 frames waiting, a 50-frame packet fits exactly at 250 and
        // a 51-frame one is refused; once three clips are queued nothing more is accepted.
        return clips < 3 && frames >= 0 && incoming > 0
                && incoming <= 150
                && frames + incoming <= 250;
    }

    public static void accept(ChantNetwork.ChantEcho packet) {
        VoicechatClientApi api = CursedFateVoicePlugin.clientApi();
        try {
            Player source = source(api, packet);
            if (source == null || gain(api.getVolumeConfig().getVolume(packet.source()), packet.stage()) == 0.0) return;
            Playback current = ACTIVE.get(packet.source());
            // Same Player object still playing, so the packet is queued instead of interrupting;
            // frames counts every queued frame plus those not yet decoded from the current packet,
            // and a refused packet is dropped silently.
            if (current != null && current.source == source) {
                int frames = current.pending.stream().mapToInt(p -> p.frames().size()).sum()
                        + current.packet.frames().size() - current.offset;
                if (canQueue(current.pending.size(), frames, packet.frames().size())) current.pending.addLast(packet);
                return;
            }
            // A different Player object under the same UUID replaces the old playback, which is
            // closed first so its slot is free.
            if (current != null) {
                ACTIVE.remove(packet.source());
                current.close();
            }
            if (ACTIVE.size() >= MAX_ACTIVE) return;
            open(api, packet, new ArrayDeque<>());
        } catch (RuntimeException | LinkageError ex) {
            warn(ex);
        }
    }

    private static void warn(Throwable ex) {
        long now = System.nanoTime();
        // Logs at most once every 30 seconds, and only the exception's class name.
        if (lastWarning == 0L || now - lastWarning >= 30_000_000_000L) {
            lastWarning = now;
            LogUtils.getLogger().warn("SpeechFate: chant playback unavailable ({})", ex.getClass().getSimpleName());
        }
    }

    private static void open(VoicechatClientApi api, ChantNetwork.ChantEcho packet,
            ArrayDeque<ChantNetwork.ChantEcho> pending) {
        OpusDecoder decoder = null;
        try {
            Player source = source(api, packet);
            if (source == null || gain(api.getVolumeConfig().getVolume(packet.source()), packet.stage()) == 0.0) return;
            // open is also reached from tick after the old entry was removed, so the cap is
            // checked again here; an existing key is allowed because put replaces it.
            if (ACTIVE.size() >= MAX_ACTIVE && !ACTIVE.containsKey(packet.source())) return;
            // Each playback gets a new random channel id, so a restart never reuses a channel.
            ClientEntityAudioChannel channel = api.createEntityAudioChannel(UUID.randomUUID(), api.fromEntity(source));
            if (channel == null) return;
            channel.setDistance(packet.range());
            channel.setWhispering(packet.whisper());
            decoder = api.createDecoder();
            if (decoder == null) return;
            Playback old = ACTIVE.put(packet.source(), new Playback(packet, source, decoder, channel, pending));
            // The Playback now owns the decoder; nulling it keeps the finally block from closing
            // it.
            decoder = null;
            if (old != null) old.close();
        } catch (RuntimeException | LinkageError ex) {
            warn(ex);
        } finally {
            if (decoder != null) {
                try { decoder.close(); } catch (RuntimeException | LinkageError ex) { warn(ex); }
            }
        }
    }

    public static void tick() {
        VoicechatClientApi api = CursedFateVoicePlugin.clientApi();
        // Alternates 2 and 3 frames per playback per tick, which is 5 frames every two ticks.
        int count = 2 + (clock++ & 1);
        // Iterates a snapshot because the loop removes entries and open may insert one; an entry
        // inserted here is first ticked on the next call.
        for (Map.Entry<UUID, Playback> entry : new ArrayList<>(ACTIVE.entrySet())) {
            Playback p = entry.getValue();
            boolean done = false;
            boolean completed = false;
            try {
                if (source(api, p.packet) != p.source) {
                    done = true;
                } else {
                    double gain = gain(api.getVolumeConfig().getVolume(entry.getKey()), p.packet.stage());
                    if (gain == 0.0) done = true;
                    for (int i = 0; i < count && !done; i++) {
                        short[] pcm;
                        if (p.offset < p.packet.frames().size()) {
                            pcm = p.decoder.decode(p.packet.frames().get(p.offset++));
                        } else if (p.pending.isEmpty() && p.tail++ < (p.packet.stage() == 3 ? 80 : 4)) {
                            pcm = new short[960];
                        } else {
                            completed = true;
                            done = true;
                            break;
                        }
                        // Anything other than a 960-sample frame ends the playback without
                        // starting the queue.
                        if (pcm == null || pcm.length != 960) {
                            done = true;
                            break;
                        }
                        short[] filtered = p.filter.process(pcm);
                        for (int j = 0; j < filtered.length; j++) {
                            // gain is at most 0.55, so the rounded product always fits back into a
                            // short.
                            filtered[j] = (short) Math.round(filtered[j] * gain);
                        }
                        p.channel.play(filtered);
                    }
                }
            } catch (RuntimeException | LinkageError ex) {
                done = true;
                warn(ex);
            }
            if (done) {
                ACTIVE.remove(entry.getKey());
                p.close();
                // Only a normal finish starts the next queued packet, and that packet reuses the
                // same deque as its queue.
                if (completed && !p.pending.isEmpty()) open(api, p.pending.removeFirst(), p.pending);
            }
        }
    }

    public static void clear() {
        ACTIVE.values().forEach(Playback::close);
        ACTIVE.clear();
    }
}
