// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder extends AutoCloseable {
    // One 960-sample frame of 48 kHz mono 16-bit audio to one Opus packet.
    byte[] encode(short[] frame);

    void resetState();

    @Override
    void close();
}
