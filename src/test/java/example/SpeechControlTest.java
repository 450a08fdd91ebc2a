package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import dev.sandy.cursedchant.ChantNetwork.ResistancePrompt;
import dev.sandy.cursedchant.compat.CursedSpeechCompat;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// A second player ("Player2", no client) gives typed orders to Dev, whose client resists or obeys.
class SpeechControlTest {
    @TempDir static Path work;
    static GameExample game;
    static volatile ResistancePrompt prompt;
    static final List<String> seen = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        game = new GameExample(work);
        Consumer<Object> shown = NetworkRegistry.onClientHandled;
        NetworkRegistry.onClientHandled = message -> {
            if (message instanceof ResistancePrompt p && p.duration() > 0) prompt = p;
            shown.accept(message);
        };
        for (String line : List.of("spawn minecraft:player 6 64 0.5", "as Player2 set Technique CursedSpeech",
                "as Player2 set CombatMode true", "as Player2 set CursedEnegry 5000", "as Player2 set InnateMastery 50")) {
            game.run(line);
        }
    }

    @AfterEach
    void releaseEveryone() throws Exception {
        orderFromOther("release everyone");
        tick(120);
        prompt = null;
        seen.clear();
    }

    static void tick(int ticks) throws Exception {
        seen.addAll(game.run("tick " + ticks));
    }

    // Player2's chat line; casts less than 650 ms apart count as one utterance.
    static void orderFromOther(String text) throws Exception {
        Thread.sleep(700);
        seen.addAll(game.run("as Player2 say " + text));
        tick(1);
    }

    // Plays the prompt shown on Dev's screen as a player would: each key (or circle click) at its
    // beat, or a wrong first key; each press takes a tick. Elapsed time starts at -40 after the tick
    // that drew the prompt.
    static void answer(boolean right) throws Exception {
        ResistancePrompt p = prompt;
        assertNotNull(p, seen.toString());
        prompt = null;
        int elapsed = -40;
        for (int i = 0; i < (right ? p.keys().length() : 1); i++, elapsed++) {
            for (int at = Math.max(p.reveal(), p.interval() * (i + 1)); elapsed < at; elapsed++) tick(1);
            char key = p.keys().charAt(i);
            if (!right) key = "WASD".charAt(("WASD".indexOf(key) + 1) % 4);
            // CIRCLES: W/A on top, S/D below, W/S left, A/D right, 54 and 18 HUD units from the
            // centre of the 854x480 window at GUI scale 2.
            seen.addAll(game.run(p.kind() != 5 ? "key " + key : "click " + (427 + ("WS".indexOf(key) >= 0 ? -108 : 108))
                    + " " + (240 + ("WA".indexOf(key) >= 0 ? -36 : 36))));
        }
        tick(2);
    }

    static List<String> devSays(String text) throws Exception {
        Thread.sleep(700);
        List<String> lines = new ArrayList<>(game.run("say " + text));
        lines.addAll(game.run("tick 1"));
        return lines;
    }

    static boolean shows(String text) {
        return seen.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void rightResistanceKeysWinAndWrongKeysKeepTheControl() throws Exception {
        PlayerVariables vars = CursedfateModVariables.of(game.player);
        for (String line : List.of("set CombatMode true", "set AbilityNum1 26", "set CursedEnegry 100")) game.run(line);
        orderFromOther("Dev, stop");
        assertTrue(shows("[packet] ResistancePrompt"), seen.toString());
        answer(false);
        assertTrue(CursedSpeechCompat.controlled(game.player));
        assertFalse(shows("RESISTED"));
        // The controlled player's own ability key is dropped.
        game.run("key ability_1");
        assertEquals(100.0, vars.CursedEnegry);
        // The control holds and asks again after 100 ticks.
        for (int i = 0; i < 200 && prompt == null; i++) tick(1);
        answer(true);
        assertTrue(shows("[hud] RESISTED"), seen.toString());
        assertFalse(CursedSpeechCompat.controlled(game.player));
        game.run("key ability_1");
        assertTrue(vars.CursedEnegry < 100.0);
        game.run("set CombatMode false");
    }

    @Test
    void forcedMovementWalksTheControlledClientTowardsTheCaster() throws Exception {
        ServerPlayer other = game.server.m_6846_().m_11314_().get(1); // Player2
        float before = game.player.m_20270_(other);
        orderFromOther("Dev, come here");
        assertTrue(shows("[packet] ForcedMovement"), seen.toString());
        // The forced walk towards Player2 fills the client's input, and the client walks by it.
        tick(3);
        answer(true);
        assertFalse(CursedSpeechCompat.controlled(game.player));
        assertTrue(game.player.m_20270_(other) < before - 1, before + " -> " + game.player.m_20270_(other));
        // Released, Dev's input is left alone and Dev stands still.
        tick(10);
        Vec3 at = game.player.m_20182_();
        tick(5);
        assertEquals(0, game.client.f_91074_.f_108618_.f_108567_);
        assertEquals(at, game.player.m_20182_());
    }

    @Test
    void goContinueFromTheCasterReleasesTheControl() throws Exception {
        orderFromOther("Dev, stop");
        answer(false);
        assertTrue(CursedSpeechCompat.controlled(game.player));
        orderFromOther("go continue");
        assertFalse(CursedSpeechCompat.controlled(game.player), seen.toString());
    }

    @Test
    void workAndBuildOrdersStartTheirTasksOnlyWithTheirSwitchesOn() throws Exception {
        // Dev gives the orders first, and sees why they are refused.
        for (String line : List.of("set Technique CursedSpeech", "set CombatMode true", "set CursedEnegry 1000",
                "set InnateMastery 50", "config allowForcedWork false", "config allowForcedBuilding false")) {
            game.run(line);
        }
        assertTrue(devSays("Player2, go mining").contains("[hud] FORCED RESOURCE WORK DISABLED"));
        assertTrue(devSays("Player2, build me a house").contains("[hud] FORCED BUILDING DISABLED"));
        game.run("config allowForcedWork true");
        game.run("config allowForcedBuilding true");
        // Player2 has no pickaxe and no blocks.
        assertTrue(devSays("Player2, go mining").contains("[hud] NO SUITABLE RESOURCE, TOOL OR WORKER"));
        assertTrue(devSays("Player2, build me a house").contains("[hud] NO BUILDER WITH MATERIALS"));
        game.run("set InnateMastery 0");

        // Then Player2 orders Dev, who fails to resist: an oak log 5 blocks away, out of reach, so Dev must walk.
        var level = game.player.m_284548_();
        BlockPos log = game.player.m_20183_().m_7918_(-5, 0, 0);
        game.run("setblock " + log.m_123341_() + " " + log.m_123342_() + " " + log.m_123343_() + " minecraft:oak_log");
        game.run("give minecraft:iron_axe");
        orderFromOther("Dev, go get me wood");
        answer(false);
        for (int i = 0; i < 40 && !level.m_8055_(log).m_60795_(); i++) tick(5);
        assertTrue(level.m_8055_(log).m_60795_());
        // Dev picks the log up and walks it over to Player2, who picks up what Dev drops.
        ServerPlayer other = game.server.m_6846_().m_11314_().get(1);
        for (int i = 0; i < 40 && other.m_150109_().m_8020_(0).m_41619_(); i++) tick(5);
        assertFalse(other.m_150109_().m_8020_(0).m_41619_());
        game.run("give minecraft:cobblestone 30");
        BlockPos home = game.player.m_20183_();
        orderFromOther("Dev, build me a house");
        answer(false);
        tick(40);
        int walls = 0;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (level.m_8055_(home.m_7918_(x, 0, z)).m_60734_() == Blocks.f_50652_) walls++;
            }
        }
        assertTrue(walls > 0);
    }
}
