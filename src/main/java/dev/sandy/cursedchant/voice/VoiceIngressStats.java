/*
 * Counts incoming voice packets with atomic counters, so any thread can record while another
 * reads. snapshot reads each counter separately, so the four values may not come from the same
 * instant.
 */
package dev.sandy.cursedchant.voice;

import java.util.concurrent.atomic.AtomicLong;

public final class VoiceIngressStats {
    public record Snapshot(long events, long audio, long rejected, long submitted) {}

    static final Snapshot EMPTY = new Snapshot(0, 0, 0, 0);
    private final AtomicLong events = new AtomicLong();
    private final AtomicLong audio = new AtomicLong();
    private final AtomicLong rejected = new AtomicLong();
    private final AtomicLong submitted = new AtomicLong();

    /**
     * Every packet counts as an event, but only non-empty payloads count as audio; the result
     * tells the caller which it was.
     */
    boolean received(byte[] opus) { events.incrementAndGet(); if (opus == null || opus.length == 0) return false; audio.incrementAndGet(); return true; }
    void reject(boolean opus) { if (opus) rejected.incrementAndGet(); }
    void submitted() { submitted.incrementAndGet(); }
    Snapshot snapshot() { return new Snapshot(events.get(), audio.get(), rejected.get(), submitted.get()); }
}
