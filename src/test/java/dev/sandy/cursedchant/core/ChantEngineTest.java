/*
 * Exercises ChantEngine with a Profile whose "dismantle" chant has three phrases and voice
 * enabled, set before each test. Typed lines go through onChat, spoken ones through onVoice and
 * casts through onNativeCast, each with an explicit millisecond timestamp, so timing is fully
 * controlled. The tests check the returned Status and stack count. They show that phrases must
 * arrive in order, that a cast consumes the staged phrases, that focus, combat, a stage cap and
 * the voice switch gate progress, and that idle sessions expire.
 */
package dev.sandy.cursedchant.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dev.sandy.cursedchant.core.ChantEngine.Environment;
import dev.sandy.cursedchant.core.ChantEngine.Profile;
import dev.sandy.cursedchant.core.ChantEngine.Session;
import dev.sandy.cursedchant.core.ChantEngine.Status;

class ChantEngineTest {
    /**
     * env varies only the combat flag and the focus count and keeps every other flag true. READY
     * is combat on with 3 focus.
     */
    private static final Environment READY = env(true, 3);
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh engine,
     * profile and session.
     */
    private final ChantEngine engine = new ChantEngine();
    private final Profile profile = new Profile();
    private final Session session = new Session();

    private static Environment env(boolean combat, int focus) {
        return new Environment(true, combat, true, true, focus, true, true, true, true);
    }

    @BeforeEach
    void configure() {
        // The phrases are given with mixed case and punctuation, and the last test shows them
        // stored as "open the red door", "cut" and "slice".
        profile.configure("dismantle", List.of("Open the red door!", "cut", "slice"));
        profile.enableVoice(true);
    }

    @Test
    void typedPhrasesAdvanceInOrderAndACastConsumesThem() {
        // Matching ignores case: the upper-case "RED" still matches the first phrase.
        assertEquals(Status.ACCEPTED, engine.onChat(profile, session, READY, "dismantle", "open the RED door", 1_000).status());
        // "slice" is the third phrase while only the first is staged, so it is refused as
        // OUT_OF_ORDER.
        assertEquals(Status.OUT_OF_ORDER, engine.onChat(profile, session, READY, "dismantle", "slice", 1_500).status());
        // The correct next phrase is refused as COOLDOWN 100 ms after the accepted phrase at 1000
        // ms. At 2000 ms it is accepted as the second stack.
        assertEquals(Status.COOLDOWN, engine.onChat(profile, session, READY, "dismantle", "cut", 1_100).status());
        ChantEngine.Result second = engine.onChat(profile, session, READY, "dismantle", "cut", 2_000);
        assertEquals(Status.ACCEPTED, second.status());
        assertEquals(2, second.stacks());
        // The cast reports the two staged stacks and resets the session stage to 0.
        ChantEngine.Result cast = engine.onNativeCast(session, READY, "dismantle", 2_500);
        assertEquals(Status.ACCEPTED, cast.status());
        assertEquals(2, cast.stacks());
        assertEquals(0, session.stage());
        // Two stacks give a damage multiplier of 1.4.
        assertEquals(1.4, ChantEngine.damageMultiplier(cast.stacks()), 1e-9);
    }

    @Test
    void oneUtteranceCarriesSeveralPhrasesAndVoiceCommandsStayOutOfChat() {
        // One utterance holding all three phrases in order stages all of them at once, giving 3
        // stacks.
        ChantEngine.Result voiced = engine.onVoice(profile, session, READY, "dismantle", "open the red door cut slice", 1_000);
        assertEquals(Status.ACCEPTED, voiced.status());
        assertEquals(3, voiced.stacks());
        assertEquals(Status.OUTPUT_ON, engine.onVoice(profile, session, READY, "dismantle", "maximum output", 2_000).status());
        assertEquals(Status.DOMAIN, engine.onVoice(profile, session, READY, "dismantle", "domain expansion", 2_000).status());
        // After the two spoken commands the stage reads 0, although three stacks were staged just
        // before.
        assertEquals(0, session.stage());
        // The same command words typed in chat are not treated as a command and return EMPTY.
        assertEquals(Status.EMPTY, engine.onChat(profile, session, READY, "dismantle", "maximum output", 2_000).status());
    }

    @Test
    void stageCapFocusAndGatesLimitProgress() {
        // The last argument, 1, caps the stage. The first phrase is accepted, the second is
        // STAGE_LOCKED and the stage stays at 1.
        assertEquals(Status.ACCEPTED, engine.onChat(profile, session, READY, "dismantle", "open the red door", 1_000, 1).status());
        assertEquals(Status.STAGE_LOCKED, engine.onChat(profile, session, READY, "dismantle", "cut", 2_000, 1).status());
        assertEquals(1, session.stage());
        // A focus of 1 gives NO_FOCUS, and leaving combat gives NOT_IN_COMBAT. After these two
        // refusals the stage reads 0.
        assertEquals(Status.NO_FOCUS, engine.onChat(profile, session, env(true, 1), "dismantle", "cut", 3_000).status());
        assertEquals(Status.NOT_IN_COMBAT, engine.onChat(profile, session, env(false, 3), "dismantle", "cut", 3_000).status());
        assertEquals(0, session.stage());
        profile.enableVoice(false);
        // With voice disabled, onVoice returns DISABLED. A technique name with no configured chant
        // returns NOT_CONFIGURED.
        assertEquals(Status.DISABLED, engine.onVoice(profile, session, READY, "dismantle", "open the red door", 4_000).status());
        assertEquals(Status.NOT_CONFIGURED, engine.onChat(profile, session, READY, "purple", "open the red door", 4_000).status());
    }

    @Test
    void idleSessionsExpire() {
        engine.onChat(profile, session, READY, "dismantle", "open the red door", 1_000);
        // A cast exactly SESSION_TIMEOUT_MS after the last phrase is already EXPIRED, so the
        // timeout bound is inclusive.
        assertEquals(Status.EXPIRED, engine.onNativeCast(session, READY, "dismantle", 1_000 + ChantEngine.SESSION_TIMEOUT_MS).status());
        engine.onChat(profile, session, READY, "dismantle", "open the red door", 10_000);
        // Keeping the session alive at 14000 ms lets "cut" at 18000 ms be accepted, 8 s after the
        // phrase at 10000 ms.
        session.keepAliveWhileNativeHeld(14_000);
        assertEquals(Status.ACCEPTED, engine.onChat(profile, session, READY, "dismantle", "cut", 18_000).status());
        assertEquals(Status.ACCEPTED, engine.onChat(profile, session, READY, "dismantle", "open the red door", 30_000).status());
        // At 30000 ms the first phrase is accepted again, and the stage reads 1 rather than 3.
        assertEquals(1, session.stage());
    }

    @Test
    void configureRejectsReservedRepeatedAndOversizedChants() {
        // Each call throws: a reserved phrase, two phrases that become the same "red" after
        // normalising, and four phrases when three are allowed. The earlier configuration is left
        // in place.
        assertThrows(IllegalArgumentException.class, () -> profile.configure("dismantle", List.of("Simple Domain")));
        assertThrows(IllegalArgumentException.class, () -> profile.configure("dismantle", List.of("red", "Red!")));
        assertThrows(IllegalArgumentException.class, () -> profile.configure("dismantle", List.of("a", "b", "c", "d")));
        assertEquals(List.of("open the red door", "cut", "slice"), profile.phrases("dismantle"));
    }
}
