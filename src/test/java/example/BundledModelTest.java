/*
 * Boots the example game in a temporary folder and checks that the first voice-server start
 * installs the bundled model under config/cursedfatevc with the expected file sizes. It then stops
 * the server, shortens one model file and deletes another, starts the server again and expects the
 * install to be replaced, with only the model folder left behind. The checks that need a loaded
 * model are skipped through an assumption where libvosk cannot load.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The bundled Vosk model, installed under the config folder when the voice server starts.
class BundledModelTest {
    @TempDir Path work;

    @Test
    void theFirstVoiceStartInstallsTheModelAndADamagedInstallIsReplaced() throws Exception {
        GameExample game = new GameExample(work);
        Path folder = work.resolve("config/cursedfatevc");
        Path model = folder.resolve("vosk-model-small-en-us-0.15-speechfate-v1");
        // Waits up to 120000 ms for the model and returns the game's output lines.
        List<String> lines = game.awaitModel(120_000);
        assertEquals(15_962_575L, Files.size(model.resolve("am/final.mdl")));
        assertEquals(290L, Files.size(model.resolve("conf/model.conf")));
        // The assumption comes after the size checks, so the install is still verified on machines
        // that cannot load the native library.
        Assumptions.assumeTrue(CursedFateVoicePlugin.modelReady(),
                "libvosk cannot load on this machine (x86-64 Linux only): model loading skipped");
        assertTrue(lines.contains("[voice] modelReady=true"), lines.toString());

        // The voice server stops; a file goes short and one goes missing; the next start replaces the install.
        game.voice.stopServer();
        // Stopping the server clears modelReady, so the next awaitModel has to see a fresh load.
        assertFalse(CursedFateVoicePlugin.modelReady());
        Files.writeString(model.resolve("am/final.mdl"), "damaged");
        Files.delete(model.resolve("conf/model.conf"));
        game.voice.startServer(game.server);
        assertTrue(game.awaitModel(120_000).contains("[voice] modelReady=true"));
        assertEquals(15_962_575L, Files.size(model.resolve("am/final.mdl")));
        assertEquals(290L, Files.size(model.resolve("conf/model.conf")));
        try (Stream<Path> left = Files.list(folder)) {
            // The folder must hold exactly the model directory, with no temporary or old copies
            // left from the replacement.
            assertEquals(List.of(model), left.toList());
        }
    }
}
