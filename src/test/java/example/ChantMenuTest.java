/*
 * Tests the chant menu end to end against one booted game. The three tests run in a fixed order
 * and build on each other's saved state. Each step opens the menu with a key and edits or clicks
 * through screen commands. The test then reads the result in three places: the printed lines, the
 * widgets on the client's current screen, and the server player's persistent data. The last test
 * logs out, logs back in and respawns, then checks that the saved chants and the voice flag come
 * back.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// Jobs 7 (chant menu) and 21 (persistence), driven through the booted example.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChantMenuTest {
    @TempDir static Path work;
    static GameExample game;

    @BeforeAll
    static void boot() throws Exception {
        game = new GameExample(work);
        run("set Technique Shrine", "set CombatMode true", "set AbilityNum1 26", "set AbilityChantFlow1 1",
                "set CEMastery 60", "set Level 50", "set Focus 3", "tick 10");
    }

    // Runs lines after the mod's 150 ms request throttle; returns what the last one printed.
    static List<String> run(String... lines) throws Exception {
        // The pause runs once per call, before the first line. Several lines in one call are not
        // spaced from each other.
        Thread.sleep(200);
        List<String> out = List.of();
        for (String line : lines) out = game.run(line);
        return out;
    }

    static ServerPlayer player() {
        // The player is looked up through the server's list on every call. After a relog or
        // respawn, this reads the player object the server holds at that moment.
        return game.server.m_6846_().m_11259_(game.player.m_20148_());
    }

    static CompoundTag saved() {
        return player().getPersistentData().m_128469_("CursedFateVoiceChant");
    }

    static List<String> chants() {
        // Tag type 8 is the NBT string type. The key names technique Shrine and move 26, which is
        // the slot-1 ability set at boot.
        ListTag list = saved().m_128437_("Technique_Shrine_move_26", 8);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    // True when the open screen's printed text has the message, cut to the panel's width as the player reads it.
    static boolean shows(List<String> out, String message) {
        // The prefix "[screen text] " is 14 characters long. The remaining text is split into the
        // panel's " | " pieces. A piece of 12 or more characters counts as shown when the message
        // begins with it. This lets a message cut short by the panel's width still match, while
        // short fragments cannot match by chance.
        return out.stream().filter(l -> l.startsWith("[screen text] ")).flatMap(l -> List.of(l.substring(14).split(" \\| ")).stream())
                .anyMatch(t -> t.length() >= 12 && message.startsWith(t));
    }

    static boolean button(String label) {
        return game.client.f_91080_.widgets().stream().anyMatch(w -> w.m_6035_().getString().equals(label));
    }

    @Test
    @Order(1)
    void menuSavesChantsRefusesGapsAndTogglesVoice() throws Exception {
        List<String> out = run("key menu");
        assertTrue(out.contains("[packet] MenuData"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[screen] ChantMenuScreen")), out.toString());

        out = run("screen set 1 open the gate", "screen set 2 cleave the world", "screen click SAVE CHANTS");
        assertTrue(out.contains("[packet] MenuFeedback"), out.toString());
        assertEquals(List.of("open the gate", "cleave the world"), chants());
        assertTrue(shows(out, "Chants saved for this ability."));

        // Slot 1 empty with slot 2 filled is a gap. The screen refuses it itself: no packet is
        // sent and the saved list is unchanged.
        out = run("screen set 1", "screen set 2 rise up", "screen click SAVE CHANTS");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[packet]")), out.toString());
        assertTrue(shows(out, "Fill chants in order (no empty gaps)."));
        assertEquals(List.of("open the gate", "cleave the world"), chants());

        // The button's label shows the current state. Clicking "Voice: OFF" turns the microphone
        // on and relabels the button "Voice: ON".
        out = run("screen click Voice: OFF");
        assertTrue(out.contains("[packet] MicrophoneState"), out.toString());
        assertTrue(button("Voice: ON") && saved().m_128471_("MicEnabled"));
        assertTrue(shows(out, "Microphone enabled"));
        run("screen click Voice: ON");
        assertTrue(button("Voice: OFF") && !saved().m_128471_("MicEnabled"));
        run("screen click DONE");
    }

    @Test
    @Order(2)
    void serverRefusesSavesAndVoiceTheMenuNoLongerAllows() throws Exception {
        // The ability changes after the menu was opened, so the server refuses the save made from
        // that stale menu.
        List<String> out = run("key menu", "screen set 1 rise up", "set AbilityNum1 27", "screen click SAVE CHANTS");
        assertTrue(shows(out, "Ability changed or locked. Reopen K to refresh before saving."));

        // With CE Mastery at 0, even the first chant is locked. The same click that would turn the
        // voice on is answered with "Microphone disabled", and the flag stays false.
        out = run("set AbilityNum1 26", "set CEMastery 0", "screen click SAVE CHANTS");
        assertTrue(shows(out, "Unlock first chant: CE Mastery 40."));
        out = run("screen click Voice: OFF");
        assertTrue(out.contains("[packet] MicrophoneState"), out.toString());
        assertTrue(button("Voice: OFF") && !saved().m_128471_("MicEnabled"));
        assertTrue(shows(out, "Microphone disabled"));
        assertEquals(List.of("open the gate", "cleave the world"), chants());
        run("set CEMastery 60", "screen click DONE");
    }

    @Test
    @Order(3)
    void chantsAndVoiceSurviveLogoutAndDeath() throws Exception {
        run("key menu", "screen set 1 rise up", "screen set 2 fall down", "screen click SAVE CHANTS");
        run("screen click Voice: OFF", "screen click DONE");
        // The two phrases saved just above, an empty third slot, and Voice ON from the click
        // before.
        String menu = "[screen] ChantMenuScreen [edit:rise up] [edit:fall down] [edit:] [SAVE CHANTS] [DONE] [Voice: ON]";

        // Logout and login: the server saves the player and loads the data into a new player object.
        List<String> out = run("relog", "tick 10", "key menu");
        assertTrue(out.stream().anyMatch(l -> l.startsWith(menu)), out.toString());
        run("screen click DONE");

        // Death: Minecraft's respawn builds a new player and posts Clone.
        out = run("respawn", "tick 10", "key menu");
        assertTrue(out.stream().anyMatch(l -> l.startsWith(menu)), out.toString());
        // Reads the data through the server player, which respawn has just replaced.
        assertEquals(List.of("rise up", "fall down"), chants());
    }
}
