/*
 * Normalizes speech and chat text and runs a per-player state machine that advances through up to
 * three authored phrases per ability, then hands the reached stage to a native cast as damage
 * stacks. A Profile holds each ability's normalized phrases, a Session holds caller-owned
 * progress, timestamps and the last voice utterance, and Environment is a snapshot of gates passed
 * in on every call. onVoice and onChat both lead into onPhrase, which checks the gates, opens or
 * reopens the session and accepts only the next expected phrase. onNativeCast then consumes the
 * stages and clears the session. All times are milliseconds supplied by the caller, so the engine
 * reads no clock itself.
 */
package dev.sandy.cursedchant.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** Deterministic chant-profile and cast-session engine with no Bukkit dependencies. */
public final class ChantEngine {
    /**
     * This is the upper bound on phrases per ability, used both by configure and as the default
     * stage cap.
     */
    public static final int MAX_PHRASES = 3;
    /**
     * This is the minimum gap between accepted phrases, between one cast consumption and the next,
     * and before a voice restart.
     */
    public static final long PHRASE_COOLDOWN_MS = 180L;
    /**
     * A session with progress expires once this much time has passed since the later of its last
     * accepted phrase and its last native hold.
     */
    public static final long SESSION_TIMEOUT_MS = 5_000L;

    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_WORD = Pattern.compile("[^a-z0-9]+");
    /**
     * Voice handles these normalized phrases as global commands, so configure rejects them as
     * chant phrases to prevent collisions.
     */
    private static final Set<String> RESERVED = Set.of(
            "maximum output", "normal output", "domain expansion", "simple domain");

    public enum Status {
        DISABLED, NOT_IN_COMBAT, CHANT_LOCKED, ABILITY_LOCKED, NO_FOCUS, NOT_CONFIGURED, EMPTY,
        DUPLICATE, OUT_OF_ORDER, ACCEPTED, ALREADY_COMPLETE, STAGE_LOCKED, COOLDOWN,
        OUTPUT_ON, OUTPUT_OFF, DOMAIN, UNSUPPORTED, EXPIRED
    }

    /**
     * Every result carries the session's ability and stage after the call plus the environment's
     * focus, so callers can show progress whatever the status.
     */
    public record Result(Status status, String ability, int stacks, int availableFocus) {}

    public static String normalize(String input) {
        if (input == null) return "";
        // Lower-casing comes first, then NFKD splits accented letters into a base letter plus a
        // combining mark so the marks can be dropped; for example "Café!" ends up as "cafe".
        String folded = Normalizer.normalize(input.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD);
        folded = COMBINING_MARKS.matcher(folded).replaceAll("");
        // Runs of characters outside a-z and 0-9 collapse to one space, so "Hollow  Purple..." and
        // "hollow purple" compare equal; null and all-punctuation input give an empty string.
        return NON_WORD.matcher(folded).replaceAll(" ").trim();
    }

    /** A single player's authored chants. */
    public static final class Profile {
        /**
         * Insertion order is kept, so abilities() lists abilities in the order they were first
         * configured; reconfiguring replaces the list but keeps its position.
         */
        private final Map<String, List<String>> chants = new LinkedHashMap<>();
        private boolean voiceEnabled = false;

        public boolean isVoiceEnabled() { return voiceEnabled; }
        public void enableVoice(boolean enabled) { this.voiceEnabled = enabled; }
        public Set<String> abilities() { return Collections.unmodifiableSet(chants.keySet()); }
        /**
         * An unknown ability gives an empty list rather than null, and callers treat that as not
         * configured.
         */
        public List<String> phrases(String ability) {
            return Collections.unmodifiableList(chants.getOrDefault(ability, List.of()));
        }

        /**
         * Every rejection throws before the map is touched, so a failed call leaves the previous
         * phrases for the ability in place.
         */
        public void configure(String ability, List<String> phrases) {
            if (ability == null || ability.isBlank() || ability.length() > 96) {
                throw new IllegalArgumentException("Invalid ability");
            }
            if (phrases == null || phrases.size() > MAX_PHRASES) {
                throw new IllegalArgumentException("No more than " + MAX_PHRASES + " phrases");
            }
            List<String> cleaned = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String raw : phrases) {
                String phrase = normalize(raw);
                // Phrases that normalize to nothing are dropped silently, so three raw entries may
                // store fewer than three phrases, and an all-empty list stores the ability with no
                // phrases.
                if (phrase.isEmpty()) continue;
                if (phrase.length() > 72) throw new IllegalArgumentException("Chant is too long");
                if (RESERVED.contains(phrase) || SpeechCommandGuard.globalCommand(phrase)) {
                    throw new IllegalArgumentException("Reserved voice command: " + phrase);
                }
                // Repeats are compared after normalization, so "Red" and "red!" count as the same
                // phrase.
                if (!seen.add(phrase)) throw new IllegalArgumentException("Repeated chant: " + phrase);
                cleaned.add(phrase);
            }
            // An immutable copy is stored, so later changes to the caller's list cannot alter the
            // profile.
            chants.put(ability, List.copyOf(cleaned));
        }
    }

    /** Mutable per-player cast-session state. */
    public static final class Session {
        private String ability = "";
        private int stage = 0;
        /**
         * Long.MIN_VALUE / 2 means never: it lies far enough back that now minus it exceeds any
         * cooldown without overflowing a long.
         */
        private long lastPhrase = Long.MIN_VALUE / 2L;
        private long lastNativeHold = Long.MIN_VALUE / 2L;
        /**
         * If now is earlier than started, the clock is treated as having gone back, and the
         * session is reopened or expired.
         */
        private long started = 0L;
        /**
         * clear does not reset this field, so the cast cooldown survives the session reset done in
         * onNativeCast.
         */
        private long consumedAt = Long.MIN_VALUE / 2L;
        /**
         * Id of the last voice utterance that advanced the chant; only a later utterance may
         * restart the chant from its first phrase.
         */
        private long lastVoiceUtterance = -1L;

        public String ability() { return ability; }
        public int stage() { return stage; }

        /**
         * A voice restart needs at least two stages of progress, an utterance id later than the
         * one that last advanced the chant, and the phrase cooldown to have passed. This stops one
         * repeated utterance from restarting a chant it just advanced.
         */
        private boolean canRestartVoice(long utteranceId, long now) {
            return stage >= 2 && utteranceId >= 0L
                    && lastVoiceUtterance >= 0L && utteranceId > lastVoiceUtterance
                    && now - lastPhrase >= PHRASE_COOLDOWN_MS;
        }

        /**
         * Idle time counts from the later of the last accepted phrase and the last native hold, so
         * holding the native input keeps a chant alive; a phrase at 1000 and a hold at 4000 expire
         * at 9000 rather than 6000.
         */
        public boolean expiredAfterIdle(long now) {
            return stage > 0 && lastPhrase > 0L
                    && now - Math.max(lastPhrase, lastNativeHold) >= SESSION_TIMEOUT_MS;
        }

        public void keepAliveWhileNativeHeld(long now) {
            // Only a live session is refreshed: a hold after expiry does not revive it, and a now
            // earlier than lastPhrase is ignored.
            if (stage > 0 && lastPhrase > 0L && now >= lastPhrase && !expiredAfterIdle(now)) {
                lastNativeHold = now;
            }
        }

        /** Whether the current progress can be consumed by the next native cast. */
        public boolean preparedForCast(long now) {
            // The cooldown since the last consumption mirrors the check in onNativeCast, so a
            // prepared session is one that a cast would actually accept on timing.
            return stage > 0 && !expiredAfterIdle(now) && !ability.isEmpty()
                    && now >= started && now - consumedAt >= PHRASE_COOLDOWN_MS;
        }

        /**
         * lastPhrase and consumedAt stay as they are, so both cooldowns still apply to a freshly
         * opened session.
         */
        public void clear() {
            ability = "";
            stage = 0;
            started = 0L;
            lastNativeHold = Long.MIN_VALUE / 2L;
            lastVoiceUtterance = -1L;
        }
        /**
         * Starts a fresh chant at stage zero; callers use it both to switch ability and to restart
         * the same one.
         */
        private void open(String selectedAbility, long now) { clear(); ability = selectedAbility; started = now; }
    }

    public Result onVoice(Profile profile, Session session, Environment env,
                          String selectedAbility, String speech, long now) {
        // Passing utterance id -1 means the voice restart rule never fires and no utterance is
        // recorded.
        return onVoice(profile, session, env, selectedAbility, speech, now, -1L, MAX_PHRASES);
    }

    /** {@code utteranceId} ties a recognizer continuation to one utterance for the echo guard. */
    public Result onVoice(Profile profile, Session session, Environment env,
                          String selectedAbility, String speech, long now, long utteranceId) {
        return onVoice(profile, session, env, selectedAbility, speech, now, utteranceId, MAX_PHRASES);
    }

    /** Voice entry point with a per-player stage cap. */
    public Result onVoice(Profile profile, Session session, Environment env,
                          String selectedAbility, String speech, long now, long utteranceId,
                          int maxStage) {
        // Disabled voice leaves the session untouched, while being out of combat clears it.
        if (!env.voiceEnabled() || !profile.isVoiceEnabled()) {
            return result(Status.DISABLED, session, env);
        }
        if (!env.combatMode()) {
            session.clear();
            return result(Status.NOT_IN_COMBAT, session, env);
        }

        List<String> expected = profile.phrases(selectedAbility);
        String heard = normalize(speech);
        // The first phrase spoken again in a new utterance restarts a chant of the same ability
        // that has reached stage two or more.
        if (!expected.isEmpty() && heard.equals(expected.get(0))
                && session.ability().equals(selectedAbility)
                && session.canRestartVoice(utteranceId, now)) {
            // After reopening at stage zero, the prefix loop below accepts this first phrase as a
            // new stage one instead of reporting a duplicate.
            session.open(selectedAbility, now);
        }
        // One utterance may carry several phrases: feed each cumulative phrase boundary it matches
        // through the ordered state machine.
        if (!expected.isEmpty()) {
            StringBuilder prefix = new StringBuilder();
            for (int index = 0; index < expected.size(); index++) {
                if (index > 0) prefix.append(' ');
                prefix.append(expected.get(index));
                // Only exact cumulative matches count here: with phrases "a", "b" and "c", the
                // transcript "a b" matches index 1, but "b" alone matches nothing here and falls
                // through to onPhrase.
                if (!heard.equals(prefix.toString())) continue;
                // A session that belongs to another ability, started in the future or has idled
                // out is reopened first, so its old stage does not count as already reached.
                if (session.stage() > 0
                        && (!Objects.equals(session.ability(), selectedAbility)
                        || now < session.started
                        || session.expiredAfterIdle(now))) {
                    session.open(selectedAbility, now);
                }
                // A boundary that was already reached is a repeated result.
                if (session.stage() >= index + 1) {
                    return result(Status.DUPLICATE, session, env);
                }
                // Walk every newly completed boundary through the ordered phrase checks.
                Result boundary = result(Status.EMPTY, session, env);
                // Example: at stage 1, hearing "a b c" gives index 2, so phrases two and three are
                // fed at the same now. allowRetryBurst lets them skip the phrase cooldown; it is
                // false only for the first phrase of a fresh session, where the cooldown left from
                // an earlier chant still applies.
                int previous = session.stage();
                for (int next = previous; next <= index; next++) {
                    boundary = onPhrase(profile, session, env, selectedAbility, expected.get(next),
                            now, true, next > previous || previous > 0, maxStage);
                    if (boundary.status() != Status.ACCEPTED) {
                        // Running out of focus or unlocked stages after accepting at least one
                        // phrase keeps the progress already made.
                        if ((boundary.status() == Status.STAGE_LOCKED
                                || boundary.status() == Status.NO_FOCUS)
                                && session.stage() > previous) {
                            if (utteranceId >= 0L) session.lastVoiceUtterance = utteranceId;
                            return result(Status.ACCEPTED, session, env);
                        }
                        return boundary;
                    }
                }
                // The utterance id is recorded only after every boundary was accepted or partial
                // progress was kept, which arms the restart guard for later utterances.
                if (utteranceId >= 0L) session.lastVoiceUtterance = utteranceId;
                return boundary;
            }
        }
        // Otherwise handle the transcript as a single phrase, including voice-only commands.
        Result direct = onPhrase(profile, session, env, selectedAbility, speech, now, true, false, maxStage);
        if (direct.status() == Status.ACCEPTED && utteranceId >= 0L) {
            session.lastVoiceUtterance = utteranceId;
        }
        return direct;
    }

    public Result onChat(Profile profile, Session session, Environment env,
                         String selectedAbility, String message, long now) {
        return onChat(profile, session, env, selectedAbility, message, now, MAX_PHRASES);
    }

    /** Chat progression with a per-player stage cap. */
    public Result onChat(Profile profile, Session session, Environment env,
                         String selectedAbility, String message, long now, int maxStage) {
        // Chat never reaches the voice-only output and domain commands, and it always respects the
        // phrase cooldown.
        return onPhrase(profile, session, env, selectedAbility, message, now, false, false, maxStage);
    }

    /**
     * Single-phrase state machine shared by voice and chat: global voice commands come first, then
     * the unlock and focus gates, then session reopening, the cooldown and the ordered phrase
     * check. Only an accepted phrase changes the stage and lastPhrase.
     */
    private Result onPhrase(Profile profile, Session session, Environment env,
                            String selectedAbility, String rawMessage, long now, boolean voice,
                            boolean allowRetryBurst, int maxStage) {
        if (!env.combatMode()) {
            session.clear();
            return result(Status.NOT_IN_COMBAT, session, env);
        }
        String message = normalize(rawMessage);
        if (message.isEmpty()) return result(Status.EMPTY, session, env);

        // Global voice output controls never become chat progression. They are handled before
        // the general ability requirements once their move unlock is satisfied.
        if (voice && (message.equals("maximum output") || message.equals("normal output"))) {
            if (!env.hasMaximumOutput() || !env.maximumUnlocked()) {
                return result(Status.UNSUPPORTED, session, env);
            }
            return result(message.equals("maximum output") ? Status.OUTPUT_ON : Status.OUTPUT_OFF, session, env);
        }
        // Output commands leave the session as it is, while domain expansion clears any chant in
        // progress.
        if (voice && message.equals("domain expansion")) {
            if (!env.hasDomain() || !env.domainUnlocked()) return result(Status.UNSUPPORTED, session, env);
            session.clear();
            return result(Status.DOMAIN, session, env);
        }

        // A chant lock returns without clearing, whereas the ability and focus failures below also
        // drop progress.
        if (!env.chantUnlocked()) return result(Status.CHANT_LOCKED, session, env);
        if (!env.abilityUnlocked() || selectedAbility == null || selectedAbility.isBlank()) {
            session.clear();
            return result(Status.ABILITY_LOCKED, session, env);
        }
        // Focus works as a stage budget: below one it blocks any chant, and the check further down
        // stops advancing once the stage reaches focus, so with focus 2 a correct third phrase
        // gives NO_FOCUS.
        if (env.focus() < 1) {
            session.clear();
            return result(Status.NO_FOCUS, session, env);
        }

        List<String> expected = profile.phrases(selectedAbility);
        if (expected.isEmpty()) return result(Status.NOT_CONFIGURED, session, env);
        // Switching ability, a clock going back or idle expiry start a new chant at stage zero
        // before the phrase is judged.
        if (!selectedAbility.equals(session.ability()) || now < session.started || session.expiredAfterIdle(now)) {
            session.open(selectedAbility, now);
        }

        // A phrase arriving too soon after the last accepted one is ignored unless the caller is
        // replaying several phrases from one utterance.
        if (!allowRetryBurst && now - session.lastPhrase < PHRASE_COOLDOWN_MS) {
            return result(Status.COOLDOWN, session, env);
        }
        // In chat, repeating the first phrase after two stages restarts the chant.
        if (!voice && session.stage >= 2 && message.equals(expected.get(0))) {
            session.open(selectedAbility, now);
        }
        if (session.stage >= expected.size()) return result(Status.ALREADY_COMPLETE, session, env);
        if (session.stage >= env.focus()) return result(Status.NO_FOCUS, session, env);

        if (message.equals(expected.get(session.stage))) {
            // maxStage caps progress separately from focus: with maxStage 1, the second correct
            // phrase gives STAGE_LOCKED and the stage stays at 1.
            if (session.stage >= maxStage) return result(Status.STAGE_LOCKED, session, env);
            session.stage++;
            session.lastPhrase = now;
            return result(Status.ACCEPTED, session, env);
        }
        // Earlier phrases give DUPLICATE, later ones give OUT_OF_ORDER, and any other text gives
        // EMPTY; none of these changes the session.
        if (expected.subList(0, session.stage).contains(message)) return result(Status.DUPLICATE, session, env);
        if (expected.subList(session.stage + 1, expected.size()).contains(message)) {
            return result(Status.OUT_OF_ORDER, session, env);
        }
        return result(Status.EMPTY, session, env);
    }

    /**
     * Moves a live session below the final stage to another ability whose phrases begin with the
     * same completed stages.
     */
    public boolean retargetSharedPrefix(Profile profile, Session session, String targetAbility, long now) {
        if (profile == null || session == null || targetAbility == null
                || session.stage <= 0 || session.stage >= MAX_PHRASES
                || session.expiredAfterIdle(now) || now < session.started) {
            return false;
        }
        List<String> current = profile.phrases(session.ability);
        List<String> target = profile.phrases(targetAbility);
        // Both lists must cover the completed stages and agree on each one, so a stage-2 chant "a
        // b" can move to an ability configured as "a b x" but not to "a c x".
        if (current.size() < session.stage || target.size() < session.stage) return false;
        for (int index = 0; index < session.stage; index++) {
            if (!current.get(index).equals(target.get(index))) return false;
        }
        session.ability = targetAbility;
        return true;
    }

    /**
     * Transfers progress between selected abilities that map to the same native move. The two
     * complete phrase profiles must be identical.
     */
    public boolean retargetEquivalentNativeBinding(Profile profile, Session session,
                                                   String targetAbility, boolean sameNativeTarget,
                                                   long now) {
        // Unlike the shared-prefix rule, this one accepts a session at the final stage, because it
        // requires the two full lists to be equal.
        if (!sameNativeTarget || profile == null || session == null || targetAbility == null
                || session.stage <= 0 || session.stage > MAX_PHRASES
                || session.expiredAfterIdle(now) || now < session.started) {
            return false;
        }
        List<String> current = profile.phrases(session.ability);
        List<String> target = profile.phrases(targetAbility);
        if (current.isEmpty() || !current.equals(target) || current.size() < session.stage) {
            return false;
        }
        session.ability = targetAbility;
        return true;
    }

    /** Converts completed stages into one cast charge for the matching native cast. */
    public Result onNativeCast(Session session, Environment env, String castAbility, long now) {
        if (!env.combatMode()) {
            session.clear();
            return result(Status.NOT_IN_COMBAT, session, env);
        }
        // A cast for a different ability, or with no progress, leaves the session intact so the
        // chant can still be used.
        if (!Objects.equals(session.ability, castAbility) || session.stage == 0) {
            return result(Status.EMPTY, session, env);
        }
        if (session.expiredAfterIdle(now) || now < session.started) {
            session.clear();
            return result(Status.EXPIRED, session, env);
        }
        // The cast needs focus at least equal to the stages it consumes; with stage 3 and focus 2,
        // all progress is cleared rather than partly used.
        if (!env.chantUnlocked() || !env.abilityUnlocked() || env.focus() < session.stage) {
            session.clear();
            return result(Status.NO_FOCUS, session, env);
        }
        if (now - session.consumedAt < PHRASE_COOLDOWN_MS) {
            return result(Status.COOLDOWN, session, env);
        }
        // The result is built before clear, because result() would report stage zero afterwards;
        // stacks carries the number of stages consumed.
        Result accepted = new Result(Status.ACCEPTED, session.ability(), session.stage(), env.focus());
        session.consumedAt = now;
        session.clear();
        return accepted;
    }

    /** True when two three-phrase chants end with the same final phrase. */
    public static boolean terminalClash(List<String> first, List<String> second) {
        // Only lists of exactly three entries are compared, and both final phrases are normalized
        // first, so raw input compares the same way as stored phrases.
        if (first == null || second == null || first.size() != 3 || second.size() != 3) return false;
        return normalize(first.get(2)).equals(normalize(second.get(2)));
    }

    public static int additiveBonusUnits(int stages) {
        // Values outside 0 to 3 throw, so damageMultiplier rejects them too.
        if (stages < 0 || stages > 3) throw new IllegalArgumentException("Stages must be in [0, 3]");
        return stages;
    }

    /** Each completed stage adds 20% damage. */
    public static double damageMultiplier(int stages) {
        // Example: 2 stages give 1.0 + 0.2 × 2 = 1.4.
        return 1.0D + 0.2D * additiveBonusUnits(stages);
    }

    private static Result result(Status status, Session session, Environment env) {
        return new Result(status, session.ability, session.stage, env.focus());
    }

    public record Environment(boolean voiceEnabled, boolean combatMode, boolean chantUnlocked,
                              boolean abilityUnlocked, int focus, boolean hasMaximumOutput,
                              boolean maximumUnlocked, boolean hasDomain, boolean domainUnlocked) {}
}
