/*
 * Keeps the last six seconds of audio (48,000 samples per second) in a ring buffer and cuts out
 * the stretch where a recognised phrase was spoken, using per-word timings parsed from recogniser
 * JSON. append fills the buffer, words turns JSON into sample-position Words, and locate or
 * takeCommand find a phrase's Span. clip then copies that span out with short fades. Positions are
 * absolute sample counts, so a span is usable only while it is still within the last CAPACITY
 * samples. All instance state is accessed under the window's lock.
 */
package dev.sandy.cursedchant.voice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.VoiceChantAliases;

import java.util.ArrayList;
import java.util.List;

final class ChantAudioWindow {
    private static final int RATE = 48000;
    private static final int CAPACITY = 6 * RATE;
    /**
     * Absolute sample n lives at index n % CAPACITY. After 288,000 samples, each write overwrites
     * the oldest audio.
     */
    private final short[] audio = new short[CAPACITY];
    /**
     * Total samples ever appended; it never decreases and is also the absolute position of the
     * next sample.
     */
    private long samples;
    /**
     * End of the last span returned by take. Later take calls only match words starting at or
     * after it, so one utterance is never returned twice.
     */
    private long playedUntil;

    record Word(String text, long start, long end) {
    }

    record Span(long start, long end) {
    }

    synchronized void append(short[] pcm) {
        for (short sample : pcm) {
            audio[(int) (samples % CAPACITY)] = sample;
            ++samples;
        }
    }

    synchronized long sampleCount() {
        return samples;
    }

    synchronized short[] recognitionSpan(long start) {
        return recognitionSpan(start, 4);
    }

    /**
     * Returns everything from start up to now. It returns an empty array when start was already
     * overwritten, is not yet recorded, or the span exceeds maxSeconds (capped at 6). Example:
     * with samples 300,000 and start 100,000 the span is 200,000, which is above 4 × 48,000 =
     * 192,000, so the default call returns empty.
     */
    synchronized short[] recognitionSpan(long start, int maxSeconds) {
        if (start < Math.max(0, samples - CAPACITY) || start >= samples
                || samples - start > (long) RATE * Math.min(6, maxSeconds)) return new short[0];
        short[] span = new short[(int) (samples - start)];
        for (int i = 0; i < span.length; ++i) span[i] = audio[(int)((start + i) % CAPACITY)];
        return span;
    }

    /**
     * Converts each word's start and end seconds to sample positions, so 1.25 s becomes 60,000. A
     * missing field, non-number, backwards or oversized timing, more than 256 words or any parse
     * failure rejects the whole message with an empty list, never a partial one.
     */
    static List<Word> words(String json) {
        List<Word> words = new ArrayList<>();
        try {
            var root = JsonParser.parseString(json).getAsJsonObject();
            // A final result is preferred over a partial one when both keys exist.
            JsonArray results = root.has("result") ? root.getAsJsonArray("result")
                    : root.getAsJsonArray("partial_result");
            if (results == null || results.size() > 256) return List.of();
            for (JsonElement element : results) {
                var word = element.getAsJsonObject();
                double start = word.get("start").getAsDouble();
                double end = word.get("end").getAsDouble();
                if (!Double.isFinite(start) || !Double.isFinite(end) || start < 0
                        || end <= start || end > Long.MAX_VALUE / (double) RATE) return List.of();
                words.add(new Word(word.get("word").getAsString(),
                        Math.round(start * RATE), Math.round(end * RATE)));
            }
        } catch (RuntimeException error) {
            return List.of();
        }
        return List.copyOf(words);
    }

    /**
     * Tries every non-[unk] word at or after `after` as a phrase start and grows the text one word
     * at a time, up to 32 words. At each step it compares VoicePhraseMatch.exact of the text with
     * phrase. Returns the single matching span, or null when nothing matches or two different
     * spans match, so an ambiguous phrase is never clipped.
     */
    static Span locate(VoiceChantAliases.Grammar grammar, List<Word> words,
                       String phrase, long after) {
        Span match = null;
        for (int i = 0; i < words.size(); i++) {
            Word first = words.get(i);
            if (first.start() < after || first.text().equals("[unk]")) continue;
            var text = new StringBuilder();
            for (int j = i; j < words.size() && j < i + 32; j++) {
                Word word = words.get(j);
                // Words may overlap the previous one by at most 30 ms.
                if (word.text().equals("[unk]") || j > i
                        && word.start() < words.get(j - 1).end() - RATE * 3 / 100) break;
                if (j > i) text.append(' ');
                text.append(word.text());
                // A mismatch keeps extending rather than stopping, because a longer run may still
                // resolve to the phrase.
                if (!phrase.equals(VoicePhraseMatch.exact(grammar, text.toString())))
                    continue;
                Span candidate = new Span(first.start(), word.end());
                if (match != null && !match.equals(candidate)) return null;
                match = candidate;
            }
        }
        return match;
    }

    /**
     * Like locate, but compares ChantEngine.normalize text directly and ignores playedUntil
     * without advancing it. It returns an empty array both on ambiguity and on no match.
     */
    synchronized short[] takeCommand(List<Word> words, String phrase) {
        String expected = ChantEngine.normalize(phrase);
        Span found = null;
        for (int i = 0; i < words.size(); i++) {
            var text = new StringBuilder();
            for (int j = i; j < words.size() && j < i + 32; j++) {
                Word word = words.get(j);
                if (word.text().equals("[unk]") || j > i
                        && word.start() < words.get(j - 1).end() - RATE * 3 / 100) break;
                if (j > i) text.append(' ');
                text.append(ChantEngine.normalize(word.text()));
                String candidate = text.toString();
                if (expected.equals(candidate)) {
                    Span commandSpan = new Span(words.get(i).start(), word.end());
                    if (found != null && !found.equals(commandSpan)) return new short[0];
                    found = commandSpan;
                    // Only the shortest match from each start counts.
                    break;
                }
                // Stops a start once the text so far is no longer a word-wise prefix of expected.
                // With expected "a b c", "a b" keeps going but "a x" stops.
                if (!expected.startsWith(candidate + ' ')) break;
            }
        }
        return clip(found);
    }

    synchronized short[] take(VoiceChantAliases.Grammar grammar, List<Word> words,
                              String phrase) {
        Span span = locate(grammar, words, phrase, playedUntil);
        short[] output = clip(span);
        // playedUntil moves only on success, so a phrase that is not yet buffered is retried on
        // later calls.
        if (output.length > 0) playedUntil = span.end();
        return output;
    }

    /**
     * Rejects null, overwritten, not-yet-recorded, empty or over-three-second (144,000-sample)
     * spans. It then fades each end linearly over FRAME / 4 = 240 samples, or over half the clip
     * if that is shorter.
     */
    private short[] clip(Span span) {
        if (span == null || span.start() < Math.max(0, samples - CAPACITY)
                || span.end() > samples
                || span.end() <= span.start() || span.end() - span.start() > 3L * RATE)
            return new short[0];
        short[] output = new short[(int)(span.end() - span.start())];
        for (int i = 0; i < output.length; ++i)
            output[i] = audio[(int)((span.start() + i) % CAPACITY)];
        int fade = Math.min(ChantReverb.FRAME / 4, output.length / 2);
        for (int i = 0; i < fade; i++) {
            // Sample i from either end is scaled by i / fade. The outermost samples become 0, and
            // with fade 240 sample 120 is halved.
            output[i] = (short)(output[i] * i / fade);
            output[output.length - 1 - i] =
                    (short)(output[output.length - 1 - i] * i / fade);
        }
        return output;
    }
}
