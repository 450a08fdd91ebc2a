/*
 * Detects the end of an utterance from 16-bit PCM frames. accept returns true once when, after at
 * least one loud frame, the quiet frames that follow add up to quietLimit samples. The loudness
 * threshold is fixed, or in adaptive mode is derived from a rolling noise floor and the peak frame
 * level since the last reset. reset clears the utterance state but keeps the noise history.
 */
package dev.sandy.cursedchant.voice;

import java.util.Arrays;

final class VoiceBoundary {
    static final long GAP_NS = 450_000_000L;
    static final long SPEECH_GAP_NS = 850_000_000L;
    private static final int QUIET_RMS = 180;

    private final int quietLimit;
    private final int[] noise;
    private final int[] sortedNoise;
    private int noiseIndex;
    private int noiseCount;
    private int noiseFloor;
    private int peak;
    private boolean voiced;
    private int quietSamples;

    VoiceBoundary() {
        this(450);
    }

    VoiceBoundary(int quietMillis) {
        this(quietMillis, false);
    }

    VoiceBoundary(int quietMillis, boolean adaptive) {
        // 48 samples per millisecond, so the default 450 ms is 21600 samples.
        this.quietLimit = 48 * quietMillis;
        this.noise = adaptive ? new int[64] : null;
        this.sortedNoise = adaptive ? new int[64] : null;
    }

    boolean accept(short[] pcm) {
        if (pcm.length == 0) return false;
        long energy = 0;
        for (short sample : pcm) energy += (long) sample * sample;
        int threshold = QUIET_RMS;
        if (noise != null) {
            int rms = (int) Math.sqrt((double) energy / pcm.length);
            noise[noiseIndex++ % noise.length] = rms;
            if (noiseIndex >= noise.length) noiseIndex = 0;
            noiseCount = Math.min(noise.length, noiseCount + 1);
            if (noiseCount >= 10 && noiseIndex % 4 == 0) {
                System.arraycopy(noise, 0, sortedNoise, 0, noiseCount);
                Arrays.sort(sortedNoise, 0, noiseCount);
                // The noise floor is the level one eighth of the way up the sorted recent levels
                // (up to 64), recomputed every fourth frame once ten exist.
                noiseFloor = sortedNoise[noiseCount / 8];
            }
            peak = Math.max(peak, rms);
            // For example, floor 200 and peak 1000 give max(180, 262) = 262; while no frame has
            // reached 600, the base drops to 80.
            threshold = Math.max(peak < 600 ? 80 : QUIET_RMS,
                    Math.min(4096, noiseFloor * 5 / 4 + 12));
        }
        // Comparing the sum of squares with threshold² × length is the same RMS test without a
        // square root.
        if (energy >= (long) threshold * threshold * pcm.length) {
            voiced = true;
            // A loud frame restarts the quiet count, so only an unbroken quiet run ends the
            // utterance.
            quietSamples = 0;
            return false;
        }
        if (!voiced) return false;
        quietSamples += pcm.length;
        if (quietSamples >= quietLimit) {
            reset();
            return true;
        }
        return false;
    }

    void reset() {
        voiced = false;
        quietSamples = 0;
        peak = 0;
    }
}
