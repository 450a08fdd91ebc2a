/*
 * Counts microphone frames and samples as they arrive. When the speechfate.transportProbe system
 * property is true, tick logs the running totals together with the voice client's state at most
 * once a second. frame updates atomic counters that tick only reads, and the totals are never
 * reset.
 */
package dev.sandy.cursedchant.voice;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Optional diagnostic that counts client microphone frames and logs the voice client state once a second. */
public final class ClientVoiceTransportProbe {
    /**
     * Read once at class load; Boolean.getBoolean is true only for the value "true", ignoring
     * case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("speechfate.transportProbe");
    private static final Logger LOGGER = LogManager.getLogger();
    private static final AtomicLong frames = new AtomicLong();
    private static final AtomicLong samples = new AtomicLong();

    private static long nextReport;

    private ClientVoiceTransportProbe() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    static void frame(ClientSoundEvent event) {
        short[] audio = event.getRawAudio();
        // Null or empty frames are not counted.
        if (audio == null || audio.length == 0) return;
        frames.incrementAndGet();
        samples.addAndGet(audio.length);
    }

    public static void tick() {
        if (!ENABLED) return;
        long now = System.nanoTime();
        // The first call reports at once; after that the subtraction keeps the comparison correct
        // even if nanoTime wraps.
        if (nextReport != 0L && now - nextReport < 0L) return;
        // Scheduled before the API check, so a missing API is retried a second later rather than
        // on every tick.
        nextReport = now + 1_000_000_000L;
        VoicechatClientApi api = CursedFateVoicePlugin.clientApi();
        if (api == null) return;
        LOGGER.info("SpeechFate transport: frames={} samples={} disconnected={} disabled={} muted={} ptt={} talking={}",
                frames.get(), samples.get(), api.isDisconnected(), api.isDisabled(), api.isMuted(),
                api.isPushToTalkKeyPressed(), api.isTalking());
    }
}
