/*
 * Runs the /cfvc commands through one example game booted once for the whole class, with the
 * player's variables set by "set" lines and the game advanced by "tick". The game and player are
 * static and shared, so each test first calls shrine() to restore a known state. Tests that switch
 * to speech() switch back at the end. Spoken input is a WAV fed to the simulated microphone, and
 * speak() polls the counters in /cfvc status until decoding has caught up. The whole class is
 * skipped when the model cannot load.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.sandy.cursedchant.ChantProfiles;
import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The /cfvc commands, typed by the player of the booted example game.
class CfvcCommandsTest {
    @TempDir static Path work;
    static GameExample game;
    static String wav;

    @BeforeAll
    static void boot() throws Exception {
        game = new GameExample(work);
        game.awaitModel(120_000);
        Assumptions.assumeTrue(CursedFateVoicePlugin.modelReady(), "libvosk cannot load here (x86-64 Linux only): skipped");
        // The "voice" line takes a file path, so the resource URL is converted to an absolute
        // path.
        wav = Path.of(CfvcCommandsTest.class.getResource("/open-the-red-door.wav").toURI()).toString();
        shrine();
        // Opens the menu, clicks the button labelled "Voice: OFF", sets the chant for slot 1 to
        // "open the red door" and saves. Later status lines then report STT enabled=true.
        run("key menu", "screen click Voice: OFF", "screen set 1 open the red door", "screen click SAVE CHANTS", "screen click DONE");
    }

    // A Shrine user in battle mode with one chant-mode move (slot 1, ID 26), a focus to spend and no chant staged.
    static void shrine() throws Exception {
        run("set Technique Shrine", "set CombatMode true", "set CEMastery 50", "set Focus 3",
                "set AbilityNum1 26", "set AbilityChantFlow1 1", "set AbilityNum9 0", "tick 10");
        // Clears the player's chant state so that a stage left by an earlier test does not carry
        // over.
        ChantProfiles.clear(game.player);
    }

    // A Cursed Speech user with the energy and mastery to give orders (no energy would black them out, muting them).
    static void speech() throws Exception {
        run("set CursedEnegry 1000", "set InnateMastery 100", "set Technique CursedSpeech", "tick 10");
    }

    static List<String> run(String... lines) throws Exception {
        List<String> out = new ArrayList<>();
        // Output lines from each input line are appended in order, so callers can compare the
        // exact sequence.
        for (String line : lines) out.addAll(game.run(line));
        return out;
    }

    static String status() throws Exception {
        // orElseThrow fails the caller when no status line was printed.
        return run("/cfvc status").stream().filter(l -> l.startsWith("[chat] SpeechFate |")).findFirst().orElseThrow();
    }

    // Speaks the WAV, then ticks until the recognizer has decoded every packet the microphone queued.
    static void speak() throws Exception {
        run("voice " + wav);
        // Polls every 50 ms for up to 60 s and stops once vcDecoded has reached vcSubmitted,
        // ticking the game between polls. On timeout it falls through without failing, and the
        // final ten ticks run either way.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            String status = status();
            if (number(status, "vcDecoded") >= number(status, "vcSubmitted")) break;
            run("tick");
        }
        run("tick 10");
    }

    static long number(String status, String name) {
        // The pattern requires "| " before the name. For example, "| vcDecoded=12 |" yields 12 for
        // vcDecoded.
        Matcher m = Pattern.compile("\\| " + name + "=(\\d+)").matcher(status);
        assertTrue(m.find(), status);
        return Long.parseLong(m.group(1));
    }

    static boolean hud(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.startsWith("[hud]") && l.contains(text));
    }

    static List<String> goals(Mob mob) {
        // Returns the simple class names reached through the mob, which the tests compare with
        // SpeechMobGoal and MeleeAttackGoal.
        return mob.f_21345_.m_148105_().stream().map(w -> w.m_26015_().getClass().getSimpleName()).toList();
    }

    @Test
    void statusShowsNativeChantAndVoiceState() throws Exception {
        shrine();
        run("set CombatMode false");
        assertTrue(status().contains("| BattleMode=false |"));
        run("set CombatMode true");
        String before = status();
        // Checks the exact order of the status fields, and that nothing is staged before the chant
        // is spoken.
        assertTrue(before.contains("| BattleMode=true | ChantUnlocked=true | Focus=3 | moves=1 | selectedSlot=1 | activeChantSlot=0 | stages=0"), before);
        assertTrue(before.contains("| STT enabled=true | recording=false | modelReady=true |") && before.contains("| technique=Shrine |"), before);
        speak();
        String after = status();
        assertTrue(after.contains("| activeChantSlot=1 | stages=1 | lastChantResult=ACCEPTED |"), after);
        // Each microphone counter must have grown strictly during speak(), so audio really passed
        // through every step.
        for (String counter : List.of("vcPackets", "vcDecoded", "vcAudioIngress", "vcSubmitted"))
            assertTrue(number(after, counter) > number(before, counter), counter + ": " + after);
    }

    @Test
    void bindingsListsEachBoundSlot() throws Exception {
        shrine();
        // A second bound slot with flow value 4 is listed as slot 9 on key 2, with flow and
        // max-return both true.
        run("set AbilityNum9 12", "set AbilityChantFlow9 4");
        assertEquals(List.of("[chat] Native bindings for Shrine | preset2=false | current max=false",
                "[chat] Slot 1 / key 1: ID=26 | native tag=1 | chant=true flow=false max-return=false",
                "[chat] Slot 9 / key 2: ID=12 | native tag=4 | chant=true flow=true max-return=true"), run("/cfvc bindings"));

        // A server player the cursedfate mod never attached its variables to (it did not log in).
        ServerPlayer bare = new ServerPlayer(game.server, game.player.m_284548_(),
                new GameProfile(UUID.nameUUIDFromBytes("Bare".getBytes(StandardCharsets.UTF_8)), "Bare"));
        game.server.m_129892_().m_230957_(new CommandSourceStack(game.server, bare.m_284548_(), bare), "/cfvc bindings");
        assertEquals(List.of("Cursed Fate native capability not available."),
                bare.received.stream().map(c -> c.getString()).toList());
    }

    @Test
    void resetClearsThePendingChant() throws Exception {
        shrine();
        List<String> said = run("say open the red door");
        // Typing the chant in chat stages it, and reset answers with a ChantExpired packet,
        // clearing both the stage and the active slot.
        assertTrue(said.contains("[packet] ChantAccepted"), said.toString());
        assertEquals(1, ChantProfiles.session(game.player).stage());
        List<String> lines = run("/cfvc reset");
        assertEquals(List.of("[packet] ChantExpired", "[chat] SpeechFate: cleared pending voice chants."), lines);
        assertEquals(0, ChantProfiles.session(game.player).stage());
        assertEquals(0, ChantProfiles.active(game.player));
    }

    @Test
    void releaseFreesWhatTheCasterControls() throws Exception {
        speech();
        run("spawn minecraft:zombie 3.5 64 0.5");
        // Takes the first Mob in the level, which should be the zombie just spawned.
        Mob zombie = game.player.m_284548_().allEntities().stream().filter(Mob.class::isInstance).map(Mob.class::cast).findFirst().orElseThrow();
        // The order adds SpeechMobGoal to the zombie. Release leaves only MeleeAttackGoal, and
        // shrine() switches the technique back for later tests.
        assertTrue(hud(run("say zombie, stop!", "tick 5"), "STOP X1"));
        assertTrue(goals(zombie).contains("SpeechMobGoal"), goals(zombie).toString());
        assertTrue(hud(run("/cfvc release", "tick 5"), "CONTROL RELEASED"));
        assertEquals(List.of("MeleeAttackGoal"), goals(zombie));
        shrine();
    }

    @Test
    void bindingsAndReleaseSayWhenThereIsNothing() throws Exception {
        shrine();
        // Unbinding slot 1 leaves no bound abilities, so bindings prints only the header and a
        // notice.
        run("set AbilityNum1 0");
        assertEquals(List.of("[chat] Native bindings for Shrine | preset2=false | current max=false",
                "[chat] No original native abilities bound."), run("/cfvc bindings"));
        speech();
        // Release with nothing under control reports NO MATCHING CONTROL on the HUD.
        assertTrue(hud(run("/cfvc release", "tick 1"), "NO MATCHING CONTROL"));
        shrine();
    }

    @Test
    void echoOpensAndClosesTheFilterPreview() throws Exception {
        shrine();
        assertEquals(List.of("[chat] Chant-only voice filter preview on. Accepted chant word spans are monitored privately. Use headphones."),
                run("/cfvc echo on"));
        assertEquals(List.of("[chat] Voice filter preview off."), run("/cfvc echo off"));
    }

    @Test
    void echoAndRecordNeedBattleModeAndEchoAPrivateWorld() throws Exception {
        shrine();
        run("set CombatMode false");
        // Outside battle mode, echo and record start are refused with the same message.
        String refused = "[chat] Enter battle mode and enable microphone recognition first.";
        assertEquals(List.of(refused), run("/cfvc echo on"));
        assertEquals(List.of(refused), run("/cfvc record start"));
        shrine();
        game.server.setPublished(true);
        try {
            assertEquals(List.of("[chat] Voice filter preview is only available in a private singleplayer world."), run("/cfvc echo on"));
        } finally {
            // The finally block makes the shared server private again even if the assertion fails,
            // so other tests are not affected.
            game.server.setPublished(false);
        }
    }

    @Test
    void recordSavesOnStopAndNothingOnDiscard() throws Exception {
        shrine();
        Path captures = work.resolve("config/cursedfatevc/voice-debug");
        assertTrue(run("/cfvc record start").contains("[packet] RecordingState"));
        speak();
        List<String> stop = run("/cfvc record stop");
        assertTrue(stop.stream().anyMatch(l -> l.startsWith("[chat] Recording stopped. Files saved in " + captures)), stop.toString());
        Path folder;
        try (Stream<Path> saved = Files.list(captures)) {
            folder = saved.findFirst().orElseThrow();
        }
        byte[] audio = Files.readAllBytes(folder.resolve("voice.wav"));
        // A saved WAV starts with "RIFF". The length check means a 44-byte header plus one second
        // of 16-bit mono audio at 48000 Hz, which is 96000 bytes.
        assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(audio.length > 44 + 2 * 48_000, "at least a second of audio: " + audio.length);
        String trace = Files.readString(folder.resolve("recognition.tsv"));
        // The trace is tab-separated and must include audio_packet rows as well as the recognized
        // phrase.
        assertTrue(trace.contains("\taudio_packet\t") && trace.contains("open the red door"), trace);

        assertTrue(run("/cfvc record start").contains("[packet] RecordingState"));
        speak();
        assertEquals(List.of("[packet] RecordingState", "[chat] Recording discarded. No files saved."), run("/cfvc record discard"));
        try (Stream<Path> saved = Files.list(captures)) {
            // The discarded recording adds no folder, so only the one saved by stop remains.
            assertEquals(1, saved.count());
        }
    }

    @Test
    void recordStartsOnceAndStopsOnlyARunningRecording() throws Exception {
        shrine();
        // Stop and discard both refuse when nothing is recording. A second start is refused while
        // one runs, and discard ends the recording.
        assertEquals(List.of("[chat] No recording running for you."), run("/cfvc record stop"));
        assertEquals(List.of("[chat] No recording running for you."), run("/cfvc record discard"));
        run("/cfvc record start");
        assertTrue(status().contains("| recording=true |"));
        assertEquals(List.of("[chat] Already recording. Use /cfvc record stop."), run("/cfvc record start"));
        run("/cfvc record discard");
        assertTrue(status().contains("| recording=false |"));
    }
}
