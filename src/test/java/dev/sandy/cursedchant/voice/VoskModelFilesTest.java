/*
 * Tests VoskModelFiles, which unpacks a zipped Vosk model into a folder and checks it against a
 * map of expected file sizes. One test installs the bundled model and runs real recognition on a
 * WAV file, and it is skipped where the native library cannot load. The others use tiny in-memory
 * zips. They show that a damaged install is replaced and a complete one is kept, and that bad or
 * missing archives are refused while the existing model stays in place.
 */
package dev.sandy.cursedchant.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vosk.Model;
import org.vosk.Recognizer;

class VoskModelFilesTest {
    private static final String BUNDLE = "/assets/cursedfatevc/vosk-model-small-en-us-0.15.zip";

    /**
     * JUnit creates a fresh temporary folder for each test, so the folder counts below see only
     * what that test made.
     */
    @TempDir Path temp;

    @Test
    void bundledModelInstallsAndRecognisesSpeech() throws Exception {
        Path model = temp.resolve("model");
        VoskModelFiles.ensureInstalled(model, () -> getClass().getResourceAsStream(BUNDLE));
        // Checks a file nested two levels down, so the archive's folders are recreated under the
        // model path.
        assertTrue(Files.isRegularFile(model.resolve("am/final.mdl")));
        String text;
        try (Model loaded = load(model); Recognizer recognizer = new Recognizer(loaded, 48_000f);
             InputStream audio = AudioSystem.getAudioInputStream(getClass().getResource("/open-the-red-door.wav"))) {
            byte[] buffer = new byte[9_600];
            // Feeds the audio in 9600-byte chunks until read reports no more bytes, passing only
            // the count actually read.
            for (int read; (read = audio.read(buffer)) > 0; ) recognizer.acceptWaveForm(buffer, read);
            text = recognizer.getFinalResult();
        }
        // Only "red door" is required, so a slightly different start to the transcript still
        // passes.
        assertTrue(text.contains("red door"), text);
    }

    private static Model load(Path model) throws IOException {
        try {
            return new Model(model.toString());
        } catch (LinkageError e) {
            // abort throws, which marks the test as skipped rather than failed. The rethrow is
            // never reached and only satisfies the compiler.
            Assumptions.abort("libvosk cannot load on this machine (x86-64 Linux only): " + e);
            throw e;
        }
    }

    @Test
    void aDamagedInstallIsReplacedAndACompleteOneKept() throws Exception {
        // Maps each relative file path to its expected size in bytes: "abc" is 3 bytes.
        Map<String, Long> files = Map.of("am/final.mdl", 3L);
        Path model = temp.resolve("small");
        // The entry sits under a top-level "top/" folder, yet the file ends up directly under the
        // model folder, so that single leading folder is stripped.
        VoskModelFiles.install(model, files, zip("top/am/final.mdl", "abc"));
        assertTrue(VoskModelFiles.complete(model, files));
        // Writing "x" makes the file 1 byte instead of 3, so complete reports false.
        Files.writeString(model.resolve("am/final.mdl"), "x");
        assertFalse(VoskModelFiles.complete(model, files));
        VoskModelFiles.install(model, files, zip("top/am/final.mdl", "xyz"));
        assertEquals("xyz", Files.readString(model.resolve("am/final.mdl")));
        try (var left = Files.list(temp)) {
            // After the reinstall only the model folder is left in temp, with no staging or backup
            // folder remaining.
            assertEquals(1, left.count());
        }
    }

    @Test
    void incompleteUnsafeOrMissingArchivesAreRefusedAndTheOldModelStays() throws Exception {
        Map<String, Long> files = Map.of("am/final.mdl", 3L);
        Path model = temp.resolve("small");
        VoskModelFiles.install(model, files, zip("top/am/final.mdl", "abc"));
        // The first archive lacks the expected file and the second has an entry whose path climbs
        // out of the target with "..". Both throw, and the installed file still holds "abc".
        assertThrows(IOException.class, () -> VoskModelFiles.install(model, files, zip("top/am/other", "abc")));
        assertThrows(IOException.class, () -> VoskModelFiles.install(model, files, zip("top/../../evil", "abc")));
        assertEquals("abc", Files.readString(model.resolve("am/final.mdl")));
        // A supplier that returns null, meaning no bundle, makes ensureInstalled throw an
        // IOException.
        assertThrows(IOException.class, () -> VoskModelFiles.ensureInstalled(temp.resolve("none"), () -> null));
    }

    private static InputStream zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            // getBytes uses the platform charset, which is harmless here because the test content
            // is plain ASCII.
            out.write(content.getBytes());
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
