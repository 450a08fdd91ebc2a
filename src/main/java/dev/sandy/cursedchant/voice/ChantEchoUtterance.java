/*
 * Queues the chant stages accepted for one utterance and emits, for each, the window audio where
 * its phrase was spoken once recogniser timings locate it. accepted adds stages and observe
 * supplies new word timings, and both then drain. drain hands each located clip to the output with
 * its stage number and the whisper flag. Stages not yet located stay pending until a later
 * observe.
 */
package dev.sandy.cursedchant.voice;

import dev.sandy.cursedchant.core.VoiceChantAliases;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

final class ChantEchoUtterance {
    @FunctionalInterface
    interface EchoOutput {
        void accept(int stage, short[] pcm, boolean whisper);
    }

    private record Stage(int number, String phrase) {
    }

    private final ChantAudioWindow audio;
    private final List<Stage> pending = new ArrayList<>();
    private List<ChantAudioWindow.Word> words = List.of();
    /**
     * Once a disallowed packet sets this, it stays set: pending is cleared, accepted adds nothing,
     * and drain emits nothing for the rest of this object's life.
     */
    private boolean suppressed;
    /**
     * Sticky: after one whispered packet, every later emitted stage is flagged as whispered.
     */
    private boolean whisper;
    private final VoiceChantAliases.Grammar grammar;
    private final EchoOutput output;

    ChantEchoUtterance(ChantAudioWindow audio, VoiceChantAliases.Grammar grammar,
                       BiConsumer<Integer, short[]> output) {
        // Adapts a two-argument consumer by dropping the whisper flag.
        this(audio, grammar, (stage, pcm, whisper) -> output.accept(stage, pcm));
    }

    ChantEchoUtterance(ChantAudioWindow audio, VoiceChantAliases.Grammar grammar, EchoOutput output) {
        this.audio = audio;
        this.grammar = grammar;
        this.output = output;
    }

    synchronized void markPacket(boolean allowed, boolean whispered) {
        whisper |= whispered;
        if (!allowed) {
            suppressed = true;
            pending.clear();
        }
    }

    synchronized void observe(String json) {
        List<ChantAudioWindow.Word> timed = ChantAudioWindow.words(json);
        // A message with no usable timings keeps the previous words, so pending stages can still
        // match against them.
        if (!timed.isEmpty()) words = timed;
        drain();
    }

    synchronized boolean awaitingTiming() { return !pending.isEmpty(); }

    synchronized void accepted(int first, List<String> phrases) {
        if (suppressed) return;
        for (int i = 0; i < phrases.size(); i++)
            pending.add(new Stage(first + i, phrases.get(i)));
        drain();
    }

    /**
     * Stages are tried in queue order, and each success advances the window's playedUntil. A stage
     * whose phrase lies before an already emitted one can then no longer be located.
     */
    private void drain() {
        if (suppressed) return;
        var iterator = pending.iterator();
        while (iterator.hasNext()) {
            Stage stage = iterator.next();
            short[] pcm = audio.take(grammar, words, stage.phrase());
            if (pcm.length == 0) continue;
            iterator.remove();
            output.accept(stage.number(), pcm, whisper);
        }
    }
}
