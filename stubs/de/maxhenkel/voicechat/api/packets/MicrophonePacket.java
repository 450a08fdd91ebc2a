// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api.packets;

public final class MicrophonePacket {
    private final byte[] opusEncodedData;
    private final boolean whispering;

    public MicrophonePacket(byte[] opusEncodedData, boolean whispering) {
        this.opusEncodedData = opusEncodedData;
        this.whispering = whispering;
    }

    public byte[] getOpusEncodedData() {
        return opusEncodedData;
    }

    public boolean isWhispering() {
        return whispering;
    }
}
