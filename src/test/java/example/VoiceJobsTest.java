/*
 * Plays WAV recordings into one shared GameExample as voice input and checks what the game prints,
 * the player's variables and the state of entities. The game is created once in boot, which waits
 * for the speech model and uses an assumption so the whole class is skipped, not failed, when the
 * model cannot load. Nothing is reset between tests, so settings, spawned entities and chant
 * sessions carry over from one test into the next. The helpers run a batch of command lines,
 * gather everything printed, and look for text inside those lines.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cursedfate.network.CursedfateModVariables;
import dev.sandy.cursedchant.ChantProfiles;
import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// Speech through the voice chat stand-in, recognised by Vosk: a chant, a cursed-speech order, a chant echo.
// In order, because a second player joins for the last one.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceJobsTest {
    @TempDir static Path work;
    static GameExample game;

    @BeforeAll
    static void boot() throws Exception {
        game = new GameExample(work);
        // Waits with a limit of 120_000 before the readiness check; an assumption that fails
        // inside @BeforeAll aborts every test in the class as skipped.
        game.awaitModel(120_000);
        Assumptions.assumeTrue(CursedFateVoicePlugin.modelReady(),
                "Vosk model not ready: libvosk cannot load on this machine (x86-64 Linux only), voice tests skipped");
    }

    /**
     * Runs each line in order and joins all printed output, so a check can see anything printed
     * during the batch; with no lines it returns an empty list.
     */
    static List<String> run(String... lines) throws Exception {
        List<String> seen = new ArrayList<>();
        for (String line : lines) seen.addAll(game.run(line));
        return seen;
    }

    /**
     * Turns a classpath resource into a file path for the voice command; a missing resource makes
     * getResource return null, and toURI then throws NullPointerException.
     */
    static String wav(String name) throws Exception {
        return Paths.get(VoiceJobsTest.class.getResource(name).toURI()).toString();
    }

    /**
     * Matches a substring of any line, unlike List.contains, which needs a whole line to be equal;
     * it is used where lines carry extra text around the expected words.
     */
    static boolean shows(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    static void microphoneOn() throws Exception {
        // Clicks the toggle only when the menu shows it as OFF, so the call also works when an
        // earlier test already turned the microphone on.
        if (run("key menu").toString().contains("[Voice: OFF]")) run("screen click Voice: OFF");
        run("screen click DONE");
    }

    @Test
    @Order(1)
    void aSpokenChantAdvancesTheStage() throws Exception {
        // Saves the phrase into chant slot 1 through the menu, so the words in the recording have
        // a saved chant they can match.
        run("set Technique Shrine", "set CombatMode true", "set CEMastery 40", "set Focus 3", "set AbilityNum1 26",
                "set AbilityChantFlow1 1", "tick 20", "key menu", "screen set 1 open the red door", "screen click SAVE CHANTS");
        // Microphone recognition still off: the audio never reaches the chant.
        assertFalse(run("voice " + wav("/open-the-red-door.wav")).contains("[packet] ChargeStage"));
        assertTrue(run("/cfvc status").toString().contains("vcEligible=false"));

        // The same file is played again and only the toggle has changed, so the ChargeStage packet
        // shows that the toggle controls recognition.
        run("screen click Voice: OFF", "screen click DONE", "tick 20");
        List<String> lines = run("voice " + wav("/open-the-red-door.wav"));
        assertTrue(lines.contains("[packet] ChargeStage"), lines.toString());
        assertTrue(shows(lines, "[hud] open the red door"), lines.toString());
        // One spoken phrase gives stages=1, and the status records that result as ACCEPTED.
        assertTrue(run("/cfvc status").toString().contains("stages=1 | lastChantResult=ACCEPTED"));
    }

    @Test
    @Order(2)
    void spokenCursedSpeechBlindsTheMobAndSpendsEnergy() throws Exception {
        CursedfateModVariables.PlayerVariables vars = CursedfateModVariables.of(game.player);
        run("set Technique CursedSpeech", "set InnateMastery 100", "set CEMastery 40", "set CursedEnegry 1000",
                "set Output 0", "spawn minecraft:zombie 3 64 0", "tick 20");
        microphoneOn();
        // Treats the last entity in this list as the zombie just spawned, so the test depends on
        // the list ending with the newest entity.
        List<Entity> all = game.player.m_284548_().allEntities();
        LivingEntity zombie = (LivingEntity) all.get(all.size() - 1);
        // At zero output the order fails and costs nothing.
        List<String> weak = run("voice " + wav("/voice/go-blind.wav"));
        assertTrue(shows(weak, "CURSED SPEECH CONTROL REQUIRES 30% OUTPUT"), weak.toString());
        assertFalse(zombie.m_21023_(MobEffects.f_19610_));
        assertEquals(1000.0, vars.CursedEnegry);

        // Output 100 meets the 30% requirement shown above, so the same recording now blinds the
        // zombie.
        List<String> lines = run("set Output 100", "voice " + wav("/voice/go-blind.wav"));
        assertTrue(shows(lines, "GO BLIND X1"), lines.toString());
        assertTrue(zombie.m_21023_(MobEffects.f_19610_));
        // Checks only that some energy was spent, not the exact cost.
        assertTrue(vars.CursedEnegry < 1000.0, "energy " + vars.CursedEnegry);
    }

    @Test
    @Order(3)
    void anAcceptedStageThreeChantEchoesToTheListener() throws Exception {
        run("spawn minecraft:player 3 64 0", "as Player2 set Technique Shrine", "as Player2 set CombatMode true",
                "as Player2 set CEMastery 60", "as Player2 set Level 50", "as Player2 set Focus 3",
                "as Player2 set AbilityNum1 26", "as Player2 set AbilityChantFlow1 1", "tick 20");
        // Takes element 1 of this list as Player2, which assumes the game's own player is element
        // 0.
        ServerPlayer chanter = game.server.m_6846_().m_11314_().get(1);
        // What the server does on this player's SAVE CHANTS and Voice toggle (their client is not in this game).
        ChantProfiles.set(chanter, 1, List.of("open the red door", "light the fire", "break the seal"));
        ChantProfiles.setMic(chanter, true);
        run("tick 20");

        // Echo is turned on before the chant, so the recording also sends the filter and echo
        // packets that the other player receives.
        run("config multiplayerChantEcho true");
        List<String> on = run("as Player2 voice " + wav("/voice/chant-three-stages.wav"));
        // A single recording brings the session to stage 3, matching the three phrases saved
        // above.
        assertEquals(3, ChantProfiles.session(chanter).stage());
        assertTrue(on.contains("[packet] ChantFilterState"), on.toString());
        assertTrue(on.contains("[packet] ChantEcho"), on.toString());
        assertTrue(shows(on, "[voice] client plays entity audio"), on.toString());

        // Echo off again: the chant still reaches stage 3, the listener gets nothing.
        ChantProfiles.clear(chanter);
        run("config multiplayerChantEcho false");
        List<String> off = run("as Player2 voice " + wav("/voice/chant-three-stages.wav"));
        assertEquals(3, ChantProfiles.session(chanter).stage());
        // With echo off, neither packet name may appear anywhere in the output.
        assertFalse(shows(off, "ChantFilterState") || shows(off, "ChantEcho"), off.toString());
    }
}
