/*
 * Buffers up to 120 seconds of mono 16-bit audio at 48,000 samples per second, together with a
 * tab-separated event log. Each log row stores the audio sample offset at that moment, so the two
 * can be lined up. Times are System.nanoTime values measured from started. Every public method
 * holds the instance lock. After discard or save the object is closed and records nothing more.
 */
package dev.sandy.cursedchant.voice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Temporary diagnostic recording.
 *
 * Captured audio is written to voice.wav and recognition events to recognition.tsv,
 * aligned by sample offset.
 */
final class VoiceDebugCapture {
    private static final int RATE = 48_000;
    private static final int SECONDS = 120;
    /**
     * 48,000 × 120 × 2 = 11,520,000 bytes of audio.
     */
    private static final int MAX_BYTES = RATE * SECONDS * Short.BYTES;
    private static final int MAX_LINE_CHARS = 256_000;

    private final long started;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private final StringBuilder trace = new StringBuilder("elapsed_ms\tsample_offset\tevent\ttext\n");
    private long lastPacket;
    private boolean closed;

    VoiceDebugCapture(long started) { this.started = started; }

    synchronized int remainingSeconds(long now) {
        if (closed) return 0;
        // The smaller of the time left and the room left in the buffer, converted to nanoseconds.
        // With 9,600,000 bytes buffered, 1,920,000 bytes remain, and 1,920,000 × 10^9 / 96,000
        // gives 20 seconds.
        long remainingNanos = Math.min(SECONDS * 1_000_000_000L - Math.max(0, now - started),
                (MAX_BYTES - pcm.size()) * 1_000_000_000L / (RATE * Short.BYTES));
        // Rounds up, so 0.5 seconds left is reported as 1.
        return (int) Math.max(0, (remainingNanos + 999_999_999L) / 1_000_000_000L);
    }

    synchronized boolean expired(long now) { return now - started >= SECONDS * 1_000_000_000L || pcm.size() >= MAX_BYTES; }

    synchronized void append(short[] samples, long at) {
        if (closed || at < started || expired(at)) return;
        // The last packet is cut to the remaining room, so pcm never exceeds MAX_BYTES.
        int count = Math.min(samples.length, (MAX_BYTES - pcm.size()) / Short.BYTES);
        // Writes an audio_packet row for the first packet and after any gap longer than 60 ms.
        if (lastPacket == 0 || at - lastPacket > 60_000_000L) line(at, "audio_packet", "");
        lastPacket = at;
        for (int i = 0; i < count; i++) {
            // Writes the low byte first, giving the little-endian order that the WAV header
            // declares.
            pcm.write(samples[i] & 0xff);
            pcm.write(samples[i] >>> 8 & 0xff);
        }
    }

    synchronized void result(String event, String text) {
        // Events before any audio arrives, or after expiry, are dropped. Events are stamped with
        // the last packet's time rather than now.
        if (closed || pcm.size() == 0 || expired(System.nanoTime())) return;
        line(lastPacket, event, text);
    }

    private void line(long at, String event, String text) {
        // Checked before appending, so the final row may push the log slightly past 256,000
        // characters.
        if (trace.length() >= MAX_LINE_CHARS) return;
        // Bytes divided by 2 gives the sample offset for mono 16-bit audio.
        trace.append((at - started) / 1_000_000L).append('\t')
                .append(pcm.size() / 2).append('\t').append(event).append('\t')
                .append(text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '))
                .append('\n');
    }

    synchronized void discard() {
        closed = true;
        pcm.reset();
        trace.setLength(0);
    }

    synchronized Path save(Path root) throws IOException {
        if (closed) throw new IOException("Recording already closed");
        closed = true;
        Files.createDirectories(root);
        Path folder = Files.createTempDirectory(root, "capture-");
        try {
            writeFiles(folder);
        } catch (IOException e) {
            throw new IOException("Incomplete recording in " + folder, e);
        }
        return folder;
    }

    private void writeFiles(Path folder) throws IOException {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(
                folder.resolve("voice.wav"), StandardOpenOption.CREATE_NEW))) {
            out.writeBytes("RIFF");
            // The RIFF size is 36 plus the data size, which is the file length minus 8 for a
            // 44-byte header.
            out.writeInt(Integer.reverseBytes(36 + pcm.size()));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 is PCM, followed by a channel count of 1.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(RATE));
            // Byte rate is 96,000, block align is 2, and there are 16 bits per sample.
            out.writeInt(Integer.reverseBytes(RATE * Short.BYTES));
            out.writeShort(Short.reverseBytes((short) Short.BYTES));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(pcm.size()));
            pcm.writeTo(out);
        }
        Files.writeString(folder.resolve("recognition.tsv"), trace, StandardOpenOption.CREATE_NEW);
    }
}
