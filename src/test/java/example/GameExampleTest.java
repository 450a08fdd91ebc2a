/*
 * Boots the game example in a temporary folder and checks that the status command reports both
 * connections up.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameExampleTest {
    @TempDir Path work;

    @Test
    void theBootedModAnswersStatus() throws Exception {
        // The folder is not static, so this test boots its own game.
        GameExample game = new GameExample(work);
        List<String> lines = game.run("/cfvc status");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[chat] SpeechFate | connected=true | vcConnected=true")), lines.toString());
    }
}
