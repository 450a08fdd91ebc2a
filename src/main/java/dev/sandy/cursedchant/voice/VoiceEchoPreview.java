/*
 * Plays chant clips back to one connection through a Simple Voice Chat static channel. accept
 * queues stage-tagged sample arrays. A single shared scheduler thread calls drainTail every 20 ms,
 * and each call sends one 960-sample frame through a ChantReverb and the Opus encoder. When the
 * queue is empty, silence frames are sent so the reverb can decay: 80 after stage 3, otherwise 4.
 * Then finish flushes the channel and resets the encoder and filter. All mutable state is guarded
 * by the instance lock that drainTail, accept and close share.
 */
package dev.sandy.cursedchant.voice;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;

/**
 * Serialized Simple Voice Chat sender for chant previews.
 *
 * A tail of silence after each chant lets the filter's effects decay without truncation.
 */
final class VoiceEchoPreview implements AutoCloseable {
    private static final int TAIL_FRAMES = 80; // silence frames after stage-3 audio drains
    private static final short[] SILENCE = new short[960];
    private final StaticAudioChannel channel;
    private final OpusEncoder encoder;
    /**
     * One daemon thread is shared by every preview, so all previews drain one after another, and
     * the thread does not keep the JVM alive.
     */
    private static final ScheduledThreadPoolExecutor TAIL = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "SpeechFate-EchoTail"); t.setDaemon(true); return t;
    });
    static { TAIL.setRemoveOnCancelPolicy(true); }
    private final ScheduledFuture<?> tailTask;
    private ChantReverb filter = new ChantReverb(1);
    private int stage = 1;
    private record Clip(int stage, short[] samples) {}
    private final ArrayDeque<Clip> queue = new ArrayDeque<>();
    private int offset;
    private int queuedSamples;
    private boolean speaking;
    private int tailFrames;
    private boolean closed;

    VoiceEchoPreview(VoicechatServerApi api, ServerPlayer source, VoicechatConnection connection) {
        this(api, source, connection, () -> true);
    }

    VoiceEchoPreview(VoicechatServerApi api, ServerPlayer source, VoicechatConnection connection,
            BooleanSupplier active) {
        this.channel = api.createStaticAudioChannel(UUID.randomUUID(),
                api.fromServerLevel(source.m_284548_()), connection);
        if (channel == null) throw new IllegalStateException("Voice monitor channel unavailable");
        // The supplier is checked through the channel's receiver filter.
        channel.setFilter(receiver -> active.getAsBoolean());
        this.encoder = api.createEncoder();
        if (encoder == null) throw new IllegalStateException("Voice encoder unavailable");
        this.tailTask = TAIL.scheduleWithFixedDelay(this::drainTail, 20, 20, TimeUnit.MILLISECONDS);
    }

    synchronized boolean accept(int stage, short[] samples) {
        if (closed || stage < 1 || stage > 3 || samples.length == 0
                || queuedSamples + samples.length > 32_000 * 6) return false;
        queue.add(new Clip(stage, samples));
        queuedSamples += samples.length;
        return true;
    }

    private void send(short[] frame) {
        byte[] opus = encoder.encode(filter.process(frame));
        if (opus != null && opus.length > 0) channel.send(opus);
    }

    private synchronized void drainTail() {
        if (closed || (!speaking && queue.isEmpty())) return;
        try {
            if (!queue.isEmpty()) {
                short[] frame = new short[960];
                Clip clip = queue.peek();
                // A fresh reverb is created at the start of every clip, so its state carries
                // across frames within a clip but never between clips.
                if (offset == 0) {
                    stage = clip.stage();
                    filter = new ChantReverb(stage);
                }
                // The last frame of a clip is zero-padded to 960 samples.
                int copied = Math.min(frame.length, clip.samples().length - offset);
                System.arraycopy(clip.samples(), offset, frame, 0, copied);
                offset += copied;
                // Room is released as samples are sent, so accept can take new clips during
                // playback.
                queuedSamples -= copied;
                if (offset == clip.samples().length) {
                    queue.remove();
                    offset = 0;
                }
                send(frame);
                speaking = true;
                tailFrames = 0;
                return;
            }
            // stage still holds the last clip's stage, which chooses the tail length.
            int tail = stage == 3 ? TAIL_FRAMES : 4;
            if (tailFrames < tail) {
                send(SILENCE);
                tailFrames++;
            } else {
                finish();
            }
        } catch (RuntimeException | LinkageError e) {
            close();
            LogManager.getLogger().warn("Voice filter tail stopped ({})", e.getClass().getSimpleName());
        }
    }

    private void finish() {
        if (!speaking) return;
        speaking = false;
        tailFrames = 0;
        channel.flush();
        encoder.resetState();
        filter = new ChantReverb(1);
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        // cancel(false) does not interrupt a drain in progress; because both methods are
        // synchronized, close waits for that drain to finish.
        tailTask.cancel(false);
        try {
            if (speaking) channel.flush();
        } catch (RuntimeException | LinkageError e) {
            LogManager.getLogger().warn("Could not flush voice monitor ({})", e.getClass().getSimpleName());
        } finally {
            // Runs even if flushing fails, so the queue is always emptied and the encoder always
            // closed.
            queue.clear();
            queuedSamples = 0;
            try {
                encoder.close();
            } catch (RuntimeException | LinkageError e) {
                LogManager.getLogger().warn("Could not close monitor encoder ({})", e.getClass().getSimpleName());
            }
        }
    }
}
