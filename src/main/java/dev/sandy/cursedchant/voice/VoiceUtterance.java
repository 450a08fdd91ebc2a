/*
 * Tracks the current utterance id and the phrases already emitted for it, so each non-blank phrase
 * is accepted once until next starts a new id.
 */
package dev.sandy.cursedchant.voice;

import java.util.HashSet;
import java.util.Set;

final class VoiceUtterance {
    private long id;
    private final Set<String> emitted = new HashSet<>();

    VoiceUtterance(long firstId) { id = firstId; }

    long id() { return id; }

    boolean accept(String phrase) {
        return !phrase.isBlank() && emitted.add(phrase);
    }

    void next(long id) {
        this.id = id;
        emitted.clear();
    }
}
