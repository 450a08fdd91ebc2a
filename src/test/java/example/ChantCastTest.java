/*
 * Drives one booted game, shared by the whole class, through text commands, and checks the result
 * in the printed lines, the `/cfvc status` text, the player's variables and a spawned zombie. Boot
 * stores three chants for ability 26 on slot 1 through the menu. Before each test the config,
 * Focus, energy, cooldown and chant state are reset. Tests type chant phrases as chat, with a
 * pause before each so the phrase cooldown has passed, and then cast through a key. Each cast
 * should either roll back or charge the chant bonus.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs 8 (typed chant), 10 (chant on a native cast) and 20 (config), driven through the booted example.
class ChantCastTest {
    /**
     * Static, so the single game booted in boot() keeps its folder for every test in the class.
     */
    @TempDir static Path work;
    static GameExample game;
    static PlayerVariables vars;

    @BeforeAll
    static void boot() throws Exception {
        game = new GameExample(work);
        vars = CursedfateModVariables.of(game.player);
        // Slot 1 gets ability 26 and the three phrases are saved in stage order 1 to 3. The tests
        // below depend on that order to know which phrase counts as the next stage.
        run("set Technique Shrine", "set CombatMode true", "set AbilityNum1 26", "set AbilityChantFlow1 1",
                "set CEMastery 60", "set Level 50", "set InnateMastery 50", "tick 10", "key menu",
                "screen set 1 open the gate", "screen set 2 cleave the world", "screen set 3 dismantle all",
                "screen click SAVE CHANTS", "screen click DONE");
    }

    // Default config, any staged chant dropped (leaving combat mode does that), and a rested native
    // state: full Focus and energy, no running chant, no cooldown.
    @BeforeEach
    void rested() throws Exception {
        // The tick between turning combat mode off and on again gives the game a tick in which
        // combat mode is off. Without it, that drop would not happen. Energy is set to 100 here,
        // and the addon test's result of 90 starts from this value.
        run("config chantBlacklist", "config stage3BonusPercent 60", "set CombatMode false", "tick 1",
                "set CombatMode true", "set Focus 3", "set CursedEnegry 100", "set abilitycooldown1 0",
                "set Chant false", "set ChantNumber 0", "set ChantDamageBoost 1");
    }

    /**
     * Returns only the output of the last command, because `out` is replaced on each pass. Callers
     * check the final line's reply, not the setup lines before it.
     */
    static List<String> run(String... lines) throws Exception {
        List<String> out = List.of();
        for (String line : lines) out = game.run(line);
        return out;
    }

    // Typed chat, spaced past the mod's 180 ms phrase cooldown; returns what the player saw.
    static List<String> say(String text) throws Exception {
        Thread.sleep(200);
        return game.run("say " + text);
    }

    static void chant(String... phrases) throws Exception {
        // The phrase itself is the failure message, so a failed assertion shows which stage was
        // not accepted.
        for (String p : phrases) assertTrue(say(p).contains("[packet] ChantAccepted"), p);
    }

    static String status() throws Exception {
        return run("/cfvc status").toString();
    }

    @Test
    void typedChantsAdvanceTheStagesAndOtherChatPasses() throws Exception {
        List<String> out = say("open the gate");
        // An accepted phrase should be taken out of chat: nothing is broadcast under the player's
        // name.
        assertTrue(out.contains("[packet] ChantAccepted") && !out.toString().contains("<Dev>"), out.toString());
        assertTrue(run("tick 1").contains("[hud] open the gate"));

        out = say("hello there");
        assertEquals(List.of("[chat] <Dev> hello there"), out);
        // "dismantle all" is stage 3 but comes right after stage 1, so it is not the next stage.
        // It goes out as ordinary chat and the stage count stays at 1.
        out = say("dismantle all");
        assertEquals(List.of("[chat] <Dev> dismantle all"), out);
        assertTrue(status().contains("stages=1"));

        chant("cleave the world");
        assertTrue(run("tick 1").contains("[hud] open the gate | cleave the world"));
        assertTrue(status().contains("stages=2"));
    }

    @Test
    void keyPressCastRollsBackWhenItFailsAndChargesWhenItFires() throws Exception {
        chant("open the gate", "cleave the world", "dismantle all");
        run("spawn minecraft:zombie 0.5 64 3.5");
        LivingEntity zombie = (LivingEntity) game.player.m_9236_().allEntities().stream()
                .filter(e -> e.m_6095_() == EntityType.ZOMBIE).findFirst().get();

        // With no energy the native cast cannot fire. Everything the chant staged is expected back
        // as it was: boost 1.0, Chant off, all 3 Focus, and the zombie's m_21223_ still at 20.
        run("set CursedEnegry 0");
        run("key ability_1");
        assertTrue(status().contains("lastNativeCast=not_confirmed"));
        assertEquals(1.0, vars.ChantDamageBoost);
        assertFalse(vars.Chant);
        assertEquals(3.0, vars.Focus);
        assertEquals(20.0f, zombie.m_21223_());

        run("set CursedEnegry 100");
        run("key ability_1");
        assertTrue(status().contains("lastNativeCast=settled"));
        // With stage3BonusPercent at 60, the full chant gives a boost of 1.0 + 0.60 = 1.6. All
        // three Focus points are spent.
        assertEquals(1.6, vars.ChantDamageBoost, 1e-9);
        assertEquals(0.0, vars.Focus);
        // 50 / 10.0 = 5, times 1.6 = 8, plus 5 = 13, so the zombie drops from 20 to 7.
        assertEquals(20.0f - (5 + 50 / 10.0 * 1.6), zombie.m_21223_(), 1e-4);
    }

    // ExampleAddon's Gale (ID 113 of its Tempest technique) on slot 1, with its own chants, then the addon's two keys.
    @Test
    void addonApiArmsBeforeTheEffectAndSettlesAfterIt() throws Exception {
        // Spaces the menu request from the previous test's requests.
        Thread.sleep(200);
        run("set Technique Tempest", "set AbilityNum1 113", "tick 10", "key menu", "screen set 1 gather the clouds",
                "screen set 2 call the gale", "screen click SAVE CHANTS", "screen click DONE", "spawn minecraft:zombie 0.5 64 2");
        // The z == 2 filter picks this test's zombie. Another test spawns one at z 3.5 in the same
        // level.
        LivingEntity zombie = (LivingEntity) game.player.m_9236_().allEntities().stream()
                .filter(e -> e.m_6095_() == EntityType.ZOMBIE && e.m_20189_() == 2).findFirst().get();

        // With no chant staged, the multiplier is x1.00 and Focus stays at 3.
        assertEquals(List.of("[chat] Gale hits Zombie for 5.0 (chant x1.00)"), run("key cast"));
        assertEquals(3.0, vars.Focus);

        chant("gather the clouds", "call the gale");
        // Two stages give x1.40, and 5 * 1.4 = 7. The cast clears the stages, and Focus drops from
        // 3 to 1.
        assertTrue(run("key cast").contains("[chat] Gale hits Zombie for 7.0 (chant x1.40)"));
        assertTrue(status().contains("stages=0"));
        assertTrue(status().contains("lastNativeCast=settled"));
        assertEquals(1.0, vars.Focus);
        // 20 - 5 - 7 = 8 after the plain hit and the chanted hit.
        assertEquals(20.0f - 5 - 7, zombie.m_21223_(), 1e-4);

        run("set Focus 3");
        chant("gather the clouds", "call the gale");
        assertTrue(run("key effect").contains("[chat] Gale (native effect) hits Zombie for 7.0 (chant x1.40)"));
        assertTrue(status().contains("stages=0"));
        assertTrue(status().contains("lastNativeCast=settled"));
        assertEquals(1.0, vars.Focus);
        // Energy started at 100 from rested(). It reads 90 after the key effect path.
        assertEquals(90.0, vars.CursedEnegry);
        assertEquals(20.0f - 5 - 7 - 7, zombie.m_21223_(), 1e-4);
        zombie.m_146870_();
        // Puts slot 1 back to Shrine ability 26, because later tests in the class expect the
        // chants saved at boot.
        run("set Technique Shrine", "set AbilityNum1 26", "tick 10");
    }

    @Test
    void configValuesChangeTheBonusAndBanChantWords() throws Exception {
        // At 100 percent, the full chant's boost becomes 1.0 + 1.00 = 2.0.
        run("config stage3BonusPercent 100");
        chant("open the gate", "cleave the world", "dismantle all");
        run("key ability_1");
        assertEquals(2.0, vars.ChantDamageBoost, 1e-9);

        // Focus is refilled because the cast just above spent all of it.
        run("config chantBlacklist cleave", "set Focus 3");
        chant("open the gate");
        // With "cleave" banned, the stage-2 phrase is no longer accepted and passes as plain chat.
        assertEquals(List.of("[chat] <Dev> cleave the world"), say("cleave the world"));
        Thread.sleep(200);
        assertTrue(ChantMenuTest.shows(run("key menu"), "CHANT 3 +100%"));
        // The saved chants still hold "cleave the world", so saving them again is refused for the
        // banned word.
        assertTrue(ChantMenuTest.shows(run("screen click SAVE CHANTS"), "Invalid chant: Chant contains a banned voice word"));
        run("screen click DONE");
    }
}
