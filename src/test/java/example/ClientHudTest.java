/*
 * Checks what the client draws after messages from the server. Part of it is driven through
 * commands: recognised voice audio, recording, chanting, a cast and being targeted by another
 * player. The rest is sent straight over the mod's channel. It reads the drawn results in three
 * ways: by posting a GUI render event and collecting its text, by posting a player render event
 * into a mesh that records vertex tints, and through ChantClient's read-outs for head bob and the
 * impact flash. The whole class is skipped when the speech model does not load.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.sandy.cursedchant.ChantNetwork;
import dev.sandy.cursedchant.client.ChantClient;
import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Job 19: the server's HUD messages change what the client's overlays and effects draw.
class ClientHudTest {
    @TempDir static Path work;
    static GameExample game;
    static final String WAV = "src/test/resources/open-the-red-door.wav";

    @BeforeAll
    static void boot() throws Exception {
        game = new GameExample(work);
        // Waits up to 120000 ms for the speech model. Then it skips every test in the class if the
        // model is still not ready.
        game.awaitModel(120_000);
        Assumptions.assumeTrue(CursedFateVoicePlugin.modelReady(), "libvosk cannot load here (x86-64 Linux only): skipped");
        // Saves a three-stage chant on slot 1 and sets the voice to on, because the first click of
        // "Voice: OFF" turns it on.
        run("set Technique Shrine", "set CombatMode true", "set CEMastery 60", "set Level 50", "set Focus 3",
                "set CursedEnegry 500", "set CursedEnergyColour red", "set AbilityNum1 26", "set AbilityChantFlow1 1", "key menu",
                "screen set 1 open the gate", "screen set 2 cut the world", "screen set 3 jux",
                "screen click SAVE CHANTS", "screen click Voice: OFF", "screen click DONE", "tick 100");
    }

    static List<String> run(String... lines) throws Exception {
        List<String> out = new ArrayList<>();
        // Unlike the other test classes, this keeps the output of every command, so a packet
        // printed by an earlier line can still be found.
        for (String line : lines) out.addAll(game.run(line));
        return out;
    }

    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    static boolean drawn(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.startsWith("[hud] ") && l.contains(text));
    }

    // What the HUD overlay draws now.
    static List<String> hud() {
        GuiGraphics gui = new GuiGraphics(game.client);
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui, 0));
        return gui.drawnText;
    }

    // The tint of each vertex the overhead label draws when the local player is rendered. Without
    // cursedfate's particle atlases the mod's chant font has only its own letters (B J K Q U V X).
    static List<Integer> label() {
        List<Integer> tints = new ArrayList<>();
        VertexConsumer mesh = new VertexConsumer() {
            // Each tint is packed as r << 16 | g << 8 | b. Other vertex calls fall to the
            // interface's defaults.
            @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { tints.add(r << 16 | g << 8 | b); return this; }
        };
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(game.client.f_91074_, 0, new PoseStack(), type -> mesh, 0));
        return tints;
    }

    static void send(Object message) {
        ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> game.player), message);
    }

    @Test
    void hudDrawsWhatTheServerSends() throws Exception {
        // The WAV is fed as voice. The recognised text should reach the HUD only while
        // showRecognizedSpeech is true.
        List<String> lines = run("config showRecognizedSpeech true", "voice " + WAV);
        assertTrue(has(lines, "[packet] VoicePreview") && drawn(lines, "door"), lines.toString());

        lines = run("/cfvc record start", "tick 1");
        assertTrue(drawn(lines, "REC 2:00"), lines.toString());
        // Discarding the recording removes the REC line at once.
        run("/cfvc record discard");
        assertFalse(has(hud(), "REC"), hud().toString());

        lines = run("say open the gate", "tick 1");
        assertTrue(has(lines, "[packet] RemoteHeadBob"), lines.toString());
        // A typed chant phrase is expected to set the local player's head bob to -10.
        assertEquals(-10f, ChantClient.headBobOffset(game.client.f_91074_.m_19879_()));

        // A full chant, then cursedfate's ability key 1 pressed and released.
        for (String phrase : List.of("cut the world", "jux")) {
            Thread.sleep(200);
            run("say " + phrase);
        }
        // The cast after the full chant sends both the impact flash and the overhead label for
        // that player.
        lines = run("key ability_1", "tick 1");
        assertTrue(has(lines, "[packet] ImpactFlash") && has(lines, "[packet] RemoteChantLabel"), lines.toString());
        assertTrue(ChantClient.impactActive() && ChantClient.impactInvert());
        assertEquals(1f, ChantClient.impactStrength());
        assertTrue(label().contains(0xFF4C54), label().toString());

        // The technique switches to CursedSpeech just long enough to run a release that has no
        // control to end, and switches back afterwards.
        lines = run("set Technique CursedSpeech", "/cfvc release", "set Technique Shrine", "tick 1");
        assertTrue(drawn(lines, "NO MATCHING CONTROL"), lines.toString());

        // Another player's cursed speech aimed at us shows the victim notice.
        lines = run("spawn minecraft:player 6 64 0.5", "as Player2 set Technique CursedSpeech", "as Player2 set CombatMode true",
                "as Player2 set CursedEnegry 5000", "as Player2 set InnateMastery 100", "as Player2 say Dev, kneel", "tick 1");
        assertTrue(has(lines, "[packet] VictimCurseNotice") && drawn(lines, "KNEEL"), lines.toString());
        // Ends the control and ticks on, so the notices expire before other tests.
        run("as Player2 say release everyone", "tick 100");
    }

    @Test
    void recognizedSpeechStaysHiddenWhenTheClientConfigIsOff() throws Exception {
        List<String> lines = run("config showRecognizedSpeech false", "voice " + WAV);
        assertTrue(has(lines, "[packet] VoicePreview"), lines.toString());
        assertFalse(drawn(lines, "door"), lines.toString());
    }

    @Test
    void noticesRecordingAndLabelsExpireAfterTheirTime() throws Exception {
        // Sent as the server sends them; the client keeps a speech notice 45 ticks, a victim notice 50,
        // an unrenewed REC 40 and an overhead label 30. Out-of-range REC seconds and blank labels are dropped.
        send(new ChantNetwork.SpeechNotice("CURSED SPEECH COOLDOWN"));
        send(new ChantNetwork.VictimCurseNotice("STOP"));
        // 75 seconds are drawn as REC 1:15.
        send(new ChantNetwork.RecordingState(75));
        send(new ChantNetwork.RemoteChantLabel(game.player.m_19879_(), "vux", 0x48B7FF));
        // At 29 ticks all three notices and the label are still up. One more tick reaches the
        // label's 30.
        run("tick 29");
        assertEquals(List.of("REC 1:15", "STOP", "CURSED SPEECH COOLDOWN"), hud());
        assertFalse(label().isEmpty());
        run("tick 1");
        assertTrue(label().isEmpty());
        // The total is now 40, when the unrenewed REC lapses. Then 45 removes the speech notice
        // and 50 removes the victim notice.
        run("tick 10");
        assertEquals(List.of("STOP", "CURSED SPEECH COOLDOWN"), hud());
        run("tick 5");
        assertEquals(List.of("STOP"), hud());
        run("tick 5");
        assertEquals(List.of(), hud());

        // 121 seconds lies past the range and is dropped. The "REC 2:00" in the first test shows
        // 120 is accepted.
        send(new ChantNetwork.RecordingState(121));
        send(new ChantNetwork.RemoteChantLabel(game.player.m_19879_(), "  ", 0x48B7FF));
        run("tick 1");
        assertEquals(List.of(), hud());
        assertTrue(label().isEmpty());
    }

    @Test
    void impactFlashIsCappedFadesAndInvertsTwice() throws Exception {
        // 25 ticks become 10; a shorter flash never cuts a running one; ticks 9 and 7 invert; 3 left is half strength.
        send(new ChantNetwork.ImpactFlash(25));
        List<Boolean> inverts = new ArrayList<>();
        // Each loop ticks once, reads the invert flag and sends a 2-tick flash. The short flashes
        // must not cut the running one. Remaining time goes 9, 8, 7, 6, so the inverted reads are
        // the first and third.
        for (int i = 0; i < 4; i++) {
            run("tick 1");
            inverts.add(ChantClient.impactInvert());
            send(new ChantNetwork.ImpactFlash(2));
        }
        assertEquals(List.of(true, false, true, false), inverts);
        // After 4 + 3 ticks, 3 of the 10 are left, which gives half strength. Three more ticks end
        // the flash.
        run("tick 3");
        assertEquals(0.5f, ChantClient.impactStrength());
        run("tick 3");
        assertFalse(ChantClient.impactActive());
    }
}
