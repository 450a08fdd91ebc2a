// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api.audiochannel;

// Plays 48 kHz mono 16-bit audio on the client from an entity's position.
public interface ClientEntityAudioChannel {
    void setDistance(float distance);

    void setWhispering(boolean whispering);

    void play(short[] rawAudio);
}
