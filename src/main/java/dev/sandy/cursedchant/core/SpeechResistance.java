/*
 * Pure static rules for how a spoken command contests its target. Stat formulas turn levels and
 * masteries into strengths, and effectiveOpponent and controlStrain turn their ratio into
 * distance-weakened resistance and a health, slow and blind penalty. castOrder then picks
 * automatic resistance, plain application, or applying and then challenging. For a challenge,
 * create draws a random Plan, validPlan checks a received plan against the same constants, and
 * accepts, acceptsKey and acceptsClick judge each input by key index and by ticks elapsed after
 * PREPARE_TICKS. InputBudget is the only mutable state, and its one method is synchronized.
 */
package dev.sandy.cursedchant.core;

import java.util.Random;

public final class SpeechResistance {
    public static final int PREPARE_TICKS = 40;
    public static final int READY_TIMEOUT = 600;
    public static final int READY_RESEND = 40;
    public static final int RETRY_TICKS = 100;

    public enum Kind { SEQUENCE, MEMORY, REACTION, RHYTHM, TIMING, CIRCLES }

    public record Plan(Kind kind, String keys, int duration, int reveal, int interval, int window) {}
    public enum CastOrder { AUTO_RESIST, APPLY, CHALLENGE_FIRST, APPLY_THEN_CHALLENGE }

    private SpeechResistance() {}

    /**
     * With RETRY_TICKS of 100, a failure at tick 200 makes the retry due at tick 300, and retryDue
     * holds it back while another challenge is pending or control has changed.
     */
    public static long retryAt(long failedAt) { return failedAt + RETRY_TICKS; }

    public static boolean retryDue(long due, long now, boolean sameControl, boolean pending) {
        return sameControl && !pending && now >= due;
    }

    /**
     * NaN, infinite and negative stats count as 0, so both strength formulas always return at
     * least 10.
     */
    private static double stat(double value) { return Double.isFinite(value) ? Math.max(0, value) : 0; }

    /**
     * Level 5, CE mastery 3 and innate mastery 2 give a caster strength of 20, while
     * defenderStrength gives 10 + 10 + 6 + 1 = 27 for the same stats.
     */
    public static double casterStrength(double level, double ceMastery, double innateMastery) {
        return 10 + stat(level) + stat(ceMastery) + stat(innateMastery);
    }

    public static double defenderStrength(double level, double ceMastery, double innateMastery) {
        return 10 + 2 * stat(level) + 2 * stat(ceMastery) + 0.5 * stat(innateMastery);
    }

    public static boolean readyExpired(long sent, long now) { return now - sent >= READY_TIMEOUT; }

    public static boolean resendReady(long lastSent, long now) { return now - lastSent >= READY_RESEND; }

    public static boolean finishMovement(boolean reached, boolean pending) { return reached && !pending; }

    /**
     * Subtracting PREPARE_TICKS makes elapsed negative during preparation, which displayKeys uses
     * to keep REACTION and MEMORY keys hidden; for example, ready at 1000 and now 1050 gives 10.
     */
    public static int elapsed(long ready, long now) { return (int) (now - ready - PREPARE_TICKS); }

    public static boolean requiresControlChallenge(CursedSpeechCommands.Action action) {
        return CursedSpeechCommands.movementAction(action) || switch (action) {
            case ATTACK -> true;
            default -> false;
        };
    }

    /**
     * While a challenge is pending, only actions that would not start another control challenge
     * may run.
     */
    public static boolean availableDuringChallenge(CursedSpeechCommands.Action action, boolean pending) {
        return !pending || !requiresControlChallenge(action);
    }

    /**
     * Automatic resistance is checked first, so a ratio below 0.22 skips the challenge even
     * against a player, and non-player targets never get a challenge.
     */
    public static CastOrder castOrder(CursedSpeechCommands.Action action, boolean player, double ratio) {
        if (automaticResist(ratio)) return CastOrder.AUTO_RESIST;
        if (player && requiresControlChallenge(action)) return CastOrder.APPLY_THEN_CHALLENGE;
        return CastOrder.APPLY;
    }

    /**
     * The amplifier is shifted by one and clamped to 0..4, so amplifier 0 gives 1.25 times the
     * strength, 3 or more gives 2 times, and negatives give 1 times.
     */
    public static double potionStrength(double strength, int amplifier) {
        return strength * (1 + 0.25 * Math.max(0, Math.min(4, amplifier + 1)));
    }

    public static boolean controlStrainAction(CursedSpeechCommands.Action action) {
        return requiresControlChallenge(action) || action == CursedSpeechCommands.Action.JUMP
                || action == CursedSpeechCommands.Action.FREEZE;
    }

    /** Output percentage clamped to 0..100 and returned as a fraction. */
    public static double outputFraction(double output) {
        return Double.isFinite(output) ? Math.max(0, Math.min(100, output)) / 100 : 0;
    }

    /** Forced control needs at least 30% output; anything else only needs some output. */
    public static boolean outputAllows(CursedSpeechCommands.Action action, double output) {
        // At output 25 the fraction is 0.25, so forced control is refused while other actions
        // pass.
        return outputFraction(output) > 0 && (!forcedControl(action) || outputFraction(output) >= 0.3);
    }

    public static double castPower(double base, double output, boolean maximum, boolean flow, boolean closed,
            boolean megaphone) {
        // Flow doubles the power, closed cuts it to a quarter and megaphone adds a fifth, so flow
        // with megaphone gives 2.4 times base times outputPower.
        return base * CursedSpeechCommands.outputPower(output, maximum) * (flow ? 2 : 1) * (closed ? 0.25 : 1)
                * (megaphone ? 1.2 : 1);
    }

    public static double castRatio(double power, double target, double distance, double range) {
        return CursedSpeechCommands.ratio(power, target, distance, range, false, false, false);
    }

    /**
     * The ratio is clamped to 0..2.5 before scaling, so ratio 3 at output 50 gives 1.25.
     */
    public static double impactRatio(double ratio, double output) {
        return Math.max(0, Math.min(2.5, ratio)) * outputFraction(output);
    }

    public static ControlStrain initialStrain(double fullPower, double target, double distance, double range,
            double output, boolean domain) {
        // Passing a caster strength of 1 to controlStrain makes its relative value equal this
        // already distance-adjusted ratio.
        double relative = effectiveOpponent(fullPower, target, distance, range);
        if (domain) {
            // Inside a domain the relative value is at least 1.1, so some slow and blindness are
            // always applied there.
            relative = Math.max(1.1, relative);
        }
        ControlStrain strain = controlStrain(1, relative);
        double fraction = outputFraction(output);
        // Only the amplifier is left unscaled, and ceil keeps small results at one tick or more.
        // At relative 1.1 and output 50 this gives about 0.030 health, 2 slow ticks and 2 blind
        // ticks.
        return new ControlStrain(
                strain.healthFraction() * fraction,
                (int) Math.ceil(strain.slowTicks() * fraction),
                strain.slowAmplifier(),
                (int) Math.ceil(strain.blindTicks() * fraction));
    }

    /** Target strength relative to the caster, with the caster's voice weakening over distance. */
    public static double effectiveOpponent(double caster, double target, double distance, double range) {
        // Invalid input returns 0, which controlStrain treats as no strain and which never reaches
        // the 2.5 block in controlBlocked.
        if (!Double.isFinite(caster) || !Double.isFinite(target) || caster <= 0 || target <= 0
                || !Double.isFinite(distance) || !Double.isFinite(range) || range <= 0) return 0;
        // Transmission falls from 1 at distance 0 to a floor of 0.05^0.65, about 0.143, at or
        // beyond range. At half range it is about 0.637, so the target counts as about 1.57 times
        // stronger.
        double transmission = Math.pow(Math.max(0.05, 1 - Math.max(0, distance) / range), 0.65);
        return target / caster / transmission;
    }

    public static boolean forcedControl(CursedSpeechCommands.Action action) {
        // The action sets nest: every control-challenge action is a strain action, and every
        // strain action is forced control.
        return controlStrainAction(action) || switch (action) {
            case TECHNIQUE, DROP, TURN, LOOK, LOOK_UP, LOOK_DOWN, LOOK_FORWARD, MUTE, DISABLE, RETURN, WAKE -> true;
            default -> false;
        };
    }

    public static boolean controlBlocked(CursedSpeechCommands.Action action, double relative, boolean simpleDomain) {
        // Because && binds tighter, a simple domain blocks every action, and otherwise only forced
        // control at a relative value of 2.5 or more is blocked.
        return simpleDomain || forcedControl(action) && relative >= 2.5;
    }

    public static double audibleRange(double configured, double fallback) {
        // The configured range is capped at 128, and the fallback is returned without checks.
        return Double.isFinite(configured) && configured > 0 ? Math.min(128, configured) : fallback;
    }

    public record ControlStrain(double healthFraction, int slowTicks, int slowAmplifier, int blindTicks) {}

    public static ControlStrain controlStrain(double caster, double target) {
        if (!Double.isFinite(caster) || !Double.isFinite(target) || caster <= 0 || target <= 0) {
            return new ControlStrain(0, 0, 0, 0);
        }
        double relative = target / caster;
        // At 0.8 or below there is no strain, and up to 1.05 only health is lost, rising linearly
        // to 5 percent.
        if (relative <= 0.8) return new ControlStrain(0, 0, 0, 0);
        if (relative <= 1.05) return new ControlStrain(0.05 * (relative - 0.8) / 0.25, 0, 0, 0);
        // Severity reaches 1 at relative 3.0. At 2.025, severity is 0.5, which gives 0.25 health,
        // 60 slow ticks, amplifier 2 and 50 blind ticks; the amplifier truncates, so it reaches 4
        // only at full severity.
        double severity = Math.min(1, (relative - 1.05) / 1.95);
        return new ControlStrain(
                0.05 + 0.40 * severity,
                (int) Math.ceil(120 * severity),
                (int) (4 * severity),
                (int) Math.ceil(100 * severity));
    }

    public static int effectTicks(double ratio) {
        // The curve is continuous: below 2 it gives ratio times 40, at least 20, so it is 80 at
        // ratio 2. It then climbs 1040 per unit to 600 at 2.5, so ratio 2.25 gives 340.
        return ratio >= 2.5 ? 600 : ratio > 2
                ? 80 + (int) ((ratio - 2) * 1040)
                : Math.max(20, (int) (ratio * 40));
    }

    public static int resistanceBuffTicks(double ratio) {
        // Full-effect ratios would give 1800 ticks, so the cap of 1200 applies.
        return Math.min(1_200, effectTicks(ratio) * 3);
    }

    public static boolean automaticEffect(double ratio) {
        return ratio >= 2.5;
    }

    public static int scaledImpactTicks(int maximum, double ratio) {
        // Ratio 1 with a maximum of 100 gives ceil(40) = 40, and the result is never below 1 tick.
        return Math.max(1, (int) Math.ceil(maximum * Math.max(0, Math.min(1, ratio / 2.5))));
    }

    public static boolean automaticResist(double ratio) {
        return ratio < 0.22;
    }

    public static Plan create(double ratio, Random random) {
        // Ratios of 1.6 or more give difficulty 3, ratios of 1 or more give 2, and anything lower
        // gives 1; the kind is then drawn uniformly.
        int difficulty = ratio >= 1.6 ? 3 : ratio >= 1 ? 2 : 1;
        Kind[] kinds = Kind.values();
        Kind kind = kinds[random.nextInt(kinds.length)];
        int count = switch (kind) {
            case REACTION, TIMING -> 1;
            case RHYTHM -> 3;
            // SEQUENCE, MEMORY and CIRCLES get 2 to 4 keys, which stays within validPlan's
            // [WASD]{1,4} pattern and its count of at least 2.
            default -> difficulty + 1;
        };
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < count; i++) {
            char key = "WASD".charAt(random.nextInt(4));
            // The redraw shifts the key by 1 to 3 places around WASD, so a CIRCLES key never
            // repeats the previous one, as validPlan requires.
            if (kind == Kind.CIRCLES && i > 0 && keys.charAt(i - 1) == key) {
                key = "WASD".charAt(("WASD".indexOf(key) + 1 + random.nextInt(3)) % 4);
            }
            keys.append(key);
        }
        int reveal = kind == Kind.MEMORY ? 15 : 0;
        int interval = kind == Kind.RHYTHM ? 10 : kind == Kind.TIMING ? 20 : kind == Kind.CIRCLES ? 18 : 0;
        int window = difficulty == 3 ? 4 : difficulty == 2 ? 6 : 9;
        int duration = switch (kind) {
            // Every duration stays within validPlan's limit of 100: CIRCLES peaks at 18 × 4 + 4 =
            // 76, RHYTHM at difficulty 1 gives 10 × 4 + 9 = 49, and MEMORY gives 60.
            case CIRCLES -> interval * count + window;
            case TIMING -> interval + window;
            case RHYTHM -> interval * (count + 1) + window;
            case MEMORY -> reveal + 45;
            default -> difficulty == 3 ? 30 : difficulty == 2 ? 45 : 65;
        };
        return new Plan(kind, keys.toString(), duration, reveal, interval, window);
    }

    public static String displayKeys(Kind kind, String keys, int reveal, int elapsed) {
        // MEMORY keys show only from elapsed 0 up to the reveal tick, and accepts refuses input
        // before that tick, so the keys must be typed from memory.
        return (kind == Kind.MEMORY && (elapsed < 0 || elapsed >= reveal))
                || (kind == Kind.REACTION && elapsed < 0) ? "?".repeat(keys.length()) : keys;
    }

    public static boolean inputSpacing(Plan plan, long previous, long elapsed) {
        // Untimed plans take inputs at any spacing, while timed plans need at least 2 ticks
        // between inputs.
        return plan.interval() == 0 || elapsed - previous >= 2;
    }

    /**
     * Allows at most 16 inputs per window of 1,000,000,000 units of now. The first allowed call
     * after a reset opens the window, and refused calls do not extend it.
     */
    public static final class InputBudget {
        private long start;
        private int count;

        public synchronized boolean allow(long now) {
            if (count == 0 || now - start >= 1_000_000_000L) {
                start = now;
                count = 0;
            }
            if (count >= 16) return false;
            count++;
            return true;
        }
    }

    public static int beat(Plan plan, int index) { return plan.interval() * (index + 1); }

    /**
     * Circle centres are W (-54,-18), A (54,-18), S (-54,18) and D (54,18).
     */
    public static int circleX(char key) { return key == 'W' || key == 'S' ? -54 : 54; }

    public static int circleY(char key) { return key == 'W' || key == 'A' ? -18 : 18; }

    public static int circleRadius(Plan plan) {
        return plan.window() >= 9 ? 16 : plan.window() >= 6 ? 14 : 12;
    }

    public static double approachRadius(Plan plan, int index, double elapsed) {
        // The ring shrinks from the circle radius plus 14, one interval before the beat, to the
        // radius itself at the beat; with interval 18 and beat 36, elapsed 27 adds 7.
        double remaining = Math.max(0, Math.min(1, (beat(plan, index) - elapsed) / plan.interval()));
        return circleRadius(plan) + 14 * remaining;
    }

    public static float hudScale(int width, int height) {
        // The HUD is laid out for a 240 by 160 space, so 480 by 200 gives min(2, 1.25) clamped to
        // 1.
        return Math.max(0.1F, Math.min(1, Math.min(width / 240F, height / 160F)));
    }

    public static boolean validPlan(Plan p) {
        // Checks a plan against the constants used by create, so plans with other windows,
        // intervals, reveal times or key patterns are rejected.
        if (p == null || p.kind() == null || p.keys() == null || !p.keys().matches("[WASD]{1,4}")
                || p.duration() < 1 || p.duration() > 100 || p.reveal() < 0 || p.reveal() > p.duration()
                || (p.window() != 4 && p.window() != 6 && p.window() != 9)) {
            return false;
        }
        int count = p.keys().length();
        int interval = switch (p.kind()) {
            case CIRCLES -> 18;
            case RHYTHM -> 10;
            case TIMING -> 20;
            default -> 0;
        };
        if (p.interval() != interval || p.reveal() != (p.kind() == Kind.MEMORY ? 15 : 0)) return false;
        // For RHYTHM this accepts shorter durations than create makes, because create adds an
        // extra interval.
        if (interval > 0 && p.duration() < interval * count + p.window()) return false;
        if (p.kind() == Kind.CIRCLES) {
            for (int i = 1; i < count; i++) {
                if (p.keys().charAt(i) == p.keys().charAt(i - 1)) return false;
            }
        }
        return switch (p.kind()) {
            case REACTION, TIMING -> count == 1;
            case RHYTHM -> count == 3;
            default -> count >= 2;
        };
    }

    public static boolean renderable(boolean world, boolean alive, boolean menu) {
        return world && alive && !menu;
    }

    public static boolean playable(boolean world, boolean alive, boolean focused, boolean menu) {
        return world && alive && focused && !menu;
    }

    public static boolean clientInputSpacing(Kind kind, int previous, int elapsed) {
        return kind == Kind.SEQUENCE || kind == Kind.MEMORY || kind == Kind.REACTION || elapsed - previous >= 2;
    }

    public static int logicalMouse(
            double coordinate, int screenSize, int guiSize, double scale) {
        if (!Double.isFinite(coordinate) || screenSize <= 0 || guiSize <= 0
                || !Double.isFinite(scale) || scale <= 0) return Integer.MIN_VALUE;
        // The screen coordinate is mapped into GUI space, centred and divided by the scale;
        // Integer.MIN_VALUE marks invalid or out-of-range results. For example, 960 on a 1920
        // screen with a 480 GUI gives 0.
        double value = (coordinate * guiSize / screenSize - guiSize / 2.0) / scale;
        return value <= Integer.MIN_VALUE || value >= Integer.MAX_VALUE
                ? Integer.MIN_VALUE : (int) Math.round(value);
    }

    public static boolean acceptsKey(Plan plan, int index, char key, int elapsed) {
        return plan.kind() != Kind.CIRCLES && accepts(plan, index, key, elapsed);
    }

    public static boolean acceptsClick(Plan plan, int index, int x, int y, int elapsed) {
        if (plan.kind() != Kind.CIRCLES || index < 0 || index >= plan.keys().length()) return false;
        char key = plan.keys().charAt(index);
        // A click counts only inside the circle for the key at this index and only when the same
        // timing rules as a key press allow it.
        return Math.hypot((double) x - circleX(key), (double) y - circleY(key)) <= circleRadius(plan)
                && accepts(plan, index, key, elapsed);
    }

    public static boolean accepts(Plan plan, int index, char key, int elapsed) {
        if (index < 0 || index >= plan.keys().length() || elapsed < plan.reveal()
                || elapsed > plan.duration() || plan.keys().charAt(index) != key) {
            return false;
        }
        // For timed kinds the input must fall within the window of its beat; for example, RHYTHM
        // with window 6 accepts index 1 from elapsed 14 to 26.
        return plan.interval() <= 0 || Math.abs(elapsed - plan.interval() * (index + 1)) <= plan.window();
    }
}
