// Stand-in for the voice chat mod (a host program no registry serves): its server and client part, written from this mod's calls.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

// The voice chat codec: 48 kHz mono Opus through concentus.
final class ConcentusOpus {
    static final int SAMPLE_RATE = 48_000;
    static final int MAX_PACKET = 1275;
    static final int MAX_FRAME = 960 * 6;

    private ConcentusOpus() {
    }

    static final class Encoder implements OpusEncoder {
        private final io.github.jaredmdobson.concentus.OpusEncoder encoder;

        Encoder() {
            try {
                encoder = new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus encoder unavailable", e);
            }
        }

        @Override
        public synchronized byte[] encode(short[] frame) {
            byte[] out = new byte[MAX_PACKET];
            try {
                int length = encoder.encode(frame, 0, frame.length, out, 0, out.length);
                return Arrays.copyOf(out, length);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus encoding failed", e);
            }
        }

        @Override
        public synchronized void resetState() {
            encoder.resetState();
        }

        @Override
        public void close() {
            // concentus holds no native resources.
        }
    }

    static final class Decoder implements OpusDecoder {
        private final io.github.jaredmdobson.concentus.OpusDecoder decoder;

        Decoder() {
            try {
                decoder = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus decoder unavailable", e);
            }
        }

        @Override
        public synchronized short[] decode(byte[] packet) {
            short[] out = new short[MAX_FRAME];
            try {
                int samples = decoder.decode(packet, 0, packet.length, out, 0, MAX_FRAME, false);
                return Arrays.copyOf(out, samples);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus decoding failed", e);
            }
        }

        @Override
        public void close() {
            // concentus holds no native resources.
        }
    }
}
