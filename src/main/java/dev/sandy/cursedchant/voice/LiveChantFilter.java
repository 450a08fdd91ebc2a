/*
 * Keeps a short-lived entry per speaker UUID for chant stages 1 and 2. While an entry is fresh,
 * receive passes that speaker's incoming voice frames through the speaker's own ChantReverb. state
 * refreshes or removes entries, and an entry expires unless it is refreshed within TTL_NS. The map
 * is concurrent, and each filter is used under its own lock.
 */
package dev.sandy.cursedchant.voice;

import com.mojang.logging.LogUtils;

import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;

import dev.sandy.cursedchant.ChantClientConfig;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Applies the chant reverb to live voice received from speakers in an active chant stage. */
public final class LiveChantFilter {
    private static final long TTL_NS = 1_500_000_000L;
    private static final ConcurrentHashMap<UUID, State> ACTIVE = new ConcurrentHashMap<>();

    private record State(int stage, long expiry, ChantReverb filter, AtomicBoolean reported) {}

    private LiveChantFilter() {
    }

    /**
     * Any stage outside 1 and 2 removes the speaker, and expired entries are purged first. At most
     * 64 speakers are tracked: a new one beyond that is ignored while known ones still refresh. An
     * unchanged stage keeps the filter and log flag so the effect runs on across refreshes, while
     * a new stage starts both afresh.
     */
    public static void state(UUID source, int stage) {
        if (stage < 1 || stage > 2) {
            ACTIVE.remove(source);
            return;
        }
        long now = System.nanoTime();
        ACTIVE.entrySet().removeIf(e -> e.getValue().expiry() < now);
        if (ACTIVE.size() >= 64 && !ACTIVE.containsKey(source)) return;
        ACTIVE.compute(source, (id, old) -> new State(stage, now + TTL_NS,
                old == null || old.stage() != stage ? new ChantReverb(stage) : old.filter(),
                old == null || old.stage() != stage ? new AtomicBoolean() : old.reported()));
    }

    static void receive(ClientReceiveSoundEvent.EntitySound event) {
        if (!ChantClientConfig.playChantEchoes() || event.getVoicechat().isDisabled() || event.getVoicechat().getGroup() != null) return;
        UUID source = event.getEntityId();
        // Only audio whose channel id equals the entity id is filtered, so other channels on the
        // same entity, such as chant echoes played with random ids, pass unchanged.
        if (!source.equals(event.getId())) return;
        State state = ACTIVE.get(source);
        if (state == null) return;
        if (System.nanoTime() > state.expiry()) {
            // The two-argument remove leaves in place an entry that state has just replaced.
            ACTIVE.remove(source, state);
            return;
        }
        short[] pcm = event.getRawAudio();
        if (pcm == null || pcm.length != 960) return;
        // The filter keeps state between frames, so calls on it are serialised.
        synchronized (state.filter()) {
            event.setRawAudio(state.filter().process(pcm));
        }
        // Logs once per state entry, and again only after a stage change creates a new flag.
        if (state.reported().compareAndSet(false, true)) {
            LogUtils.getLogger().info("SpeechFate: live chant filter stage={} applied", state.stage());
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }
}
