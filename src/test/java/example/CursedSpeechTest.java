/*
 * Exercises cursed speech for the single player Dev against one booted game. Part of it feeds a
 * WAV through the voice plugin. The rest hands recognised text to the server through spokenOutcome
 * or types orders as chat. State is set through commands before each case. Results are read as
 * outcome codes, printed HUD and chat lines, player variables, and the goals, effects and motion
 * of the spawned mobs and arrows. All tests share the game, so cooldowns and settings carry over
 * between them. Helpers like speechUser tick the game to let earlier cooldowns expire.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cursedfate.network.CursedfateModVariables;
import dev.sandy.cursedchant.ChantServerEvents;
import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Voice controls, typed cursed speech at mobs and projectiles, for the one player "Dev".
class CursedSpeechTest {
    @TempDir static Path work;
    static GameExample game;
    static CursedfateModVariables.PlayerVariables vars;

    @BeforeAll
    static void boot() throws Exception {
        game = new GameExample(work);
        vars = CursedfateModVariables.of(game.player);
    }

    static List<String> run(String... lines) throws Exception {
        List<String> seen = new ArrayList<>();
        // Gathers the output of every command, so a HUD line printed on the tick after the chat is
        // kept.
        for (String line : lines) seen.addAll(game.run(line));
        return seen;
    }

    // A typed line, then a tick for the HUD; casts less than 650 ms apart count as one utterance.
    static List<String> say(String text) throws Exception {
        // 700 ms is past the 650 ms window, so each call counts as a separate utterance.
        Thread.sleep(700);
        return run("say " + text, "tick 1");
    }

    static boolean shows(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    static String outcome(String phrase) {
        // Skips the chat path and returns the server's outcome code for the phrase.
        return ChantServerEvents.spokenOutcome(game.player, phrase, -1L);
    }

    // Flips the menu's voice button when it does not show the wanted state (menu requests are
    // throttled to one per 150 ms).
    static void microphone(boolean on) throws Exception {
        Thread.sleep(200);
        String flip = on ? "Voice: OFF" : "Voice: ON";
        // The label shows the current state, so a button reading the opposite of the wanted state
        // is clicked once. Otherwise the menu is just closed.
        if (run("key menu").toString().contains("[" + flip + "]")) run("screen click " + flip);
        run("screen click DONE");
    }

    static <T extends Entity> T spawn(Class<T> type, String line) throws Exception {
        run("spawn " + line);
        List<Entity> all = game.player.m_284548_().allEntities();
        // The newly spawned entity is taken as the last one in the level's entity list.
        return type.cast(all.get(all.size() - 1));
    }

    @Test
    void voiceControlsReachTheCursedFateState() throws Exception {
        run("set Technique Shrine", "set CombatMode true", "set CEMastery 40", "set InnateMastery 90",
                "set CursedEnegry 1000");
        game.awaitModel(120_000);
        // Placed after the state setup, so a skipped run has still applied it.
        Assumptions.assumeTrue(CursedFateVoicePlugin.modelReady(), "libvosk cannot load here (x86-64 Linux only): skipped");
        microphone(true);
        Path wav = Paths.get(getClass().getResource("/speech/maximum_output.wav").toURI());
        List<String> heard = run("voice " + wav);
        // The recogniser may finish the utterance on its idle flush, a little after the audio.
        Thread.sleep(600);
        heard.addAll(run("tick 20"));
        assertTrue(heard.contains("[chat] Maximum output: true"), heard.toString());
        assertTrue(vars.MaximumOutput);
        // The rest as the voice plugin hands recognised text to the server.
        assertEquals("native_output_dispatched", outcome("normal output"));
        assertFalse(vars.MaximumOutput);
        assertEquals("native_simple_domain_dispatched", outcome("simple domain"));
        assertTrue(vars.SimpleDomain);
        assertEquals("native_domain_dispatched", outcome("domain expansion"));
        run("tick 20");
        assertTrue(vars.DomainExpansionBool);
    }

    @Test
    void voiceControlsAreRefusedWithTheirReason() throws Exception {
        run("set Technique Shrine", "set CombatMode true", "set CEMastery 40", "set InnateMastery 60",
                "set CursedEnegry 1000", "set DomainExpansionBool false", "tick 60");
        microphone(false);
        // With the microphone off, output and simple domain give "disabled". Domain expansion
        // still answers "domain_locked" at InnateMastery 60.
        assertEquals("disabled", outcome("maximum output"));
        assertEquals("disabled", outcome("simple domain"));
        assertEquals("domain_locked", outcome("domain expansion"));
        microphone(true);
        assertEquals("native_output_rejected", outcome("max output"));
        assertEquals("domain_locked", outcome("domain expansion"));
        // A second simple domain within 50 ticks of the first is refused.
        assertEquals("native_simple_domain_dispatched", outcome("simple domain"));
        // The second simple domain comes right after the first, inside the 50 ticks.
        assertEquals("native_simple_domain_rejected", outcome("simple domain"));
        // After 60 ticks the 50-tick wait is over. Turning combat mode off alone still gets both
        // natives rejected, even at InnateMastery 90.
        run("set CombatMode false", "set InnateMastery 90", "tick 60");
        assertEquals("native_simple_domain_rejected", outcome("simple domain"));
        assertEquals("domain_locked", outcome("domain expansion"));
        assertEquals("native_output_rejected", outcome("maximum output"));
    }

    // Also lets the tier cooldowns of earlier casts run out.
    static void speechUser(int mastery) throws Exception {
        // Output 50 clears the 30 percent requirement tested below. The 40 ticks outlast the
        // 35-tick tier-2 cooldown.
        run("set Technique CursedSpeech", "set CombatMode true", "set Output 50", "set CursedEnegry 1000",
                "set InnateMastery " + mastery, "tick 40");
    }

    @Test
    void typedOrdersLandOnTheMobSpendEnergyAndCoolDown() throws Exception {
        speechUser(40);
        Mob zombie = spawn(Mob.class, "minecraft:zombie 4 64 0.5");
        List<String> seen = say("zombie, stop");
        assertFalse(seen.toString().contains("<Dev>"), seen.toString());
        assertTrue(shows(seen, "STOP X1"), seen.toString());
        assertTrue(zombie.f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_().getClass().getSimpleName().equals("SpeechMobGoal")));
        assertTrue(vars.CursedEnegry < 1000);
        // FREEZE and BLIND share the tier-2 cooldown of 35 ticks.
        assertTrue(shows(say("zombie, go blind"), "CURSED SPEECH COOLDOWN"));
        assertFalse(zombie.m_21023_(MobEffects.f_19610_));
        // 40 ticks outlast the 35-tick cooldown, so the next blind order lands and costs energy.
        run("tick 40");
        double before = vars.CursedEnegry;
        say("zombie, go blind");
        assertTrue(zombie.m_21023_(MobEffects.f_19610_));
        assertTrue(vars.CursedEnegry < before);
        double distance = zombie.m_20270_(game.player);
        assertTrue(shows(say("zombie, come here"), "COME HERE X1"));
        run("tick 20");
        // The move must close the gap by more than one block within 20 ticks.
        assertTrue(zombie.m_20270_(game.player) < distance - 1);
    }

    @Test
    void typedSpeechNeedsTheTechniqueTierAndOutput() throws Exception {
        run("set Technique Shrine");
        // Without the CursedSpeech technique, an order is only chat.
        assertTrue(say("pig, stop").contains("[chat] <Dev> pig, stop"));
        speechUser(40);
        assertTrue(say("just chatting").contains("[chat] <Dev> just chatting"));
        run("spawn minecraft:pig 3 64 3");
        run("set Output 20");
        // Output 20 is under the 30 percent the order needs.
        assertTrue(shows(say("pig, stop"), "REQUIRES 30% OUTPUT"));
        speechUser(10);
        float health = game.player.m_21223_();
        // At mastery 10 the order backfires: "YOU'RE WEAK" is shown and the caster's own m_21223_
        // drops.
        assertTrue(shows(say("pig, come here"), "YOU'RE WEAK"));
        assertTrue(game.player.m_21223_() < health);
    }

    @Test
    void stopFreezesAnIncomingArrowAndProjectileOrdersFireTaggedArrows() throws Exception {
        speechUser(40);
        Mob cow = spawn(Mob.class, "minecraft:cow -6.5 64 -6.5");
        // The arrow is aimed at the player with the cow as its last argument, so the cow counts as
        // its shooter.
        AbstractArrow arrow = spawn(AbstractArrow.class, "minecraft:arrow 0.5 65 6.5 0 0 -1.5 " + cow.m_19879_());
        say("stop");
        assertEquals(Vec3.f_82478_, arrow.m_20184_());
        assertTrue(arrow.m_20068_());
        // Waits out the cooldown from the stop before the next order.
        run("tick 40");
        say("cow, plummet");
        assertTrue(game.player.m_284548_().allEntities().stream().anyMatch(e -> e != arrow
                && e.getPersistentData().m_128471_("SpeechFateScopedProjectile")));
        assertTrue(shows(run("tick 10"), "PLUMMET X1"));
        // An arrow the caster shot himself is not stopped.
        spawn(AbstractArrow.class, "minecraft:arrow 0.5 65 -6.5 0 0 1.5 " + game.player.m_19879_());
        assertTrue(shows(say("stop the arrows"), "NO ELIGIBLE PROJECTILE"));
    }
}
