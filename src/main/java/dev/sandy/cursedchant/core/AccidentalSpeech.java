/*
 * Classifies spoken or typed sentences that announce an effect on the listener, such as
 * predictions ("you re gonna explode"), observations ("you are burning"), inabilities, repetitions
 * and impressions, and maps each to a CursedSpeechCommands.Action. Every input is first normalized
 * through ChantEngine.normalize and SpeechEmphasis.strip, then tried against the sentence patterns
 * in a fixed order by match, which looks up the captured tail in the phrase map that belongs to
 * the pattern. recognize reconciles a free transcript with a constrained one and accepts only when
 * both yield the same action, using each side's result to guide sound-alike matching on the other.
 * grammarPhrases exports the same vocabulary as a phrase list.
 */
package dev.sandy.cursedchant.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateless utility: all members are static and the maps are immutable, so calls need no ordering
 * and share nothing mutable.
 */
public final class AccidentalSpeech {
    /**
     * Zero or more filler openers, each followed by exactly one space, e.g. "oh my god bro ".
     * Because a space must follow, an alternative that is a prefix of another (like "haha" before
     * "hahaha") only wins when the word really ends there; otherwise the regex backtracks to the
     * longer one. The group is non-capturing, so in every pattern built on it group 1 is still the
     * effect text.
     */
    private static final String LEAD =
            "(?:(?:ha ha ha|ha ha|haha|hahaha|ha|ah|oh my gosh|oh my god|omg|" +
            "my god|oh no|oh|bro|gang|dude|man|wow|jesus christ|well|no way|" +
            "yeah|okay|i swear|i bet|you look like|look at that|look at you|look|" +
            "listen|seriously|what the hell|what the fuck) )*";
    /**
     * Forms of "you" that may open a sentence; "you re" is the spaced form of the contraction that
     * the normalized text carries.
     */
    private static final String ADDRESS = "(?:you re|youre|you are|you)";
    /**
     * Intensifiers allowed between the address and the verb, each with a trailing space, e.g. "you
     * are literally still gonna".
     */
    private static final String MODIFIERS =
            "(?:(?:just|literally|really|still|actually|already|fucking|damn) )*";
    /**
     * Either "<address> <modifiers> gonna/going to/about to " or "you ll/will/gotta/... ", always
     * ending in a space so the following capture starts at the effect word.
     */
    private static final String PREDICTION =
            "(?:" + ADDRESS + " " + MODIFIERS + "(?:gonna|going to|about to)|" +
            "you (?:ll|will|gotta|have to|need to|should|better|must)) ";
    /**
     * Group 1 is everything after the prediction opener, e.g. "oh you re gonna blow up right now"
     * captures "blow up right now"; cleanTail later trims the casual tail.
     */
    private static final Pattern SENTENCE = Pattern.compile("^" + LEAD + PREDICTION + "(.+)$");
    /**
     * Accepts "you", "you are", "you re", "are you", "why are you" and "how come are you" as
     * openers, so "why are you burning" captures "burning" directly without the question rewrite
     * used for predictions.
     */
    private static final Pattern OBSERVATION = Pattern.compile("^" + LEAD +
            "(?:" + ADDRESS + "|(?:why |how come )?are you) " + MODIFIERS + "(.+)$");
    /**
     * Group 1 is what the listener cannot do, e.g. "you can t move" captures "move", which
     * INABILITIES maps to FREEZE.
     */
    private static final Pattern INABILITY = Pattern.compile("^" + LEAD +
            "you (?:can t|cant|cannot|can not) (.+)$");
    /**
     * Matches "you keep X" and "why do you keep X"; group 1 is X.
     */
    private static final Pattern REPETITION = Pattern.compile("^" + LEAD +
            "(?:why do )?you keep (.+)$");
    /**
     * Matches "you look X" or "you seem X" with optional intensifiers; "you look like" is consumed
     * by LEAD instead, so it never reaches this group as "like ...".
     */
    private static final Pattern IMPRESSION = Pattern.compile("^" + LEAD +
            "you (?:look|seem) " + MODIFIERS + "(.+)$");
    /**
     * One or more trailing casual words anchored at the end, e.g. " right now bro" is removed as a
     * single match; each needs a leading space, so a bare "bro" with nothing before it is not
     * stripped.
     */
    private static final Pattern CASUAL_TAIL =
            Pattern.compile("(?: (?:right now|again|already|bro|gang|dude|man|mate|" +
                    "for real|what the hell|what the fuck))+$");
    /**
     * Bare-verb effects for prediction sentences. Keys are compared after cleanTail and
     * canonicalPhrase, so they must be in that same normalized form; several keys share an action
     * so phrasing variants resolve identically.
     */
    private static final Map<String, CursedSpeechCommands.Action> EFFECTS = Map.ofEntries(
            Map.entry("kill me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("attack me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("hurt me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("hit me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("punch me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("fight me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("sleep", CursedSpeechCommands.Action.SLEEP),
            Map.entry("fall asleep", CursedSpeechCommands.Action.SLEEP),
            Map.entry("pass out", CursedSpeechCommands.Action.SLEEP),
            Map.entry("go to sleep", CursedSpeechCommands.Action.SLEEP),
            Map.entry("freeze", CursedSpeechCommands.Action.FREEZE),
            Map.entry("stop moving", CursedSpeechCommands.Action.FREEZE),
            Map.entry("follow me", CursedSpeechCommands.Action.FOLLOW),
            Map.entry("follow me around", CursedSpeechCommands.Action.FOLLOW),
            Map.entry("come back", CursedSpeechCommands.Action.APPROACH),
            Map.entry("come here", CursedSpeechCommands.Action.APPROACH),
            Map.entry("come over here", CursedSpeechCommands.Action.APPROACH),
            Map.entry("come towards me", CursedSpeechCommands.Action.APPROACH),
            Map.entry("walk away", CursedSpeechCommands.Action.REPEL),
            Map.entry("get blasted away", CursedSpeechCommands.Action.BLAST),
            Map.entry("get thrown away", CursedSpeechCommands.Action.BLAST),
            Map.entry("run away", CursedSpeechCommands.Action.REPEL),
            Map.entry("fly away", CursedSpeechCommands.Action.REPEL),
            Map.entry("jump", CursedSpeechCommands.Action.JUMP),
            Map.entry("jump nonstop", CursedSpeechCommands.Action.HOP),
            Map.entry("keep jumping", CursedSpeechCommands.Action.HOP),
            Map.entry("dance", CursedSpeechCommands.Action.DANCE),
            Map.entry("dance for me", CursedSpeechCommands.Action.DANCE),
            Map.entry("spin in circles", CursedSpeechCommands.Action.SPIN),
            Map.entry("spin around", CursedSpeechCommands.Action.SPIN),
            Map.entry("explode", CursedSpeechCommands.Action.EXPLODE),
            Map.entry("bang", CursedSpeechCommands.Action.EXPLODE),
            Map.entry("blow up", CursedSpeechCommands.Action.EXPLODE),
            Map.entry("burn", CursedSpeechCommands.Action.BURN),
            Map.entry("catch fire", CursedSpeechCommands.Action.BURN),
            Map.entry("burst into flames", CursedSpeechCommands.Action.BURN),
            Map.entry("be paralyzed", CursedSpeechCommands.Action.FREEZE),
            Map.entry("lose your voice", CursedSpeechCommands.Action.MUTE),
            Map.entry("pass out cold", CursedSpeechCommands.Action.SLEEP),
            Map.entry("get crushed", CursedSpeechCommands.Action.CRUSH),
            Map.entry("break your bones", CursedSpeechCommands.Action.CRUSH),
            Map.entry("twist your body", CursedSpeechCommands.Action.TWIST),
            Map.entry("get twisted", CursedSpeechCommands.Action.TWIST),
            Map.entry("go blind", CursedSpeechCommands.Action.BLIND),
            Map.entry("lose your sight",
                    CursedSpeechCommands.Action.BLIND),
            Map.entry("get dizzy", CursedSpeechCommands.Action.DISORIENT),
            Map.entry("drop your weapon", CursedSpeechCommands.Action.DROP),
            Map.entry("lose your grip", CursedSpeechCommands.Action.DROP),
            Map.entry("lose the grip", CursedSpeechCommands.Action.DROP),
            Map.entry("shut up", CursedSpeechCommands.Action.MUTE),
            Map.entry("stop talking", CursedSpeechCommands.Action.MUTE),
            Map.entry("lose your technique", CursedSpeechCommands.Action.DISABLE),
            Map.entry("lose your cursed technique", CursedSpeechCommands.Action.DISABLE),
            Map.entry("stop using your technique", CursedSpeechCommands.Action.DISABLE),
            Map.entry("kneel", CursedSpeechCommands.Action.KNEEL),
            Map.entry("bow down", CursedSpeechCommands.Action.KNEEL),
            Map.entry("die", CursedSpeechCommands.Action.DIE),
            Map.entry("disintegrate", CursedSpeechCommands.Action.DIE),
            Map.entry("defend me", CursedSpeechCommands.Action.DEFEND),
            Map.entry("protect me", CursedSpeechCommands.Action.DEFEND),
            Map.entry("get weak", CursedSpeechCommands.Action.WEAKEN),
            Map.entry("get stronger", CursedSpeechCommands.Action.STRENGTHEN),
            Map.entry("float up", CursedSpeechCommands.Action.LEVITATE),
            Map.entry("get poisoned", CursedSpeechCommands.Action.POISON),
            Map.entry("look at me", CursedSpeechCommands.Action.LOOK));
    /**
     * Progressive or adjective states for observation sentences ("you are burning"). Lookup is
     * exact, so "burning up" is found only through the sound-alike fallback, never directly.
     */
    private static final Map<String, CursedSpeechCommands.Action> OBSERVATIONS = Map.ofEntries(
            Map.entry("burning", CursedSpeechCommands.Action.BURN),
            Map.entry("on fire", CursedSpeechCommands.Action.BURN),
            Map.entry("catching fire", CursedSpeechCommands.Action.BURN),
            Map.entry("catching on fire", CursedSpeechCommands.Action.BURN),
            Map.entry("bursting into flames", CursedSpeechCommands.Action.BURN),
            Map.entry("going up in flames", CursedSpeechCommands.Action.BURN),
            Map.entry("freezing", CursedSpeechCommands.Action.FREEZE),
            Map.entry("frozen", CursedSpeechCommands.Action.FREEZE),
            Map.entry("paralyzed", CursedSpeechCommands.Action.FREEZE),
            Map.entry("stuck", CursedSpeechCommands.Action.FREEZE),
            Map.entry("immobilized", CursedSpeechCommands.Action.FREEZE),
            Map.entry("motionless", CursedSpeechCommands.Action.FREEZE),
            Map.entry("completely motionless", CursedSpeechCommands.Action.FREEZE),
            Map.entry("standing still", CursedSpeechCommands.Action.FREEZE),
            Map.entry("sleeping", CursedSpeechCommands.Action.SLEEP),
            Map.entry("asleep", CursedSpeechCommands.Action.SLEEP),
            Map.entry("falling asleep", CursedSpeechCommands.Action.SLEEP),
            Map.entry("passing out", CursedSpeechCommands.Action.SLEEP),
            Map.entry("unconscious", CursedSpeechCommands.Action.SLEEP),
            Map.entry("knocked out", CursedSpeechCommands.Action.SLEEP),
            Map.entry("out cold", CursedSpeechCommands.Action.SLEEP),
            Map.entry("losing consciousness", CursedSpeechCommands.Action.SLEEP),
            Map.entry("losing your voice", CursedSpeechCommands.Action.MUTE),
            Map.entry("going quiet", CursedSpeechCommands.Action.MUTE),
            Map.entry("following me", CursedSpeechCommands.Action.FOLLOW),
            Map.entry("following me around", CursedSpeechCommands.Action.FOLLOW),
            Map.entry("coming back", CursedSpeechCommands.Action.APPROACH),
            Map.entry("coming closer", CursedSpeechCommands.Action.APPROACH),
            Map.entry("coming over here", CursedSpeechCommands.Action.APPROACH),
            Map.entry("coming here", CursedSpeechCommands.Action.APPROACH),
            Map.entry("coming toward me", CursedSpeechCommands.Action.APPROACH),
            Map.entry("coming towards me", CursedSpeechCommands.Action.APPROACH),
            Map.entry("running away", CursedSpeechCommands.Action.REPEL),
            Map.entry("flying away", CursedSpeechCommands.Action.REPEL),
            Map.entry("backing away", CursedSpeechCommands.Action.REPEL),
            Map.entry("walking away", CursedSpeechCommands.Action.REPEL),
            Map.entry("being thrown away", CursedSpeechCommands.Action.BLAST),
            Map.entry("getting blasted away", CursedSpeechCommands.Action.BLAST),
            Map.entry("jumping", CursedSpeechCommands.Action.JUMP),
            Map.entry("hopping", CursedSpeechCommands.Action.JUMP),
            Map.entry("bouncing", CursedSpeechCommands.Action.HOP),
            Map.entry("jumping nonstop", CursedSpeechCommands.Action.HOP),
            Map.entry("jumping up and down", CursedSpeechCommands.Action.HOP),
            Map.entry("dancing", CursedSpeechCommands.Action.DANCE),
            Map.entry("dancing for me", CursedSpeechCommands.Action.DANCE),
            Map.entry("spinning", CursedSpeechCommands.Action.SPIN),
            Map.entry("spinning around", CursedSpeechCommands.Action.SPIN),
            Map.entry("spinning in circles", CursedSpeechCommands.Action.SPIN),
            Map.entry("exploding", CursedSpeechCommands.Action.EXPLODE),
            Map.entry("blowing up", CursedSpeechCommands.Action.EXPLODE),
            Map.entry("getting crushed", CursedSpeechCommands.Action.CRUSH),
            Map.entry("being crushed", CursedSpeechCommands.Action.CRUSH),
            Map.entry("crushed", CursedSpeechCommands.Action.CRUSH),
            Map.entry("getting twisted", CursedSpeechCommands.Action.TWIST),
            Map.entry("twisting", CursedSpeechCommands.Action.TWIST),
            Map.entry("twisting your body", CursedSpeechCommands.Action.TWIST),
            Map.entry("blind", CursedSpeechCommands.Action.BLIND),
            Map.entry("going blind", CursedSpeechCommands.Action.BLIND),
            Map.entry("losing your sight",
                    CursedSpeechCommands.Action.BLIND),
            Map.entry("sick", CursedSpeechCommands.Action.DISORIENT),
            Map.entry("feeling sick", CursedSpeechCommands.Action.DISORIENT),
            Map.entry("dizzy", CursedSpeechCommands.Action.DISORIENT),
            Map.entry("getting dizzy", CursedSpeechCommands.Action.DISORIENT),
            Map.entry("losing your balance", CursedSpeechCommands.Action.DISORIENT),
            Map.entry("dropping your weapon", CursedSpeechCommands.Action.DROP),
            Map.entry("dropping your sword", CursedSpeechCommands.Action.DROP),
            Map.entry("dropping your item", CursedSpeechCommands.Action.DROP),
            Map.entry("losing your grip", CursedSpeechCommands.Action.DROP),
            Map.entry("losing the grip", CursedSpeechCommands.Action.DROP),
            Map.entry("kneeling", CursedSpeechCommands.Action.KNEEL),
            Map.entry("bowing", CursedSpeechCommands.Action.KNEEL),
            Map.entry("bowing down", CursedSpeechCommands.Action.KNEEL),
            Map.entry("on your knees", CursedSpeechCommands.Action.KNEEL),
            Map.entry("dying", CursedSpeechCommands.Action.DIE),
            Map.entry("dead", CursedSpeechCommands.Action.DIE),
            Map.entry("disintegrating", CursedSpeechCommands.Action.DIE),
            Map.entry("losing your technique", CursedSpeechCommands.Action.DISABLE),
            Map.entry("lost your cursed technique", CursedSpeechCommands.Action.DISABLE),
            Map.entry("losing your cursed technique", CursedSpeechCommands.Action.DISABLE),
            Map.entry("losing your cursed energy", CursedSpeechCommands.Action.DISABLE),
            Map.entry("weak", CursedSpeechCommands.Action.WEAKEN),
            Map.entry("so weak", CursedSpeechCommands.Action.WEAKEN),
            Map.entry("getting weaker", CursedSpeechCommands.Action.WEAKEN),
            Map.entry("getting stronger", CursedSpeechCommands.Action.STRENGTHEN),
            Map.entry("so strong", CursedSpeechCommands.Action.STRENGTHEN),
            Map.entry("floating", CursedSpeechCommands.Action.LEVITATE),
            Map.entry("floating away", CursedSpeechCommands.Action.LEVITATE),
            Map.entry("floating in the air", CursedSpeechCommands.Action.LEVITATE),
            Map.entry("levitating", CursedSpeechCommands.Action.LEVITATE),
            Map.entry("falling", CursedSpeechCommands.Action.PLUMMET),
            Map.entry("falling down", CursedSpeechCommands.Action.PLUMMET),
            Map.entry("tripping", CursedSpeechCommands.Action.PLUMMET),
            Map.entry("slow", CursedSpeechCommands.Action.SLOW),
            Map.entry("so slow", CursedSpeechCommands.Action.SLOW),
            Map.entry("slowing down", CursedSpeechCommands.Action.SLOW),
            Map.entry("moving slowly", CursedSpeechCommands.Action.SLOW),
            Map.entry("attacking me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("killing me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("hurting me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("punching me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("hitting me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("fighting me", CursedSpeechCommands.Action.ATTACK),
            Map.entry("defending me", CursedSpeechCommands.Action.DEFEND),
            Map.entry("protecting me", CursedSpeechCommands.Action.DEFEND),
            Map.entry("guarding me", CursedSpeechCommands.Action.DEFEND),
            Map.entry("looking at me", CursedSpeechCommands.Action.LOOK),
            Map.entry("looking down", CursedSpeechCommands.Action.LOOK_DOWN),
            Map.entry("looking up", CursedSpeechCommands.Action.LOOK_UP),
            Map.entry("turning around", CursedSpeechCommands.Action.TURN),
            Map.entry("poisoned", CursedSpeechCommands.Action.POISON),
            Map.entry("getting poisoned", CursedSpeechCommands.Action.POISON));
    /**
     * Verbs after "you can t/cannot"; the action is the effect implied by not being able to do it,
     * e.g. "walk" gives FREEZE.
     */
    private static final Map<String, CursedSpeechCommands.Action> INABILITIES = Map.ofEntries(
            Map.entry("move", CursedSpeechCommands.Action.FREEZE),
            Map.entry("walk", CursedSpeechCommands.Action.FREEZE),
            Map.entry("run", CursedSpeechCommands.Action.FREEZE),
            Map.entry("see", CursedSpeechCommands.Action.BLIND),
            Map.entry("see anything", CursedSpeechCommands.Action.BLIND),
            Map.entry("talk", CursedSpeechCommands.Action.MUTE),
            Map.entry("speak", CursedSpeechCommands.Action.MUTE),
            Map.entry("say anything", CursedSpeechCommands.Action.MUTE),
            Map.entry("use your technique", CursedSpeechCommands.Action.DISABLE),
            Map.entry("use your cursed technique", CursedSpeechCommands.Action.DISABLE),
            Map.entry("use cursed energy", CursedSpeechCommands.Action.DISABLE));
    /**
     * Gerunds after "you keep"; "jumping" maps to HOP here, while OBSERVATIONS maps it to JUMP, so
     * the same word yields different actions depending on the sentence form.
     */
    private static final Map<String, CursedSpeechCommands.Action> REPETITIONS = Map.ofEntries(
            Map.entry("jumping", CursedSpeechCommands.Action.HOP),
            Map.entry("hopping", CursedSpeechCommands.Action.HOP),
            Map.entry("spinning", CursedSpeechCommands.Action.SPIN),
            Map.entry("spinning around", CursedSpeechCommands.Action.SPIN),
            Map.entry("spinning in circles", CursedSpeechCommands.Action.SPIN),
            Map.entry("dancing", CursedSpeechCommands.Action.DANCE),
            Map.entry("following me", CursedSpeechCommands.Action.FOLLOW),
            Map.entry("running away", CursedSpeechCommands.Action.REPEL),
            Map.entry("burning", CursedSpeechCommands.Action.BURN));
    /**
     * Adjectives after "you look/seem"; "exhausted" and "weak" both map to WEAKEN.
     */
    private static final Map<String, CursedSpeechCommands.Action> IMPRESSIONS = Map.ofEntries(
            Map.entry("weak", CursedSpeechCommands.Action.WEAKEN),
            Map.entry("dizzy", CursedSpeechCommands.Action.DISORIENT),
            Map.entry("sleepy", CursedSpeechCommands.Action.SLEEP),
            Map.entry("exhausted", CursedSpeechCommands.Action.WEAKEN),
            Map.entry("frozen", CursedSpeechCommands.Action.FREEZE),
            Map.entry("slow", CursedSpeechCommands.Action.SLOW),
            Map.entry("strong", CursedSpeechCommands.Action.STRENGTHEN),
            Map.entry("blind", CursedSpeechCommands.Action.BLIND));

    /**
     * Private so the class is never instantiated.
     */
    private AccidentalSpeech() {
    }

    /**
     * True when the spoken text reads as an effect sentence, even when the effect has extra words
     * after it. Exact matches go through match; the prediction and repetition checks additionally
     * accept a known phrase followed by more text, e.g. "you re gonna explode into pieces" is true
     * because it starts with "explode ".
     */
    public static boolean isPrediction(String spoken) {
        String normalized = normalizeSpoken(spoken);
        // Turns "are you gonna explode" into "you are gonna explode" so SENTENCE can see it; $1
        // keeps any lead words, e.g. "oh are you gonna burn" becomes "oh you are gonna burn".
        String guidedPrediction = normalized.replaceFirst(
                "^(" + LEAD + ")(?:why |how come )?are you ", "$1you are ");
        Matcher prediction = SENTENCE.matcher(guidedPrediction);
        if (prediction.matches()) {
            // Example: "bro you re gonna literally explode right now" captures "literally explode
            // right now", and cleanTail reduces it to "explode".
            String text = cleanTail(prediction.group(1));
            // Returns here without falling through: once the text is shaped like a prediction,
            // only EFFECTS decides, so an unknown effect gives false even if another pattern could
            // parse it.
            return EFFECTS.containsKey(text)
                    || EFFECTS.keySet().stream().anyMatch(effect -> text.startsWith(effect + " "));
        }
        // Covers inability, impression and observation sentences, plus exact repetitions.
        if (match(normalized) != null) {
            return true;
        }
        // Only reached when match found nothing, so an exact "you keep jumping" has already
        // returned true; this branch catches a known gerund followed by further words.
        Matcher repetition = REPETITION.matcher(normalized);
        if (!repetition.matches()) {
            return false;
        }
        String text = cleanTail(repetition.group(1));
        // Requires a space after the key, so "jumpingx" is rejected while "jumping around" is
        // accepted.
        return REPETITIONS.keySet().stream().anyMatch(effect -> text.startsWith(effect + " "));
    }

    /**
     * Parses typed text with no sound-alike fallback, because match is called without an expected
     * result. ATTACK is the only action that gets "me" as its object, matching the "kill me"-style
     * keys; every other action gets an empty string.
     */
    public static Optional<CursedSpeechCommands.Command> typed(String text) {
        // Typed text skips normalizeSpoken, so the "gona" and misheard-word repairs apply only to
        // speech.
        Match match = match(SpeechEmphasis.strip(ChantEngine.normalize(text)));
        if (match == null) {
            return Optional.empty();
        }
        // The phrase passed on is the map key, not the raw tail, so casual words and intensifiers
        // are already gone.
        return Optional.of(new CursedSpeechCommands.Command(
                match.action(), match.phrase(), "you",
                match.action() == CursedSpeechCommands.Action.ATTACK ? "me" : "", true));
    }

    /**
     * Combines two transcripts of one utterance: heard is parsed after speech repairs, constrained
     * is patched using what heard begins with, and the command is built only when both sides
     * produce the same action. The returned phrase always comes from heard.
     */
    public static Optional<CursedSpeechCommands.Command> recognize(String heard, String constrained) {
        String heardText = normalizeSpoken(heard);
        Match heardMatch = match(heardText);
        String constrainedText = SpeechEmphasis.strip(ChantEngine.normalize(constrained));
        // The raw heard text, without emphasis stripping or lead repairs, decides which prefix
        // corrections below apply to the constrained text.
        String rawHeard = ChantEngine.normalize(heard);
        // When heard starts with "bro", a constrained text starting with "break", "throw" or "bow"
        // has that first word replaced, e.g. "bow you re gonna burn" becomes "bro you re gonna
        // burn".
        if (rawHeard.startsWith("bro ")) {
            constrainedText = constrainedText.replaceFirst("^(?:break|throw|bow) ", "bro ");
        }
        if (rawHeard.startsWith("oh no ")) {
            constrainedText = constrainedText.replaceFirst("^oh now ", "oh no ");
        }
        // A leading "unk " word is dropped so the rest can still match; the "[unk]" checks below
        // still read the unmodified constrained argument.
        constrainedText = constrainedText.replaceFirst("^unk ", "");
        // After any lead words, "your" becomes "you re", e.g. "oh your burning" becomes "oh you re
        // burning", which OBSERVATION can parse.
        constrainedText = constrainedText.replaceFirst(
                "^(" + LEAD + ")your ", "$1you re ");
        constrainedText = normalizeLead(constrainedText);
        // Example: heard "oh look at that you re burning" and constrained "all look at that you re
        // burning"; substring(2) drops "oh", so the constrained text is equal to "all" plus that
        // rest and is replaced by heard.
        if (heardText.startsWith("oh look at that ")
                && constrainedText.equals("all" + heardText.substring(2))) {
            constrainedText = heardText;
        }
        // Constrained "are going to explode" or "are going explode" paired with heard "are you
        // gonna explode" (or "are you going to explode") is restored to a question that the
        // rewrite in match handles.
        if (heardText.matches("^(?:are you gonna|are you going to) explode$")
                && constrainedText.matches("are going (?:to )?explode")) {
            constrainedText = "are you going to explode";
        }
        // Example: heard "look at that you re burning" matched "burning", and constrained reads
        // "look about you burning"; the constrained text then takes the heard sentence. Skipped
        // when the constrained argument contains "[unk]".
        if (!constrained.contains("[unk]") && heardMatch != null
                && heardText.matches("^(?:oh )?look at that you (?:re|are) .+$")
                && constrainedText.equals("look about you " + heardMatch.phrase())) {
            constrainedText = heardText;
        }
        Match constrainedMatch = match(constrainedText);
        // Sound-alike guidance only runs when the constrained argument has no "[unk]" and exactly
        // one side failed; the side that matched supplies the expected phrase and action to
        // fromPattern.
        if (!constrained.contains("[unk]")) {
            if (heardMatch == null && constrainedMatch != null) {
                // Heard gets the same "your" to "you re" repair the constrained text received
                // before it is matched again.
                String guidedHeard = heardText.replaceFirst(
                        "^(" + LEAD + ")your ", "$1you re ");
                heardMatch = match(guidedHeard, constrainedMatch);
            } else if (constrainedMatch == null && heardMatch != null) {
                constrainedMatch = match(constrainedText, heardMatch);
            }
        }
        // Rejects when either side has no match or when the two disagree, so a sound-alike guess
        // can never produce an action the other transcript does not also support.
        if (heardMatch == null || constrainedMatch == null
                || constrainedMatch.action() != heardMatch.action()) {
            return Optional.empty();
        }
        return Optional.of(new CursedSpeechCommands.Command(
                heardMatch.action(), heardMatch.phrase(), "you",
                heardMatch.action() == CursedSpeechCommands.Action.ATTACK ? "me" : "", true));
    }

    /**
     * Normalizes, strips emphasis, repairs "gona", then applies three whole-sentence corrections,
     * each anchored at both ends so it only fires when that word ends the sentence.
     */
    private static String normalizeSpoken(String text) {
        String normalized = normalizeLead(
                SpeechEmphasis.strip(ChantEngine.normalize(text)));
        // "you have to dads" becomes "you have to dance", a prediction ending "lose your site"
        // becomes "lose your sight", and "you were knocked out" becomes "you are knocked out",
        // since ADDRESS has no "were" form.
        return normalized
                .replaceFirst("^(" + LEAD + "you have to )dads$", "$1dance")
                .replaceFirst("^(" + LEAD + PREDICTION + ")lose your site$", "$1lose your sight")
                .replaceFirst("^(" + LEAD + ")you were knocked out$", "$1you are knocked out");
    }

    /**
     * Only the first "gona" directly after the address and modifiers is changed, e.g. "oh you re
     * gona burn" becomes "oh you re gonna burn".
     */
    private static String normalizeLead(String text) {
        return text.replaceFirst("^(" + LEAD + ADDRESS + " " + MODIFIERS + ")gona ",
                "$1gonna ");
    }

    private static Match match(String text) {
        return match(text, null);
    }

    /**
     * Tries each pattern in a fixed order and returns the first map hit; expected, when given,
     * enables the sound-alike fallback for every pattern tried. A text shaped like SENTENCE is
     * decided by EFFECTS alone and never reaches the later patterns.
     */
    private static Match match(String text, Match expected) {
        if (SENTENCE.matcher(text).matches()) {
            return fromPattern(SENTENCE, EFFECTS, text, expected);
        }
        // "are you gonna burn" becomes "you are gonna burn"; "why are you burning" is rewritten
        // too but does not fit SENTENCE, so it goes on to the other patterns with the original
        // text.
        String guidedQuestion = text.replaceFirst(
                "^(" + LEAD + ")(?:why |how come )?are you ", "$1you are ");
        if (!guidedQuestion.equals(text) && SENTENCE.matcher(guidedQuestion).matches()) {
            Match questionMatch = fromPattern(SENTENCE, EFFECTS, guidedQuestion, expected);
            // A question such as "are you gonna kill me" yields no match at all rather than
            // ATTACK, and does not fall back to the other patterns.
            return questionMatch != null && questionMatch.action() != CursedSpeechCommands.Action.ATTACK
                    ? questionMatch : null;
        }
        // Inability, repetition and impression are tried before OBSERVATION because OBSERVATION
        // accepts any tail after "you", e.g. "you keep jumping" would otherwise be read with the
        // tail "keep jumping".
        Match inability = fromPattern(INABILITY, INABILITIES, text, expected);
        if (inability != null) {
            return inability;
        }
        Match repetition = fromPattern(REPETITION, REPETITIONS, text, expected);
        if (repetition != null) {
            return repetition;
        }
        Match impression = fromPattern(IMPRESSION, IMPRESSIONS, text, expected);
        if (impression != null) {
            return impression;
        }
        return fromPattern(OBSERVATION, OBSERVATIONS, text, expected);
    }

    /**
     * True when the spoken text is only a lead plus a prediction opener with no effect yet. A
     * probe " burn" is appended, and the result is true only if the effect group is exactly
     * "burn": "you re gonna" gives true, while "you re gonna die" gives "die burn" and false.
     */
    static boolean predictionLead(String spoken) {
        Matcher prediction = SENTENCE.matcher(normalizeLead(
                SpeechEmphasis.strip(ChantEngine.normalize(spoken)) + " burn"));
        return prediction.matches() && prediction.group(1).equals("burn");
    }

    /**
     * Returns null when the pattern does not match; otherwise looks up the cleaned, canonicalized
     * tail, and only with an expected result searches for a sound-alike key.
     */
    private static Match fromPattern(Pattern pattern,
                                     Map<String, CursedSpeechCommands.Action> effects, String text,
                                     Match expected) {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        // The lookup key is the tail after cleanTail and canonicalPhrase, so the map keys must
        // already be in that form to be found exactly.
        String effect = SpeechSoundMatch.canonicalPhrase(
                cleanTail(matcher.group(1)));
        CursedSpeechCommands.Action action = effects.get(effect);
        if (action != null) {
            return new Match(effect, action);
        }
        // Without an expected result, as in typed and the first matching pass of recognize, an
        // unknown phrase simply fails.
        if (expected == null) {
            return null;
        }
        // Sound-alike fallback: prefer the expected phrase, otherwise the alphabetically first close phrase.
        Match candidate = null;
        for (Map.Entry<String, CursedSpeechCommands.Action> entry
                : effects.entrySet()) {
            if (!SpeechSoundMatch.closePhrase(effect,
                    entry.getKey())) {
                continue;
            }
            // If close phrases point to different actions, the result is ambiguous and the whole
            // lookup fails, even if the expected action is among them.
            if (candidate != null && candidate.action() != entry.getValue()) {
                return null;
            }
            // Keeps the expected phrase once it is seen; otherwise keeps the alphabetically
            // smallest close key. Map.ofEntries has no defined iteration order, and this rule
            // makes the chosen phrase the same on every run.
            candidate = candidate == null
                    || entry.getKey().equals(expected.phrase())
                    || (!candidate.phrase().equals(expected.phrase())
                    && entry.getKey().compareTo(candidate.phrase()) < 0)
                    ? new Match(entry.getKey(), entry.getValue()) : candidate;
        }
        // The guess is accepted only if it agrees with the action the other transcript produced.
        return candidate != null && candidate.action() == expected.action()
                ? candidate : null;
    }

    /**
     * Removes leading intensifiers and trailing casual words, e.g. "fucking literally exploding
     * right now bro" becomes "exploding". Words in the middle are kept.
     */
    private static String cleanTail(String spoken) {
        String text = spoken.replaceFirst("^(?:(?:fucking|damn|literally|really|just) )+", "");
        text = CASUAL_TAIL.matcher(text).replaceFirst("");
        return text;
    }

    /**
     * Builds full sample sentences for every key in each map, iterating in sorted order so the
     * list is the same on every call, then appends opener fragments and filler words. The returned
     * list is unmodifiable.
     */
    public static List<String> grammarPhrases() {
        ArrayList<String> phrases = new ArrayList<>();
        for (String effect : EFFECTS.keySet().stream().sorted().toList()) {
            phrases.add("you re gonna " + effect);
            phrases.add("you are going to " + effect);
            phrases.add("you re about to " + effect);
            // Mirrors match, which rejects ATTACK questions, so "are you gonna kill me" is left
            // out of the phrase list.
            if (EFFECTS.get(effect) != CursedSpeechCommands.Action.ATTACK) {
                phrases.add("are you gonna " + effect);
            }
        }
        for (String effect : OBSERVATIONS.keySet().stream().sorted().toList()) {
            phrases.add("you are " + effect);
            phrases.add("you re " + effect);
        }
        for (String effect : INABILITIES.keySet().stream().sorted().toList()) {
            phrases.add("you cannot " + effect);
        }
        for (String effect : REPETITIONS.keySet().stream().sorted().toList()) {
            phrases.add("you keep " + effect);
        }
        for (String effect : IMPRESSIONS.keySet().stream().sorted().toList()) {
            phrases.add("you look " + effect);
        }
        // Bare openers and filler words let a partial or padded utterance still be expressed with
        // the listed phrases.
        phrases.addAll(List.of("you will", "you ll", "you gotta", "you have to",
                "you need to", "you should", "you better", "you must", "you can t",
                "you cannot", "you can not", "you keep", "why do you keep",
                "you look", "you seem"));
        phrases.addAll(List.of("ha ha", "haha", "oh my gosh", "oh my god",
                "you re gonna", "you are going to", "you re about to", "why are you", "are you",
                "you are literally", "you are still", "you look like", "i swear",
                "on fire", "right now", "look at that", "look at you",
                "oh look at that", "you are about to", "if you",
                "when you", "if you follow me", "if you defend me",
                "i was talking about", "you are not"));
        phrases.addAll(List.of("fuckin", "fricking", "freaking", "frigging",
                "hecking", "the damn", "the bloody", "the fucking",
                "the fuck", "the hell", "why the hell", "losing the grip"));
        // Copies into an immutable list so callers cannot change the shared vocabulary.
        return List.copyOf(phrases);
    }

    /**
     * phrase is always a key from the map that was searched, never the raw spoken tail.
     */
    private record Match(String phrase, CursedSpeechCommands.Action action) {
    }
}
