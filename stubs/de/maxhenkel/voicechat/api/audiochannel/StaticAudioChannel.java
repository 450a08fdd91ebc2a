// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.ServerPlayer;

import java.util.function.Predicate;

// Sends Opus frames to one player's client, with no position.
public interface StaticAudioChannel {
    // Frames reach the receiver only while the filter accepts it.
    void setFilter(Predicate<ServerPlayer> filter);

    void send(byte[] opusFrame);

    // Marks the end of a burst of frames.
    void flush();
}
