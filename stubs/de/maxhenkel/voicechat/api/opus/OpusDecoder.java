// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder extends AutoCloseable {
    // One Opus packet to 48 kHz mono 16-bit samples.
    short[] decode(byte[] packet);

    @Override
    void close();
}
