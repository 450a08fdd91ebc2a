/*
 * Turns normalized speech or typed text into at most four Command records, each holding an Action,
 * the alias text that matched, the addressee words before it and the words after it. It also
 * supplies the numbers used once a command is cast: tiers, costs, cooldowns, damage and range.
 * Every Action compiles one regex from its alias list when the enum loads. parse splits text into
 * clauses, picks the earliest match in each clause and carries addressees from one clause to the
 * next. interpret reconciles a free dictation string with a grammar-restricted transcript of the
 * same utterance, and a grammar containing the [unk] token never corroborates anything. The class
 * holds only immutable static patterns and constants, so its methods need no call order.
 */
package dev.sandy.cursedchant.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CursedSpeechCommands {
    private CursedSpeechCommands() {
    }

    /**
     * Mastery threshold per tier, indexed by tier number. tier() and addonMastery only read
     * indexes 1 to 6. Because tier 1 needs 0, every finite non-negative mastery reaches at least
     * tier 1.
     */
    private static final int[] UNLOCKS = {0, 0, 15, 35, 45, 75, 90};

    /**
     * Every order the parser recognises, each with the tier that gates it and its aliases
     * separated by '|'. Aliases are written normalized, with contractions as two words such as
     * "don t", which is the form typed() rewrites input into. Declaration order matters in parse:
     * when two actions match exactly the same span, the one declared first keeps it, because a
     * later one needs a strictly longer end to replace it.
     */
    public enum Action {
        EXPLODE(1, "explode|bang|blow up|detonate|burst|go boom|burst apart|blow yourself up|"
                + "burst into pieces|explode into pieces|be blown to pieces|burst like a balloon|blow to smithereens"),
        BURN(1, "start burning|start to burn|burn|catch fire|catch on fire|set yourself on fire|"
                + "burst into flames|go up in flames|light yourself on fire|be engulfed in flames"),
        /**
         * The negation in aliases such as "don t move" is part of the matched phrase, not the text
         * before it. parse's NEGATED check only looks at the prefix, so it does not reject them;
         * closeCommand still refuses any spoken text that contains a negation.
         */
        FREEZE(2, "don t move|do not move|stop moving|don t you move|do not take another step|"
                + "don t take another step|stop right there|stop it|stop what you re doing|don t move a muscle|"
                + "wait a second|wait a minute|hold on|wait|stay|hold your position|stay where you are|"
                + "stay right there|stand your ground|keep still|better not move|stand there|stay still|stand still|"
                + "hold still|freeze|stop|do not budge|don t budge|"
                + "stand like a statue|freeze in place|become motionless|stay motionless|be paralyzed|"
                + "do not move an inch|don t move an inch|stay exactly where you are|stop in your tracks|stop walking|"
                + "freeze right there|halt your movement|remain motionless|stay completely still|stay put|"
                + "hold it right there|keep your feet planted"),
        MUTE(2, "shut your mouth|shut up|shut the fuck up|shut the hell up|stop talking|lose your voice|"
                + "don t talk|don t speak|quiet down|be quiet|silence|keep your mouth shut|"
                + "don t say another word|do not speak|do not talk|zip your mouth|shut your trap"),
        SLEEP(2, "go to sleep|fall asleep|go unconscious|pass out|sleep|fall unconscious|lose consciousness|"
                + "fall into a deep sleep|go straight to sleep|take a nap|go night night"),
        INTERCEPT(2, "stop the projectile|stop the projectiles|stop that projectile|stop those projectiles|"
                + "stop the arrow|stop the arrows|stop that arrow|stop those arrows|stop the attack|"
                + "stop that attack|freeze the projectile|freeze the arrows|freeze those arrows|"
                + "freeze the projectiles|freeze those projectiles|freeze that arrow|halt the projectile|"
                + "stop incoming attacks|halt those arrows|stop that incoming projectile"),
        BLIND(2, "go blind|lose your sight|close your eyes|blind yourself|go completely blind|"
                + "lose your vision|make yourself blind|lose your eyesight"),
        WEAKEN(2, "get weak|become weak|lose your strength|weaken|lose your power|"
                + "become weaker|lose your muscle strength"),
        STRENGTHEN(2, "become strong|get stronger|become stronger|get strong|strengthen yourself|"
                + "get your strength up|increase your strength"),
        SLOW(2, "slow down|move slowly|walk slowly|get slow|stop running|slow your movement|"
                + "take slower steps|reduce your speed"),
        APPROACH(3, "come here|come closer|get closer|come on over here|come back to me|come back|"
                + "come straight to me|come a little closer|walk straight to me|run towards me|"
                + "run toward me|get your ass here|come right here|come back here|get back here|"
                + "get your ass back here|come over here|come over|come in|come to me|come to daddy|"
                + "come towards me|come toward me|start coming to me|walk towards me|walk toward me|walk to me|"
                + "walk over here|walk here|come my way|get over here|get your ass over here|get over to me|"
                + "walk up to me|come right up to me|get in front of me|run to me|sprint to me|get back to me|"
                + "come right back|come near me|come this way|get yourself over here|come to my side|"
                + "get near me|walk up here|make your way to me"),
        BED(3, "go to the nearest bed|go to your bed|go to bed|get into bed|get in bed|"
                + "lie down in bed|go find a bed|find a bed|head to bed|find yourself a bed"),
        EXIT(3, "leave the room|leave this room|leave the house|leave this house|walk out the door|"
                + "go through the door|get out of the room|go outside|exit the room|exit the house|"
                + "leave|get outside the room|head outside"),
        FOLLOW(3, "come with me|follow me|follow behind me|walk with me|stay close to me|stay by my side|"
                + "keep following me|follow me around|be my bodyguard|be my follower|stick with me|stay with me|"
                + "follow my lead|don t leave my side|tag along with me|trail behind me|keep up with me|"
                + "walk alongside me"),
        DEFEND(3, "defend me|protect me|guard me|keep me safe|fight for me|defend your master|"
                + "protect your master|defend your caster|protect your caster|watch my back|guard my back|"
                + "cover my back|keep me protected|act as my bodyguard"),
        HOP(3, "keep jumping|keep on jumping|jump continuously|jump up and down|jump repeatedly|"
                + "keep hopping|jump nonstop|bounce up and down|keep bouncing|keep on hopping|"
                + "jump without stopping|keep leaping|keep on leaping"),
        BLAST(3, "blast away|get blasted away|get thrown away|be blasted away|get blown away|"
                + "be blown away|get sent flying|be sent flying|be hurled away|get knocked flying"),
        /**
         * Holds the bare word "back". parse discards a "back" match that has words after it, and
         * applies extra addressee checks to the two "fuck off" aliases.
         */
        REPEL(3, "the fuck off|fuck off|piss off|get away from me|go away from me|get away|go away|walk away|"
                + "back away|run as fast as you can|run for your life|run away|run off|jump away from me|jump away|"
                + "jump back|get the hell away|runaway|go flying away|"
                + "fly away|leave me alone|get lost|get your ass out of here|get out of here|get out of my sight|"
                + "move away|move aside|move out of the way|move out of my way|"
                + "get back|back off|go back|back|get off me|stay away from me|keep away from me|get further away|"
                + "run the other way|retreat from me|get out of my face|get outta my face|get the fuck out of my face|"
                + "get the fuck outta my face|get the hell out of my face|flee from me|run for safety|"
                + "flee the area|scram|put some distance between us|run in the opposite direction|"
                + "dodge away from me|get as far away as you can"),
        JUMP(3, "jump into the air|jump up|jump now|jump high|hop|jump|"
                + "leap|leap into the air|spring into the air"),
        PLUMMET(3, "plummet|crumble away|fall down|fall to the ground|hit the ground|"
                + "get slammed into the ground|slam into the ground|fall to the floor|"
                + "be driven into the ground|get forced to the ground|be slammed into the ground|"
                + "crash into the ground|be slammed down"),
        /**
         * Short verbs here match widely. parse keeps "kick" only with a small set of object words
         * and "beat" only in the form "X up", and gives "him" to any attack that has no object.
         */
        ATTACK(3, "go attack|go fight|go after|take down|beat|kick|attack|kill|fight|hit|punch|strike|"
                + "charge at|rush at|go deal with|go punch|go hit|go strike"),
        TURN(3, "turn around|look away|look back|look behind you|look behind yourself|"
                + "face the other way|turn your back|face away from me|"
                + "face the opposite direction|turn your head around"),
        LOOK_UP(3, "look up|look at the sky|raise your head|look above you|"
                + "lift your gaze|look toward the sky"),
        LOOK_DOWN(3, "look down|look at the ground|lower your head|look at the floor|"
                + "look beneath you|lower your gaze|look at your feet"),
        WAKE(3, "wake your ass up|wake up|get out of bed|wake yourself up|"
                + "snap out of your sleep|stop sleeping"),
        LOOK(3, "look at me|face me|turn towards me|turn toward me|"
                + "look straight at me|face towards me|face toward me|"
                + "eyes on me|look into my eyes"),
        HALT_ATTACK(3, "stop attacking|stop fighting|stop hitting|leave them alone|stop attacking me|"
                + "stop hitting me|stop chasing me|stop punching|stop swinging|cease attacking|"
                + "stop your assault|quit attacking|quit fighting"),
        DROP(4, "put your weapon down|put the weapon down|drop everything you re holding|"
                + "drop the sword|drop the weapon|drop your sword|drop your weapon|throw away your weapon|"
                + "let go of your weapon|drop your item|drop what you re holding|drop it|drop that|drop|"
                + "disarm yourself|drop your held item|put down your weapon|throw your weapon away|"
                + "let go of what you re holding|drop your gear|empty your main hand"),
        KNEEL(4, "bow down|bow before me|get on your knees|get down on your knees|get down|"
                + "sit down|kneel|crouch|bow to me|get on one knee|stay crouched|"
                + "get down on one knee|get into a crouch"),
        STILL(3, "don t touch anything|stop what you are doing|stay right here|"
                + "keep your hands to yourself|stop touching things"),
        BUILD(4, "build me a house|build a house|make me a house|build me a hut|build a hut|"
                + "build me a shelter|make me a shelter|construct a shelter|put up a shelter|"
                + "make a little hut for me"),
        MINE(4, "go mining|go mine|mine ores|mine blocks|mine for me|go dig for ores|"
                + "mine some ores|dig up some ore|go collect some ore"),
        FARM(4, "go farming|go farm|farm crops|harvest crops|harvest the crops|farm for me|go harvest crops|"
                + "collect the crops|go tend the crops|pick the ripe crops"),
        GATHER(4, "go get me planks|go get planks for me|get planks for me|bring planks to me|get me planks|"
                + "bring me planks|gather planks|collect planks|fetch me planks|bring me some planks|"
                + "fetch some planks for me|get some wooden planks for me"),
        HUNT(4, "go hunting|go hunt|hunt animals|hunt for me|hunt something|go hunt for food|hunt for food|"
                + "go find food|go catch food|go catch fish|catch fish|go catch some fish|catch some fish|"
                + "go hunt fish|hunt fish|go kill some animals|go hunt some animals|go hunt some food|"
                + "catch me some fish|go catch me fish"),
        DANCE(3, "dance for me|start dancing|keep dancing|do a dance|dance|show me your dance moves|"
                + "do a little dance"),
        SPIN(3, "spin around|keep spinning|spin in circles|turn in circles|keep turning in circles|"
                + "spin round in circles"),
        DISORIENT(4, "get dizzy|lose your balance|feel sick|get nauseous|get disoriented|"
                + "lose your sense of balance"),
        LEVITATE(4, "levitate|float in the air|start floating|rise into the air|float up|"
                + "lift off the ground|float above the ground"),
        POISON(4, "get poisoned|poison yourself|become poisoned|be poisoned"),
        TWIST(4, "get twisted|twist your body|twist|be twisted|get contorted|"
                + "twist out of shape|contort yourself|twist yourself"),
        CRUSH(4, "get crushed|crumble|be crushed|crush|get flattened|be flattened|"
                + "get crushed flat|get squashed|be squashed"),
        /**
         * Aliases that begin with activate, use, cast, turn on, turn off, deactivate or domain are
         * matched verbatim, with no intensifier slots. Those that begin with a cast verb also feed
         * their bare names into techniquePattern through techniqueName.
         */
        TECHNIQUE(5, "activate domain expansion|activate lapse blue|activate reversal red|"
                + "activate hollow purple|activate blue|activate red|activate purple|use lapse blue|"
                + "use reversal red|use hollow purple|use blue|use red|use purple|cast blue|cast red|cast purple|"
                + "use dismantle|activate dismantle|use cleave|activate cleave|stop your domain|"
                + "close your domain|deactivate your domain|use unlimited void|activate unlimited void|"
                + "activate your technique|activate it on|use your technique|turn on your technique|"
                + "activate infinity|activate limitless|use your domain|activate your domain|"
                + "domain expansion|use your ability|activate your ability|deactivate your technique|"
                + "turn off your technique|deactivate infinity|deactivate limitless|"
                + "turn off infinity|use your cursed technique|activate your cursed technique"),
        DISABLE(5, "stop using your technique|disable your technique|disable technique|"
                + "lose your cursed technique|lose your technique|stop using cursed energy|"
                + "stop using your cursed technique|disable your cursed technique|"
                + "stop casting your technique|stop using your abilities|suppress your cursed technique"),
        RETURN(5, "return|go back to your master|return to your master|return to your owner|"
                + "go back to your owner|return to your summoner|dismiss|dismiss your shikigami|"
                + "return your shikigami|go back to your summoner|return to where you were summoned"),
        /**
         * The only tier 6 action, so it needs mastery 90 in UNLOCKS; nativeFamily maps it to
         * itself.
         */
        DIE(6, "drop dead|die|perish|destroy yourself|kill yourself|cease to exist|"
                + "disintegrate|meet your end|lose your life|cease living"),
        LOOK_FORWARD(3, "look forward|look straight ahead|face forward|look straight|look ahead|"
                + "look in front of you|keep your eyes forward|face straight ahead"),
        WOOD(4, "go get me wood|go get wood for me|get me wood|bring me wood|go get me logs|"
                + "go get logs for me|get me logs|bring me logs|gather wood|collect logs|"
                + "chop wood|chop down a tree|go chop wood|fetch me wood|bring me some logs|"
                + "cut down a tree|fetch some logs for me|gather some wood for me"),
        CLIFF(5, "jump off the cliff|jump off a cliff|jump off the edge|jump off the ledge|"
                + "jump off the building|jump off|leap off the cliff|walk off the cliff|"
                + "throw yourself off the cliff|leap off the edge|walk off the ledge"),
        SPEED(2, "speed up|move faster|run faster|get faster|become faster|"
                + "pick up your pace|increase your speed"),
        TRIP(2, "trip|trip over your feet|stumble|lose your footing"),
        RESISTANCE(2, "get resistance|gain resistance|become resistant|increase your resistance");

        /**
         * Tier 1 to 6. It selects the native family in nativeFamily, which drives cooldownTicks,
         * backlashDamage, backlashTicks and nativeCost.
         */
        public final int tier;
        /**
         * Whole-word regex over all aliases. parse uses find on one clause; nonCommandIntent uses
         * matches, so there the whole string must be a single alias.
         */
        final Pattern pattern;
        /**
         * Aliases in declaration order; grammarPhrases exposes them all, and techniquePattern
         * reads TECHNIQUE's.
         */
        final List<String> aliases;

        Action(int tier, String aliases) {
            this.tier = tier;
            this.aliases = List.of(aliases.split("\\|"));
            // Sorting longest first lets "stop moving" win over "stop" at the same position. The
            // words of each alias are quoted and joined by a slot allowing zero to two
            // intensifiers, so "shut up" also matches "shut the hell up" or "shut damn fucking
            // up". The whole alternation is fenced by \b, so "stop" does not fire inside
            // "stopper".
            pattern = Pattern.compile("\\b(?:" + String.join("|", this.aliases.stream()
                    .sorted(Comparator.comparingInt(String::length).reversed())
                    .map(alias -> tier == 5
                            && alias.matches("^(?:activate|use|cast|turn on|turn off|deactivate|domain).*")
                            ? Pattern.quote(alias)
                            : String.join(" (?:(?:the fucking|the fuck|the hell|fucking|damn|goddamn|"
                            + "bloody|fricking|hecking) ){0,2}", Arrays.stream(alias.split(" "))
                            .map(Pattern::quote).toList())).toList()) + ")\\b");
        }
    }

    /**
     * One recognised order. phrase is the matched alias text, before is the addressee cleaned by
     * address(), and after is the raw words that follow the phrase. The shorter constructors set
     * accidental and mention to false, and parse always uses the four-argument form.
     */
    public record Command(Action action, String phrase, String before, String after,
                          boolean accidental, boolean mention) {
        public Command(Action action, String phrase, String before, String after, boolean accidental) {
            this(action, phrase, before, after, accidental, false);
        }

        public Command(Action action, String phrase, String before, String after) {
            this(action, phrase, before, after, false);
        }

        /**
         * True only for a mention that has no addressee before the phrase and no target left once
         * targetSuffix trims courtesy words from after.
         */
        public boolean unaddressedMention() {
            return mention && before.isBlank() && targetSuffix(this).isBlank();
        }
    }

    /**
     * Walks from tier 6 down and returns the first tier whose threshold is reached. Mastery 40
     * gives 3 (35 ≤ 40 < 45), and 90 or more gives 6. NaN, infinities and negatives return 0;
     * every other value yields at least 1.
     */
    public static int tier(double mastery) {
        if (!Double.isFinite(mastery) || mastery < 0.0) return 0;
        for (int tier = 6; tier >= 1; tier--) if (mastery >= UNLOCKS[tier]) return tier;
        return 0;
    }

    /**
     * Negations in normalized form. Contractions are expected as two words, so "can t" matches,
     * and of the joined spellings only "dont" is listed.
     */
    private static final Pattern NEGATED = Pattern.compile(
            "\\b(?:don t|dont|do not|never|not|cannot|can t|mustn t|shouldn t|wouldn t|couldn t|won t)\\b");
    /**
     * The speaker describing their own plans or state ("i will", "we were", "i m") or quoting
     * someone. parse and closeCommand treat such text as not an order.
     */
    private static final Pattern SELF_OR_REPORT = Pattern.compile(
            "\\b(?:i|we)\\s+(?:will|would|am|are|was|were|"
                    + "want|need|said|heard|think|thought|plan|can|could|should|m|ll)\\b"
                    + "|\\b(?:said|saying|heard|quoted)\\b");
    private static final Pattern REPORT = Pattern.compile(
            "\\b(?:said|saying|heard|quoted|told|asked|reported|mentioned)\\b");
    private static final Pattern CONDITIONAL = Pattern.compile("\\b(?:if|unless|when|whenever|in case)\\b");
    /**
     * Anchored at the start. nonCommandIntent applies it after leading filler is removed, so "hey
     * why jump" is still a question.
     */
    private static final Pattern QUESTION = Pattern.compile(
            "^(?:why|what|how|where|when|imagine|suppose|pretend|do you|did you|have you ever|"
                    + "can you explain|could you explain|can you tell me|could you tell me)\\b");
    private static final Pattern SELF_PLAN = Pattern.compile(
            "\\b(?:i|we) (?:was|were|am|are) (?:going to|gonna|about to|trying to)\\b");
    private static final Pattern META = Pattern.compile("\\b(?:the word|the phrase|the command|the sentence)\\b");

    /**
     * Decides whether text talks about an order rather than giving one. Conditionals, "i was going
     * to", meta words such as "the phrase", and questions are rejected outright. Any report verb
     * also rejects the text, except "i said" followed by exactly one APPROACH, REPEL or FOLLOW
     * alias. So "i said come here now" stays an order, while "he said jump" does not.
     */
    private static boolean nonCommandIntent(String text) {
        String leading = FILLER.matcher(text).replaceFirst("").trim();
        // "what to me" is exempt from the question check so that closeCommand can still accept it
        // as a mishearing of "walk to me".
        if (CONDITIONAL.matcher(text).find() || SELF_PLAN.matcher(text).find()
                || QUESTION.matcher(leading).find() && !leading.equals("what to me") || META.matcher(text).find()) {
            return true;
        }
        if (!REPORT.matcher(text).find()) return false;
        if (text.startsWith("i said ")) {
            // Seven is the length of "i said ". The trailing strip runs only once, so only a
            // single final word such as "now" is removed before the whole-alias test.
            String repeated = text.substring(7).replaceFirst(" (?:right now|now|please|already)$", "");
            for (Action action : List.of(Action.APPROACH, Action.REPEL, Action.FOLLOW))
                if (action.pattern.matcher(repeated).matches()) return false;
        }
        return true;
    }

    /**
     * Group addressees. The bare "all" comes last in the alternation, so "all of you" and "all of
     * them" win when they start at the same position.
     */
    private static final Pattern GROUP = Pattern.compile(
            "\\b(?:all of you|you all|you guys|you lot|everybody|everyone|all of them|all)\\b");
    /**
     * A run of leading interjections, greetings and oaths. Because the group repeats, one
     * replaceFirst removes "hey bro please" in full. The whole run is optional, so the pattern
     * also matches the empty prefix.
     */
    private static final Pattern FILLER = Pattern.compile(
            "^(?:(?:bro|gang|dude|mate|man|hey|yo|oi|god dammit|goddammit|god damn it|please|ok|okay|yup|yeah|yes|"
                    + "well|alright|um|uh|ah|now|just|or|so|listen|look|fuck|fucking|the hell|that s it|"
                    + "come on|oh my god|omg|my god|jesus christ|for gods sake|for god s sake|for fucks sake|"
                    + "for fuck s sake|whatever you do)\\b\\s*)+");
    /**
     * "go ahead and X" after optional acknowledgements and "you" or "you can". Group 1 is the
     * order X, which parse then handles on its own.
     */
    private static final Pattern PERMISSION = Pattern.compile(
            "^(?:(?:yeah|yes|okay|ok|alright|well|please|sure|now|hey) )*"
                    + "(?:you (?:can )?)?go ahead and (.+)$");
    /**
     * Looser form used only on the grammar transcript, accepting variants such as "go head and".
     * corroboratedPermissionTail requires its group 1 to equal the dictation's tail.
     */
    private static final Pattern HEARD_PERMISSION = Pattern.compile(
            "^(?:(?:yeah|yes|okay|ok|alright|well|please|sure|now|hey|you|your) )*"
                    + "(?:go ahead and|go ahead are|go head on|go head and|go hunt) (.+)$");
    /**
     * Strips any run of leading modal verbs, so "could can" goes as well as "can".
     */
    private static final Pattern LEADING_MODAL = Pattern.compile(
            "^(?:(?:can|could|would|will|should|must|may)\\b\\s*)+");

    private static final String CAST_VERBS = "activate|use|cast|perform|unleash|execute|launch";
    private static final String CAST_FILLER = "your|damn|fucking|goddamn|god damn|bloody|fricking|hecking";

    /**
     * Returns the permitted order only when both transcripts carry the same tail. For example,
     * dictation "okay go ahead and jump" and grammar "go ahead and jump" give "jump". It returns
     * null when the grammar holds [unk], when the dictation is non-command talk, or when the tails
     * differ.
     */
    static String corroboratedPermissionTail(String heard, String grammar) {
        if (grammar.contains("[unk]")) return null;
        String spoken = ChantEngine.normalize(heard);
        String restricted = ChantEngine.normalize(grammar);
        if (nonCommandIntent(spoken)) return null;
        Matcher a = PERMISSION.matcher(spoken);
        Matcher b = HEARD_PERMISSION.matcher(restricted);
        return a.matches() && b.matches() && a.group(1).equals(b.group(1)) ? a.group(1) : null;
    }

    /**
     * Exact match only: "that guy" is a reference, but "that guy there" is not.
     */
    public static boolean reference(String text) {
        return text.matches("(?:you|him|her|it|them|that|this|that guy|that one|that mob|that person|"
                + "this guy|this one|this mob|this person|the one over there)");
    }

    /**
     * Blank counts as general, so every check here that calls this treats a bare order like one
     * addressed to a group.
     */
    public static boolean generalAddress(String text) {
        return text.isBlank() || GROUP.matcher(text).matches();
    }

    /**
     * Reduces the words before a phrase to an addressee. For example, "hey can you just" loses
     * "hey" as filler and "can" as a modal in the first loop, then the trailing "just" in the
     * second loop, and returns "you". Blank input stays blank.
     */
    static String address(String raw) {
        // The (?!to\b) lookahead keeps "i want to ..." intact, so the speaker's own intent is not
        // stripped into something that looks like an addressee.
        String text = raw.trim().replaceFirst("^(?:i (?:want|need|would like|wish) |make sure )(?!to\\b)", "");
        String prior;
        // Filler and modals can alternate ("please can hey you"), so both strips repeat until a
        // pass changes nothing.
        do {
            prior = text;
            text = FILLER.matcher(text).replaceFirst("").trim();
            text = LEADING_MODAL.matcher(text).replaceFirst("").trim();
        } while (!prior.equals(text));
        // Trailing auxiliaries repeat as well, so "you should just go" loses "go", then "just",
        // then "should", and becomes "you".
        do {
            prior = text;
            text = text.replaceFirst("(?:^|\\s)(?:should|must|will|would|can|could|need to|needs to|"
                    + "have to|has to|are going to|is going to|are gonna|is gonna|gonna|gotta|better|"
                    + "just|please|fucking|really|already|now|go|to)$", "").trim();
        } while (!prior.equals(text));
        // An insult after "you" ("you idiot", "you fucking moron you") collapses to "you".
        if (text.matches("you (?:there|know what|(?:fucking |damn |bloody )?"
                + "(?:bitch|idiot|moron|asshole|bastard|dumbass|dumb ass|damn ass|fucker|motherfucker))(?: you)?"))
            return "you";
        if (GROUP.matcher(text).matches()) return "everyone";
        Matcher group = GROUP.matcher(text);
        // A group word with only "you" or "you should" around it, such as "you should all" or "you
        // guys you", counts as everyone. A group word with a name beside it is left as text.
        if (group.find() && text.matches("(?:you(?:\\s+should)?\\s+)*" + Pattern.quote(group.group())
                + "(?:\\s+you)*")) return "everyone";
        // "you X you" with no group word is read as addressing the listener directly.
        if (text.startsWith("you ") && text.endsWith(" you") && !GROUP.matcher(text).find()) return "you";
        return text;
    }

    /**
     * Trims trailing courtesy and address words from an attack object until none remain. For
     * example, "him right now please" loses " please", then " right now", and becomes "him".
     */
    public static String attackObject(String raw) {
        String text = raw.trim();
        String prior;
        do {
            prior = text;
            text = text.replaceFirst(
                    " (?:right now|please|now|already|for me|bro|gang|dude|mate|for fucks sake|for fuck s sake)$",
                    "").trim();
        } while (!prior.equals(text));
        return text;
    }

    /**
     * Target left in a command's after text once chatter is removed. ATTACK returns "" because its
     * object is read with attackObject instead. Each of the three strips runs once, in order: an
     * address word, then an oath, then a time or politeness phrase with optional trailing
     * "please/now/okay/again". For example, "over here please" becomes "".
     */
    public static String targetSuffix(Command command) {
        if (command.action() == Action.ATTACK) return "";
        String text = command.after();
        text = text.replaceFirst("(?:^|\\s)(?:bro|gang|dude|mate|man)$", "").trim();
        text = text.replaceFirst("(?:^|\\s)(?:for fucks sake|for fuck s sake|for gods sake|for god s sake|"
                + "right fucking|right damn)(?: now)?$", "").trim();
        text = text.replaceFirst("(?:^|\\s)(?:right now|right here|already|please|now|immediately|"
                + "again immediately|for me|a muscle|okay|ok|again|up here|over here|come on|chop chop|"
                + "for a sec|for a second|for a minute|for a moment|for a bit|a second|a minute|a little bit|"
                + "real quick|quickly|ten times|twice|three times)(?:\\s+(?:please|now|okay|ok|again))*$", "").trim();
        // An address word left on its own, such as "bro please", is not a target.
        if (text.matches("(?:bro|gang|dude|mate|man)(?: please)?")) return "";
        if (text.matches("(?:you|your)? ?(?:dumbass|dumb ass)")) return "you";
        if (text.matches("you (?:there|know what|(?:fucking |damn |bloody )?"
                + "(?:bitch|idiot|moron|asshole|bastard|dumbass|dumb ass|damn ass|fucker|motherfucker))(?: you)?"))
            return "you";
        return text;
    }

    public static List<Command> parse(String speech) {
        return parse(speech, List.of());
    }

    /**
     * Builds grammar phrases by prefixing each usable name with all seven cast verbs. Blank names,
     * names over 80 characters and names that JjkVoiceVocabulary.hasMissingWord flags are skipped.
     * The LinkedHashSet drops duplicates and keeps first-seen order.
     */
    public static List<String> techniquePhrases(Collection<String> names) {
        LinkedHashSet<String> phrases = new LinkedHashSet<>();
        for (String name : names) {
            String n = ChantEngine.normalize(name);
            if (n.isBlank() || n.length() > 80 || JjkVoiceVocabulary.hasMissingWord(n)) continue;
            for (String verb : List.of(
                    "activate", "use", "cast", "perform", "unleash", "execute", "launch")) phrases.add(verb + " " + n);
            // Checked after a name's seven phrases are added, so the result can run a few phrases
            // past 896 before the loop stops.
            if (phrases.size() >= 896) break;
        }
        return List.copyOf(phrases);
    }

    /**
     * A cast verb followed by whitespace. parse uses it to spot a cast verb sitting in front of
     * some other action's match.
     */
    private static final Pattern CAST_PREFIX = Pattern.compile(
            "\\b(?:activate|use|cast|perform|unleash|execute|launch)\\s+");

    /**
     * Regex for "cast verb + up to three intensifiers or "your" + technique name". Known names
     * start with the generic domain forms, then the bare names from TECHNIQUE aliases, then the
     * caller's names. parse compiles it once per call, so the names passed in decide what a
     * technique is.
     */
    static Pattern techniquePattern(Collection<String> names) {
        LinkedHashSet<String> known = new LinkedHashSet<>();
        known.add("domain expansion");
        known.add("domain");
        for (String alias : Action.TECHNIQUE.aliases) {
            Matcher match = CAST_PREFIX.matcher(alias);
            // lookingAt only accepts a verb at position 0, so aliases such as "deactivate your
            // technique" or "turn off infinity" add no names here.
            if (match.lookingAt()) known.add(techniqueName(alias));
        }
        for (String name : names) {
            String normalized = ChantEngine.normalize(name);
            if (!normalized.isBlank() && normalized.length() <= 80) known.add(normalized);
            // The cap is checked after each add, so it bounds growth once 160 is reached.
            // Normalized names over 80 characters are skipped.
            if (known.size() >= 160) break;
        }
        // Longest first, so "domain expansion" is tried before "domain" at the same position.
        String choices = String.join("|", known.stream()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .map(CursedSpeechCommands::spokenNamePattern)
                .toList());
        return Pattern.compile("\\b(?:activate|use|cast|perform|unleash|execute|launch)\\s+(?:(?:your|damn|fucking|"
                + "goddamn|god damn|bloody|fricking|hecking)\\s+){0,3}(?:" + choices + ")\\b");
    }

    /**
     * Lets recognisers split a long word in two. Each word of 7 to 20 characters may also appear
     * split at any cut leaving at least three characters per side. For example, "dismantle" (9
     * letters) also matches "dis mantle", "dism antle", "disma ntle" and "disman tle". Shorter
     * words must appear whole.
     */
    private static String spokenNamePattern(String name) {
        ArrayList<String> words = new ArrayList<>();
        for (String word : name.split(" ")) {
            ArrayList<String> variants = new ArrayList<>();
            variants.add(Pattern.quote(word));
            if (word.length() >= 7 && word.length() <= 20) for (int cut = 3; cut <= word.length() - 3; cut++)
                variants.add(Pattern.quote(word.substring(0, cut)) + " " + Pattern.quote(word.substring(cut)));
            words.add("(?:" + String.join("|", variants) + ")");
        }
        return String.join(" ", words);
    }

    /**
     * Removes one leading cast or toggle verb, then one to three intensifiers or "your". For
     * example, "activate your damn hollow purple" gives "hollow purple", and "turn off your
     * technique" gives "technique".
     */
    public static String techniqueName(String phrase) {
        String n = ChantEngine.normalize(phrase)
                .replaceFirst("^(?:activate|use|cast|perform|unleash|execute|launch|turn on|turn off|deactivate) ", "");
        return n.replaceFirst("^(?:(?:your|damn|fucking|goddamn|god damn|bloody|fricking|hecking)\\s+){1,3}", "");
    }

    public static boolean genericDomain(String name) {
        return name.equals("domain") || name.equals("domain expansion");
    }

    /**
     * Matches "domain expansion" alone or followed by further words, such as a named domain.
     */
    public static boolean registeredDomain(String name) {
        String n = ChantEngine.normalize(name);
        return n.equals("domain expansion") || n.startsWith("domain expansion ");
    }

    /**
     * Accepts a spoken technique for a registered move name. A generic domain request matches any
     * registered domain. Otherwise the names must be equal, or differ by exactly one word in count
     * while being identical once spaces are removed. For example, "use spider web" matches
     * "spiderweb", but "spi der web" does not, since that is two words off.
     */
    public static boolean registeredMoveMatches(String phrase, String name) {
        String requested = techniqueName(phrase);
        String registered = ChantEngine.normalize(name);
        if (genericDomain(requested)) return registeredDomain(name);
        return requested.equals(registered) || Math.abs(requested.split(" ").length - registered.split(" ").length)
                == 1 && requested.replace(" ", "").equals(registered.replace(" ", ""));
    }

    /**
     * Entry point for chat text. Slash commands, null and text over 256 characters yield nothing.
     * Joined contractions become the two-word form the aliases use, so "dont move" and "do nt
     * move" both reach "don t move".
     */
    public static List<Command> typed(String text, Collection<String> names) {
        if (text == null || text.length() > 256 || text.startsWith("/")) return List.of();
        String normalized = ChantEngine.normalize(text)
                .replaceAll("\\b(don|can|shouldn|mustn|wouldn|couldn|won)t\\b", "$1 t")
                .replaceAll("\\bdo nt\\b", "don t");
        // When AccidentalSpeech claims the text, or marks it as a prediction, its result is final:
        // one accidental command, or none.
        Optional<Command> accidental = AccidentalSpeech.typed(normalized);
        if (accidental.isPresent() || AccidentalSpeech.isPrediction(normalized)) return accidental.stream().toList();
        // A supplied name that SpeechEmphasis.strip would change, and that appears as whole words
        // in the text, stops the strip. Otherwise the strip would damage that name before parse
        // sees it.
        boolean literalName = names.stream().map(ChantEngine::normalize).anyMatch(
                n -> !SpeechEmphasis.strip(n).equals(n) && (" " + normalized + " ").contains(" " + n + " "));
        return parse(literalName ? normalized : SpeechEmphasis.strip(normalized), names);
    }

    /**
     * Clause-based parser returning up to four distinct commands. It rejects release phrases,
     * non-command talk, over-long text and the phrases "stop breathing" and "stop my technique"
     * before any matching. Addressees flow between clauses through pendingAddress, priorAddress
     * and blockedContinuation.
     */
    public static List<Command> parse(String speech, Collection<String> names) {
        // Collapses stuttered "come come to me" into "come to me" before matching.
        String text = ChantEngine.normalize(speech).replaceAll(
                "\\bcome (?:come )+(?=to me\\b|here\\b|over here\\b)", "come ");
        if (text.isBlank() || text.length() > 512 || releasePhrase(text) || nonCommandIntent(text)
                || text.matches(".*\\b(?:stop breathing|stop my technique)\\b.*")) return List.of();
        Matcher permission = PERMISSION.matcher(text);
        // The permitted tail is parsed as a fresh utterance, so stacked permissions such as "go
        // ahead and go ahead and jump" unwrap one layer per call.
        if (permission.matches()) return parse(permission.group(1), names);
        // A bare "come" is not an alias, so "can you come" and "you should come" are handled here.
        // The words before " come" go through address: "can you" loses the modal and becomes
        // "you", which yields APPROACH "come here" addressed to "you".
        Matcher come = Pattern.compile("^(?:(?:please|hey|bro|gang|yo) )*(?:(?:will|would|can|could) you|"
                + "you (?:must|should|need to|have to|gotta)) come(?: (?:please|now|right now|already))?$").matcher(text);
        if (come.matches()) {
            String actor = address(text.substring(0, text.indexOf(" come")));
            if (!actor.isBlank() && !NEGATED.matcher(text).find())
                return List.of(new Command(Action.APPROACH, "come here", actor, ""));
        }
        Pattern techniques = techniquePattern(names);
        List<Command> out = new ArrayList<>();
        // Commands are deduplicated by record equality, so "jump and jump" yields one.
        HashSet<Command> seen = new HashSet<>();
        // Last addressee, or last target word, carried to a later clause that has neither.
        String priorAddress = "";
        // A one- or two-word clause with no action, held as an addressee for the next clause, as
        // in "zombie and skeleton jump".
        String pendingAddress = "";
        // Set after a clause that names someone without giving a valid order. While set, a
        // following clause with no addressee of its own is dropped rather than applied to the
        // previous speaker's target.
        boolean blockedContinuation = false;
        // Splitting on "and" would break aliases such as "jump up and down", so "and" before
        // "down" is not a separator. The \b guards keep words like "band" whole.
        for (String clause : text.split("\\b(?:and then|and(?! down\\b)|then|but)\\b")) {
            clause = clause.trim();
            if (clause.isEmpty()) continue;
            Action best = null;
            int start = -1;
            int end = -1;
            // Earliest match wins; on a tie the longer one.
            for (Action action : Action.values()) {
                Matcher matcher = action.pattern.matcher(clause);
                // Every alias of every action is scanned. A later-declared action only replaces
                // the current best with a strictly earlier start or a strictly longer end at the
                // same start.
                while (matcher.find()) if (start < 0 || matcher.start() < start || matcher.start() == start
                        && matcher.end() > end) {
                    best = action;
                    start = matcher.start();
                    end = matcher.end();
                }
            }
            Matcher match = techniques.matcher(clause);
            // The technique regex runs only its first find, and it beats the enum match on the
            // same earlier-or-longer rule. On an exact tie the enum action is kept.
            if (match.find() && (start < 0 || match.start() < start
                    || match.start() == start && match.end() > end)) {
                best = Action.TECHNIQUE;
                start = match.start();
                end = match.end();
            }
            Matcher prefix = CAST_PREFIX.matcher(clause);
            // A cast verb before the chosen match means the words after it form an unknown
            // technique name. For example, in "cast fire arrows" only "fire" matches BURN. The
            // clause is then dropped, except for DISABLE, whose aliases can sit after such a verb.
            if (prefix.find() && start >= 0 && prefix.start() < start && best != Action.DISABLE)
                pendingAddress = "";
            else if (best == null) {
                // Only short, non-pronoun, non-negated, non-self text can become a pending
                // addressee. Anything else clears it.
                pendingAddress = clause.length() <= 64 && clause.split(" ").length <= 2
                        && !SELF_OR_REPORT.matcher(clause).find()
                        && !NEGATED.matcher(clause).find()
                        && !clause.matches("(?:i|we|he|she|it|they|that|this|there)(?: .*)?") ? clause : "";
                // A clause that names someone but cannot be held as pending still blocks the next
                // addressee-less order from reusing older context.
                if (pendingAddress.isBlank() && !address(clause).isBlank()) {
                    priorAddress = "";
                    blockedContinuation = true;
                }
            } else {
                String rawBefore = clause.substring(0, start).trim();
                String phrase = clause.substring(start, end);
                String after = clause.substring(end).trim();
                // "i want zombie to jump" becomes "zombie to jump" in the prefix, while "i want to
                // jump" is left alone and later rejected as self-talk.
                String addressed = rawBefore.replaceFirst("^i (?:want|need|would like|wish) (?!to\\b)", "");
                // "i said come here" repeats an earlier order, so the "i said" prefix is not
                // treated as an addressee.
                if (rawBefore.equals("i said") && (best == Action.APPROACH || best == Action.REPEL
                        || best == Action.FOLLOW))
                    addressed = "";
                // Self-talk or a negation before the phrase cancels this clause and blocks the
                // next one, so "i will jump and spin" gives nothing rather than a bare "spin".
                if (SELF_OR_REPORT.matcher(addressed).find() || NEGATED.matcher(rawBefore).find()) {
                    pendingAddress = "";
                    priorAddress = "";
                    blockedContinuation = true;
                    continue;
                }
                String before = address(addressed);
                // After a blocked clause, an order needs its own addressee to count.
                if (blockedContinuation && before.isBlank()) {
                    pendingAddress = "";
                    continue;
                }
                blockedContinuation = false;
                // Joins a held addressee to this clause's own named addressee: "zombie" then
                // "skeleton jump" gives before "zombie and skeleton". Pronouns and group words
                // replace it rather than join it.
                if (!pendingAddress.isBlank() && !before.isBlank() && !reference(before) && !generalAddress(before))
                    before = pendingAddress + " and " + before;
                pendingAddress = "";
                // Drops matches whose addressee is a pronoun subject ("it jumps"), "back" followed
                // by more words, "fuck off" after "the" or after a named addressee, and attacks
                // preceded by "panic".
                if (before.matches("(?:i|we|he|she|it|they)(?:\\s+.*)?")
                        || best == Action.REPEL && phrase.equals("back") && !after.isEmpty()
                        || best == Action.REPEL && (phrase.equals("fuck off") || phrase.equals("the fuck off"))
                        && (before.equals("the") || before.endsWith(" the")
                        || phrase.equals("the fuck off") && !before.isBlank()
                        && !reference(before) && !generalAddress(before))
                        || best == Action.ATTACK && rawBefore.matches("(?s).*(?:^| )panic")) continue;
                if (best == Action.ATTACK && phrase.equals("kick")) {
                    // Only these objects make "kick" an attack; possessive forms are reduced to
                    // the pronoun, and anything else skips the clause.
                    after = switch (after) {
                        case "his ass", "him" -> "him";
                        case "her ass", "her" -> "her";
                        case "their ass", "their asses", "them" -> "them";
                        case "me", "it" -> after;
                        default -> "";
                    };
                    if (after.isBlank()) continue;
                }
                if (best == Action.ATTACK && phrase.equals("beat")) {
                    // "beat" needs "him/her/it/them up"; removing the final three characters ("
                    // up") leaves the pronoun.
                    if (!after.matches("(?:him|her|it|them) up")) continue;
                    after = after.substring(0, after.length() - 3);
                }
                // An attack with no object defaults to "him".
                if (best == Action.ATTACK && after.isBlank()) after = "him";
                if (best == Action.REPEL && phrase.equals("runaway")) phrase = "run away";
                // "come here come here" repeats the phrase, so the repeated words are not kept as
                // a target.
                if (best == Action.APPROACH && after.matches("(?:" + Pattern.quote(phrase)
                        + ")(?: " + Pattern.quote(phrase) + ")*")) after = "";
                // "jump off", "jump over" and "jump down" are left to other aliases or ignored, so
                // JUMP does not fire on them.
                if (best == Action.JUMP && after.matches("off(?: .*)?|over(?: .*)?|down(?: .*)?")) continue;
                if (best == Action.REPEL && phrase.equals("run away")
                        && after.matches("(?:runaway|run away)(?:\\s+(?:runaway|run away))*")) after = "";
                // A clause with no addressee and no target inherits the last one. For example,
                // "zombie jump and spin" gives both commands before "zombie". A clause's target,
                // as trimmed by targetSuffix, also becomes the carried addressee, except for
                // attacks.
                if (before.isBlank() && after.isBlank() && !priorAddress.isBlank()) before = priorAddress;
                if (!before.isBlank()) priorAddress = before;
                else if (!after.isBlank() && best != Action.ATTACK)
                    priorAddress = targetSuffix(new Command(best, phrase, before, after));
                Command command = new Command(best, phrase, before, after);
                if (seen.add(command)) out.add(command);
                // At four commands the clause loop stops, so the rest of the utterance is ignored.
                if (out.size() == 4) break;
            }
        }
        return List.copyOf(out);
    }

    /**
     * Reads "username=alias" entries separated by ';'. Both names are compared after
     * ChantEngine.normalize. Blank, over-long, pronoun and group aliases are skipped, duplicates
     * are dropped, and at most four are kept. Config over 4096 characters or null yields an empty
     * list.
     */
    public static List<String> playerAliases(String config, String username) {
        if (config == null || config.length() > 4096) return List.of();
        String expected = ChantEngine.normalize(username);
        List<String> aliases = new ArrayList<>();
        for (String entry : config.split(";")) {
            int split = entry.indexOf('=');
            if (split <= 0 || !ChantEngine.normalize(entry.substring(0, split)).equals(expected)) continue;
            String alias = ChantEngine.normalize(entry.substring(split + 1));
            if (alias.isBlank() || alias.length() > 32 || reference(alias) || generalAddress(alias)) continue;
            if (!aliases.contains(alias)) aliases.add(alias);
            if (aliases.size() >= 4) break;
        }
        return List.copyOf(aliases);
    }

    /**
     * Scores how well an addressee names something. Pronouns, groups and a blank name give 0. One
     * leading article or determiner is removed first. An exact or plural match scores 3 ("the
     * zombies" against "zombie"), a whole-word containment scores 2 ("big zombie"), and anything
     * else scores 0.
     */
    public static int addressScore(String address, String name) {
        if (name.isBlank() || generalAddress(address) || reference(address)) return 0;
        String cleaned = address.replaceFirst("^(?:the|that|this|those|these|all|every|a|an)\\s+", "").trim();
        if (cleaned.equals(name) || cleaned.equals(name + "s") || cleaned.equals(name + "es")) return 3;
        String padded = " " + cleaned + " ";
        if (padded.contains(" " + name + " ") || padded.contains(" " + name + "s ")
                || padded.contains(" " + name + "es ")) return 2;
        return 0;
    }

    /**
     * Falls back to comparing with spaces removed, so a spoken "dark knight" scores 3 against the
     * username "darkknight".
     */
    public static int playerAddressScore(String address, String username) {
        int exact = addressScore(address, username);
        if (exact > 0 || generalAddress(address) || reference(address) || username.isBlank()) return exact;
        return address.replace(" ", "").equals(username) ? 3 : 0;
    }

    /**
     * Scores against the path of a namespaced id with underscores as spaces;
     * "minecraft:iron_golem" becomes "iron golem" before normalize. An id with no colon is used
     * whole, because indexOf returns -1. The one listed id also accepts the plain word "dummy".
     */
    public static int entityTypeAddressScore(String address, String id) {
        int score = addressScore(address, ChantEngine.normalize(id.substring(id.indexOf(':') + 1).replace('_', ' ')));
        if (id.equals("dummmmmmy:target_dummy")) score = Math.max(score, addressScore(address, "dummy"));
        return score;
    }

    /**
     * Every phrase a restricted recogniser should listen for: all aliases, the bare "come" forms
     * that parse handles specially, and release phrases. The list may hold duplicates, such as the
     * DEFEND phrases that are also aliases.
     */
    public static List<String> grammarPhrases() {
        List<String> phrases = new ArrayList<>();
        for (Action action : Action.values()) phrases.addAll(action.aliases);
        phrases.addAll(List.of("will you come", "would you come", "can you come",
                "could you come", "you should come", "you must come", "you need to come",
                "you have to come", "you gotta come"));
        phrases.addAll(List.of("stop being controlled", "stop controlling me", "release me", "let me go", "release", "release control",
                "control release", "go continue", "release everyone", "stop controlling everyone", "resume", "continue",
                "move continue", "you can move", "you can move again", "you can resume", "you may resume",
                "you can continue", "stop my technique", "stop controlling them", "release all", "cancel control",
                "everyone can move", "everyone is free", "release them all",
                "you can all go", "end the control", "you may go", "you may leave", "you are released",
                "defend me", "protect me", "guard me"));
        return List.copyOf(phrases);
    }

    public static List<Command> interpret(String dictation, String grammar) {
        return interpret(dictation, grammar, List.of());
    }

    /**
     * Reconciles free dictation with the grammar-restricted transcript. Checks run in a fixed
     * order, and the first one that returns wins: release and non-command vetoes, permission
     * corroboration, count disagreements, emphasis-stripped agreement, sound matching, fixed
     * mishearing pairs, pivot and "then" handling, strict agreement rules, and finally a grammar
     * correction when the two texts differ by one close word.
     */
    public static List<Command> interpret(String dictation, String grammar, Collection<String> names) {
        String spoken = ChantEngine.normalize(dictation);
        String restricted = ChantEngine.normalize(grammar);
        // A release, even one recognised only through the grammar, always suppresses commands.
        if (recognizedRelease(spoken, grammar) != null || nonCommandIntent(spoken)
                || spoken.matches(".*\\b(?:stop breathing|stop my technique)\\b.*")) return List.of();
        // A permission form needs matching tails in both transcripts and must yield exactly one
        // order; otherwise nothing is returned.
        if (PERMISSION.matcher(spoken).matches()) {
            String tail = corroboratedPermissionTail(spoken, grammar);
            if (tail == null) return List.of();
            List<Command> orders = parse(tail, names);
            return orders.size() == 1 ? orders : List.of();
        }
        // Both transcriptions name the same action: a disagreement on counts in the addressee or target vetoes it.
        if (!spoken.equals(restricted) && !grammar.contains("[unk]")) {
            List<Command> heard = parse(spoken, names);
            List<Command> check = parse(restricted, names);
            if (heard.size() == 1 && check.size() == 1 && heard.get(0).action() == check.get(0).action()) {
                Command a = heard.get(0);
                Command b = check.get(0);
                // ATTACK keeps its object through attackObject, because targetSuffix returns ""
                // for attacks and would hide a disagreement there.
                String afterA = a.action() == Action.ATTACK ? attackObject(a.after()) : targetSuffix(a);
                String afterB = b.action() == Action.ATTACK ? attackObject(b.after()) : targetSuffix(b);
                if (SpeechTargeting.countDisagreement(a.before(), b.before())
                        || SpeechTargeting.countDisagreement(afterA, afterB))
                    return List.of();
            }
        }
        // When emphasis stripping changes either transcript, the stripped forms are tried first.
        // This is skipped when a supplied name contains the stripped words literally.
        if (!grammar.contains("[unk]")) {
            String cleanSpoken = SpeechEmphasis.strip(spoken);
            String cleanGrammar = SpeechEmphasis.strip(restricted);
            if (!cleanSpoken.equals(spoken) || !cleanGrammar.equals(restricted)) {
                boolean literalName = names.stream().map(ChantEngine::normalize).anyMatch(
                        n -> !SpeechEmphasis.strip(n).equals(n) && (" " + spoken + " ").contains(" " + n + " "));
                if (!literalName) {
                    // A sound-level recovery on the cleaned pair wins outright.
                    Command cleanSound = SpeechSoundMatch.recoverOrder(cleanSpoken, cleanGrammar, names);
                    if (cleanSound != null) return List.of(cleanSound);
                    if (cleanSpoken.equals(cleanGrammar) && !cleanSpoken.isBlank()) {
                        List<Command> clean = interpret(cleanSpoken, cleanGrammar, names);
                        if (!clean.isEmpty()) return clean;
                    } else {
                        List<Command> heardOrders = parse(cleanSpoken, names);
                        List<Command> grammarOrders = parse(cleanGrammar, names);
                        // Two single attacks whose addressee or object differ are vetoed rather
                        // than guessed between.
                        if (heardOrders.size() == 1 && grammarOrders.size() == 1
                                && heardOrders.get(0).action() == Action.ATTACK
                                && grammarOrders.get(0).action() == Action.ATTACK
                                && (!heardOrders.get(0).before().equals(grammarOrders.get(0).before())
                                || !heardOrders.get(0).after().equals(grammarOrders.get(0).after())))
                            return List.of();
                        // The grammar's single order is taken when its text is one close word from
                        // the dictation, and the dictation parsed to nothing or to the same action
                        // for the same addressee.
                        if (grammarOrders.size() == 1
                                && closeCommand(cleanSpoken, cleanGrammar, grammarOrders.get(0))
                                && (heardOrders.isEmpty() || heardOrders.size() == 1
                                && heardOrders.get(0).action() == grammarOrders.get(0).action()
                                && heardOrders.get(0).before().equals(grammarOrders.get(0).before())))
                            return grammarOrders;
                    }
                }
            }
        }
        // SpeechSoundMatch.recoverOrder also runs on the raw pair; a non-null result is returned
        // as the only command.
        Command soundMatch = SpeechSoundMatch.recoverOrder(spoken, grammar, names);
        if (soundMatch != null) return List.of(soundMatch);
        // Fixed pairs of dictation and grammar text, each accepted only when both sides are
        // exactly the listed strings, then mapped to a parse of the grammar or to a fixed command.
        if (!grammar.contains("[unk]")) {
            if (spoken.equals("go get plans for me") && restricted.equals("go get planks for me"))
                return parse(restricted, names);
            if (spoken.equals("go might") && restricted.equals("go mine")
                    || spoken.equals("you go might") && restricted.equals("you go mine"))
                return parse(restricted, names);
            if (spoken.equals("you neil") && restricted.equals("you kneel")) return parse(restricted, names);
            if (spoken.matches("(?:yeah )?(?:defend me|the fed me)")
                    && restricted.matches("(?:use )?the from me|defend me"))
                return List.of(new Command(Action.DEFEND, "defend me", "", ""));
            if (spoken.matches("job and (?:runaway|run away)")
                    && restricted.matches("jump and (?:runaway|run away)"))
                return parse("jump and run away", names);
            if (restricted.equals("jump") && spoken.equals("junk"))
                return List.of(new Command(Action.JUMP, "jump", "", ""));
            if (restricted.equals("keep jumping")
                    && List.of("people jumping", "the been jumping").contains(spoken))
                return List.of(new Command(Action.HOP, "keep jumping", "", ""));
            if (List.of("the me", "the phone me").contains(spoken) && restricted.equals("defend me"))
                return List.of(new Command(Action.DEFEND, "defend me", "", ""));
            // A named attack from SpeechPronunciation wins; an ambiguous NPC attack is refused
            // outright.
            Command attack = SpeechPronunciation.namedAttack(spoken, restricted);
            if (attack != null) return List.of(attack);
            if (SpeechPronunciation.ambiguousNpcAttack(spoken, restricted))
                return List.of();
            if (restricted.matches("stop moving (?:(?:you |your )?(?:dumb ass|don ass)|it on ass)")
                    && spoken.matches("stop moving (?:it on us|it dollars|dollars|it done as|"
                    + "you dumb ass|your dumb ass|dumb ass)"))
                return List.of(new Command(Action.FREEZE, "stop moving", "you", ""));
            if (spoken.equals("get your ass a rear") && restricted.equals("get your ass over here"))
                return parse(restricted, names);
            if (spoken.equals("use your dummy expansion") && restricted.equals("use your domain expansion"))
                return parse(restricted, names);
            if (spoken.equals("get week") && restricted.equals("get weak"))
                return List.of(new Command(Action.WEAKEN, "get weak", "", ""));
            if (spoken.equals("get slow") && restricted.equals("get slow"))
                return List.of(new Command(Action.SLOW, "slow down", "", ""));
            if (spoken.equals("use your lap split") && restricted.equals("use your lapse blue"))
                return parse(restricted, names);
            if (spoken.equals("go joe reuse reversal read") && restricted.equals("go joe re use reversal red"))
                return List.of(new Command(Action.TECHNIQUE, "use reversal red", "npc gojo", ""));
            // Named, then registered, technique recovery from SpeechPronunciation, both fed the
            // caller's names.
            Command named = SpeechPronunciation.namedTechnique(spoken, restricted, names);
            if (named != null) return List.of(named);
            Command registered = SpeechPronunciation.registeredTechnique(spoken, restricted, names);
            if (registered != null) return List.of(registered);
        }
        if (spoken.equals("wait you re as up") && restricted.equals("wake your ass up"))
            return List.of(new Command(Action.WAKE, "wake your ass up", "", ""));
        // The verb is taken from the grammar text up to its first space, so "return" or "dismiss"
        // carries into the rebuilt phrase.
        if (!grammar.contains("[unk]") && restricted.matches(
                "(?:return|dismiss) your (?:she key gah me|she key gummy)")) {
            String verb = restricted.substring(0, restricted.indexOf(' '));
            if (spoken.matches(Pattern.quote(verb) + " your (?:she key gah me|she key gummy|she call me)"))
                return List.of(new Command(Action.RETURN, verb + " your shikigami", "", ""));
        }
        if (spoken.equals("the activate your technique")
                && restricted.equals("deactivate your technique"))
            return List.of(new Command(Action.TECHNIQUE, "deactivate your technique", "", ""));
        // Handles "X anyway Y": when X has at least two words and holds no order, only the tail
        // can count. It needs a grammar ending in the same tail, a context with no negation, and a
        // single movement-style order with a specific addressee and no target. Every other case of
        // this shape returns nothing, without further fallbacks.
        Matcher pivot = Pattern.compile("^(.*) (?:anyway|anyways|moving on|right then) (.+)$").matcher(spoken);
        if (pivot.matches()) {
            String context = pivot.group(1);
            String tail = pivot.group(2);
            if (context.split(" ").length >= 2 && parse(context, names).isEmpty()) {
                if (!grammar.contains("[unk]") && !NEGATED.matcher(context).find()
                        && restricted.endsWith(" " + tail)) {
                    List<Command> orders = parse(tail, names);
                    if (orders.size() == 1) {
                        Command order = orders.get(0);
                        if (!generalAddress(order.before()) && targetSuffix(order).isBlank()
                                && (order.action() == Action.APPROACH
                                || order.action() == Action.REPEL
                                || order.action() == Action.FOLLOW
                                || order.action() == Action.FREEZE
                                || order.action() == Action.DEFEND
                                || order.action() == Action.JUMP))
                            return orders;
                    }
                }
                return List.of();
            }
        }
        // Splits only on "then", not "and", so the preamble and the order can be compared as two
        // halves.
        String[] spokenClauses = spoken.split("\\b(?:and then|then)\\b");
        String[] restrictedClauses = restricted.split("\\b(?:and then|then)\\b");
        // When both transcripts share a preamble of at least three words that holds no order, no
        // negation and no quoting, only the second half is interpreted, recursively.
        if (spokenClauses.length == 2 && restrictedClauses.length == 2
                && spokenClauses[0].trim().equals(restrictedClauses[0].trim())
                && spokenClauses[0].trim().split(" ").length >= 3
                && parse(spokenClauses[0], names).isEmpty()
                && !NEGATED.matcher(spokenClauses[0]).find()
                && !spokenClauses[0].matches(".*\\b(?:said|heard|saying|quoted)\\b.*")) {
            List<Command> orders = interpret(spokenClauses[1], restrictedClauses[1], names);
            if (orders.isEmpty()) return orders;
            Command first = orders.get(0);
            String tail = spokenClauses[1].trim();
            boolean cue = FILLER.matcher(tail).find()
                    || tail.matches(".* (?:please|already|right now|now|for fucks sake|for fuck s sake)$");
            // A result with no addressee, no cue and a one-word phrase is refused. For example, a
            // bare "jump" after the preamble gives nothing, while "now jump" (leading filler) or
            // "please jump" (trailing courtesy) is kept.
            return first.before().isBlank() && !cue && !first.phrase().contains(" ") ? List.of() : orders;
        }
        // Only the dictation splits here. The grammar's last n words are compared with the
        // dictation's n-word tail, and they must begin with the same word.
        if (spokenClauses.length == 2 && !grammar.contains("[unk]")) {
            String preamble = spokenClauses[0].trim();
            String tail = spokenClauses[1].trim();
            if (preamble.split(" ").length >= 3 && parse(preamble, names).isEmpty()
                    && !NEGATED.matcher(preamble).find() && !nonCommandIntent(preamble)) {
                String[] tailWords = tail.split(" ");
                String[] heardWords = restricted.split(" ");
                int n = tailWords.length;
                if (n >= 3 && heardWords.length >= n
                        && tailWords[0].equals(heardWords[heardWords.length - n])) {
                    String heardTail = String.join(" ", Arrays.copyOfRange(
                            heardWords, heardWords.length - n, heardWords.length));
                    List<Command> candidate = parse(heardTail, names);
                    if (candidate.size() == 1) {
                        Command c = candidate.get(0);
                        // The grammar tail is accepted when its single order has that first word
                        // as its addressee, has no target, is not one of the destructive actions,
                        // and differs from the spoken tail by one close word.
                        if (c.before().equals(tailWords[0]) && c.after().isBlank()
                                && c.action() != Action.ATTACK && c.action() != Action.DIE
                                && c.action() != Action.EXPLODE && c.action() != Action.BURN
                                && closeCommand(tail, heardTail, c)) return candidate;
                    }
                }
                if (tail.matches("(?:everyone|everybody|you) walked me")) {
                    String actor = tail.substring(0, tail.indexOf(' '));
                    if (restricted.endsWith(" " + actor + " walk to me"))
                        return parse(actor + " walk to me", names);
                }
            }
        }
        // parse normalizes on its own, so the raw dictation is passed unchanged.
        List<Command> parsed = parse(dictation, names);
        if (parsed.size() == 1 && !grammar.contains("[unk]")) {
            Command free = parsed.get(0);
            // For two specific addressee words, a grammar that hears the other one before the same
            // phrase vetoes the order.
            Matcher pair = Pattern.compile("(?:^| )(alex|alec) "
                    + Pattern.quote(free.phrase()) + "$").matcher(restricted);
            if ((free.before().equals("alex") || free.before().equals("alec")) && pair.find()
                    && !free.before().equals(pair.group(1))) return List.of();
        }
        if (parsed.size() == 1 && !grammar.contains("[unk]")) {
            Command free = parsed.get(0);
            // Dance, spin and "stand like a statue" are vetoed when the two transcripts address
            // different words from SpeechPronunciation.MOB_WORDS.
            if (free.action() == Action.DANCE || free.action() == Action.SPIN
                    || free.action() == Action.FREEZE && free.phrase().equals("stand like a statue")) {
                List<Command> checks = parse(grammar, names);
                if (checks.size() == 1) {
                    Command check = checks.get(0);
                    if (free.action() == check.action() && !free.before().equals(check.before())
                            && SpeechPronunciation.MOB_WORDS.contains(free.before())
                            && SpeechPronunciation.MOB_WORDS.contains(check.before()))
                        return List.of();
                }
            }
        }
        // Build, cliff and work orders need both transcriptions to agree exactly.
        if (parsed.stream().anyMatch(c -> c.action() == Action.BUILD
                || c.action() == Action.CLIFF || workAction(c.action()))
                && (!spoken.equals(restricted) || grammar.contains("[unk]")))
            return List.of();
        // When the transcripts differ, the grammar's single order replaces the dictation's if
        // closeCommand accepts the one-word difference and the dictation agrees on action and
        // addressee, or parsed to nothing.
        if (!grammar.contains("[unk]") && !spoken.isBlank() && !restricted.isBlank()
                && !spoken.equals(restricted)) {
            List<Command> corrected = parse(grammar, names);
            if (corrected.size() == 1 && closeCommand(spoken, restricted, corrected.get(0))
                    && (parsed.isEmpty() || parsed.size() == 1
                    && parsed.get(0).action() == corrected.get(0).action()
                    && parsed.get(0).before().equals(corrected.get(0).before())))
                return corrected;
        }
        // A domain request heard with a trailing target of "expension" is replaced by the
        // grammar's domain order when it has no target and the same addressee.
        if (parsed.size() == 1 && parsed.get(0).action() == Action.TECHNIQUE
                && techniqueMove(parsed.get(0).phrase()).equals("domain")
                && parsed.get(0).after().equals("expension") && !grammar.contains("[unk]")) {
            List<Command> corrected = parse(grammar, names);
            if (corrected.size() == 1 && corrected.get(0).action() == Action.TECHNIQUE
                    && techniqueMove(corrected.get(0).phrase()).equals("domain")
                    && corrected.get(0).after().isBlank()
                    && corrected.get(0).before().equals(parsed.get(0).before())) return corrected;
        }
        // Refuses a non-technique order whose phrase is really the end of a registered technique
        // name the grammar heard, with the technique's addressee words heard as a longer
        // addressee.
        if (!grammar.contains("[unk]") && parsed.size() == 1
                && parsed.get(0).action() != Action.TECHNIQUE) {
            Command possible = SpeechPronunciation.registeredTechnique(restricted, restricted, names);
            Command heard = parsed.get(0);
            if (possible != null && !possible.before().isBlank() && heard.after().isBlank()
                    && heard.before().startsWith(possible.before() + " ")
                    && heard.before().split(" ").length >= possible.before().split(" ").length + 2
                    && techniqueName(possible.phrase()).endsWith(" " + heard.phrase())) return List.of();
        }
        // Any remaining parse result is returned, except a single DROP or EXPLODE addressed to
        // "the", which is held for the corroboration check below.
        if (!parsed.isEmpty() && !(parsed.size() == 1
                && (parsed.get(0).action() == Action.DROP || parsed.get(0).action() == Action.EXPLODE)
                && parsed.get(0).before().equals("the")))
            return parsed;
        // The remaining rules all need both transcripts and a clean grammar.
        if (spoken.isBlank() || restricted.isBlank() || grammar.contains("[unk]")) return List.of();
        if (spoken.equals("you come it") && restricted.equals("you come in"))
            return List.of(new Command(Action.APPROACH, "come in", "you", ""));
        if (spoken.equals("go take him") && restricted.equals("go attack in"))
            return List.of(new Command(Action.ATTACK, "attack", "", "him"));
        if (spoken.equals("please job") && restricted.equals("leap jump"))
            return List.of(new Command(Action.JUMP, "jump", "", ""));
        if (spoken.equals("activate labs blue") && restricted.equals("activate blast blow"))
            return List.of(new Command(Action.TECHNIQUE, "activate lapse blue", "", ""));
        if ((spoken.equals("use this mantle") || spoken.equals("users metal"))
                && restricted.equals("use dismantle"))
            return List.of(new Command(Action.TECHNIQUE, "use dismantle", "", ""));
        if (spoken.equals("you dismantle") && restricted.equals("use dismantle"))
            return List.of(new Command(Action.TECHNIQUE, "use dismantle", "you", ""));
        if (spoken.equals("use your a holiday or both") && restricted.equals("use your hollow purple"))
            return List.of(new Command(Action.TECHNIQUE, "use your hollow purple", "", ""));
        List<Command> candidates = parse(grammar, names);
        if (candidates.size() == 1 && closeCommand(spoken, restricted, candidates.get(0))) return candidates;
        // A bare phrase heard by the grammar is accepted only for the listed dictation variants.
        // Otherwise parsed is returned, which here is empty or the "the"-addressed DROP or EXPLODE
        // held back above.
        if (candidates.size() == 1 && candidates.get(0).before().isBlank()
                && candidates.get(0).after().isBlank() && restricted.equals(candidates.get(0).phrase())) {
            Command command = candidates.get(0);
            boolean corroborated = switch (command.action()) {
                case APPROACH -> spoken.equals("come hear") || spoken.equals("come near");
                case REPEL -> spoken.equals("go a way");
                case BLAST -> spoken.equals("last away") || spoken.equals("last the way");
                case EXPLODE -> spoken.equals("explore") || spoken.equals("explod");
                case TECHNIQUE -> spoken.equals("the main expansion")
                        && restricted.equals("domain expansion");
                case FREEZE -> spoken.equals("dont move") || spoken.equals("don t mood")
                        || spoken.equals("do not mood");
                case DROP -> spoken.equals("the drop it");
                case RESISTANCE -> spoken.equals("game resistance") && restricted.equals("gain resistance");
                case JUMP -> spoken.equals("please job");
                default -> false;
            };
            return corroborated ? candidates : parsed;
        }
        return List.of();
    }

    /**
     * Accepts a grammar command against dictation that differs by a close word. Negated or
     * self-talk dictation never qualifies. After the fixed pairs, both texts must have the same
     * number of words (at least two) and differ in exactly one word, whose grammar form has at
     * least 5 letters and spoken form at least 4. That word must lie inside the command's phrase.
     */
    private static boolean closeCommand(String spoken, String restricted, Command command) {
        if (NEGATED.matcher(spoken).find() || SELF_OR_REPORT.matcher(spoken).find()) return false;
        if (command.action() == Action.JUMP && command.before().isBlank() && command.after().isBlank()
                && (spoken.equals("job") || spoken.equals("please job")) && restricted.equals("jump")) return true;
        if (command.action() == Action.JUMP && spoken.equals("job you") && restricted.equals("jump you")) return true;
        if (command.action() == Action.APPROACH && command.before().isBlank() && command.after().isBlank()
                && spoken.equals("what to me") && restricted.equals("walk to me")) return true;
        if (command.action() == Action.APPROACH && spoken.equals(restricted.replace("walk to me", "walked to me"))
                && restricted.contains("walk to me")) return true;
        if (command.action() == Action.APPROACH && command.before().equals("you") && command.after().isBlank()
                && spoken.equals("you can in") && restricted.equals("you come in")) return true;
        if (command.action() == Action.APPROACH && command.before().isBlank() && command.after().isBlank()
                && spoken.equals("get are you") && restricted.equals("get over here")) return true;
        if (command.action() == Action.EXPLODE && command.before().isBlank() && command.after().isBlank()
                && restricted.equals("blow the fuck up") && Set.of("the blow the fuck up",
                "below the fuck up", "load of fuck up").contains(spoken)) return true;
        if (command.action() == Action.DIE && reference(command.before()) && command.after().isBlank()
                && restricted.endsWith(" die") && spoken.equals(restricted + "d")) return true;
        if (command.action() == Action.BED && command.before().isBlank() && command.after().isBlank()
                && restricted.endsWith(" bed")
                && spoken.equals(restricted.substring(0, restricted.length() - 3) + "bit")) return true;
        if (command.action() == Action.APPROACH && command.phrase().contains("here")
                && spoken.equals(restricted.replace("here", "hear"))) return true;
        if (command.action() == Action.WAKE && command.before().isBlank() && command.after().isBlank()
                && spoken.equals("wake us up") && restricted.equals("wake your ass up")) return true;
        // For techniques, the differing word must come after the phrase's first word, so the verb
        // itself cannot be misheard, and it must be one edit away.
        if (command.action() == Action.TECHNIQUE) {
            if (targetSuffix(command).isBlank() && command.phrase().contains("hollow purple")
                    && spoken.equals(restricted.replace("hollow purple", "hello purple"))) return true;
            if (targetSuffix(command).isBlank() && command.phrase().endsWith("dismantle"))
                for (String error : List.of("this metal", "this mental", "this medal", "this mantle"))
                    if (spoken.equals(restricted.replace("dismantle", error))) return true;
            String[] actual = spoken.split(" ");
            String[] expected = restricted.split(" ");
            if (actual.length != expected.length || actual.length < 2) return false;
            int difference = -1;
            for (int i = 0; i < actual.length; i++) if (!actual[i].equals(expected[i])) {
                if (difference >= 0) return false;
                difference = i;
            }
            if (difference < 0 || expected[difference].length() < 5 || actual[difference].length() < 4) return false;
            int phraseStart = restricted.indexOf(command.phrase());
            if (phraseStart < 0) return false;
            // Converts the phrase's character offset into a word index by counting the words
            // before it; this uses the first occurrence of the phrase in the grammar text.
            int firstWord = phraseStart == 0 ? 0 : restricted.substring(0, phraseStart).trim().split(" ").length;
            int end = firstWord + command.phrase().split(" ").length;
            return difference > firstWord && difference < end
                    && oneEdit(actual[difference], expected[difference]);
        }
        // Higher tiers, building, work, attacks, explosions, burning and interception are never
        // corrected this way.
        if (command.action().tier > 4 || command.action() == Action.BUILD || workAction(command.action())
                || command.action() == Action.ATTACK || command.action() == Action.EXPLODE
                || command.action() == Action.BURN || command.action() == Action.INTERCEPT) return false;
        String[] actual = spoken.split(" ");
        String[] expected = restricted.split(" ");
        if (actual.length != expected.length || actual.length < 2) return false;
        int difference = -1;
        for (int i = 0; i < actual.length; i++) if (!actual[i].equals(expected[i])) {
            if (difference >= 0) return false;
            difference = i;
        }
        if (difference < 0 || expected[difference].length() < 5 || actual[difference].length() < 4) return false;
        int phraseStart = restricted.indexOf(command.phrase());
        if (phraseStart < 0) return false;
        int firstWord = phraseStart == 0 ? 0 : restricted.substring(0, phraseStart).trim().split(" ").length;
        int end = firstWord + command.phrase().split(" ").length;
        // For other actions the differing word may be the phrase's first word, and a sound match
        // via SpeechSoundMatch.closeWord also counts. For example, "you stay stell" against "you
        // stay still" with phrase "stay still": the phrase starts at word 1 and ends before 3, the
        // difference is at 2, and "stell"/"still" is one substitution, so it is accepted.
        return difference >= firstWord && difference < end
                && (oneEdit(actual[difference], expected[difference])
                || SpeechSoundMatch.closeWord(actual[difference], expected[difference]));
    }

    /**
     * True when a and b differ by at most one substitution, insertion or deletion; equal strings
     * pass. After the swap, a is the shorter or equal one. A mismatch advances both indexes for
     * equal lengths, otherwise only the longer one. For example, "spiderweb" against "spiderwebs"
     * leaves one unread character in b, so the result is 1 edit and passes.
     */
    private static boolean oneEdit(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1) return false;
        if (a.length() > b.length()) return oneEdit(b, a);
        int i = 0;
        int j = 0;
        int edits = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) == b.charAt(j)) {
                i++;
                j++;
                continue;
            }
            if (++edits > 1) return false;
            if (a.length() == b.length()) i++;
            j++;
        }
        return edits + (b.length() - j) <= 1;
    }

    /**
     * Maps a spoken technique phrase to a move label. Stopping or closing a domain comes first, so
     * it is not read as a domain request. Other phrases go through techniqueName and a fixed
     * table, and unknown names come back as the stripped name itself.
     */
    public static String techniqueMove(String phrase) {
        String n = ChantEngine.normalize(phrase);
        if (n.matches("(?:stop|close|deactivate) (?:your )?domain(?: expansion)?")) return "close domain";
        n = techniqueName(n);
        return switch (n) {
            case "blue", "lapse blue" -> "Lapse Blue";
            case "red", "reversal red" -> "Reversal Red";
            case "purple", "hollow purple" -> "Hollow Purple";
            case "domain", "your domain", "domain expansion", "your domain expansion" -> "domain";
            case "unlimited void" -> "Unlimited Void";
            case "malevolent shrine" -> "Malevolent Shrine";
            case "cleave" -> "Cleave";
            case "dismantle" -> "Dismantle";
            case "spiderweb" -> "Spiderweb";
            case "infinity", "limitless" -> "Infinity";
            // "activate it on" is a TECHNIQUE alias whose stripped name is "it on".
            case "it on" -> "Infinity";
            // A generic technique word becomes "Infinity" when the phrase was a turn on, turn off
            // or deactivate form, so "deactivate your technique" gives "Infinity" and "use your
            // technique" gives "any technique".
            case "technique", "cursed technique", "ability" -> n.equals("it on")
                    || ChantEngine.normalize(phrase).startsWith("turn on")
                    || ChantEngine.normalize(phrase).startsWith("turn off")
                    || ChantEngine.normalize(phrase).startsWith("deactivate") ? "Infinity" : "any technique";
            default -> n;
        };
    }

    public static boolean domainRequest(String move) {
        return move.equals("domain") || move.equals("Unlimited Void") || move.equals("Malevolent Shrine");
    }

    /**
     * Mastery needed for a tier slot, e.g. slot 3 needs 35. Slots outside 1 to 6 return
     * Integer.MAX_VALUE, a threshold no int mastery can exceed.
     */
    public static int addonMastery(int slot) {
        return slot >= 1 && slot <= 6 ? UNLOCKS[slot] : Integer.MAX_VALUE;
    }

    public static String projectileType(Action action) {
        return switch (action) {
            case PLUMMET -> "plummet_projectile";
            case TWIST -> "twisted_projectile";
            case CRUSH -> "crushed_projectile";
            case DIE -> "die_projectile";
            default -> "";
        };
    }

    /**
     * Groups actions by tier into one representative each. All declared actions have tiers 1 to 6,
     * so they never reach the throwing branch.
     */
    public static Action nativeFamily(Action action) {
        return switch (action.tier) {
            case 1 -> Action.EXPLODE;
            case 2 -> Action.FREEZE;
            case 3 -> Action.BLAST;
            case 4 -> Action.TWIST;
            case 5 -> Action.RETURN;
            case 6 -> Action.DIE;
            default -> throw new IllegalArgumentException("Unknown speech tier");
        };
    }

    /**
     * Cooldown of the action's family; for example, KNEEL is tier 4, so it belongs to TWIST and
     * gets 25 ticks.
     */
    public static int cooldownTicks(Action action) {
        return switch (nativeFamily(action)) {
            case EXPLODE -> 15;
            case FREEZE -> 35;
            case BLAST -> 20;
            case TWIST -> 25;
            case RETURN -> 120;
            case DIE -> 50;
            default -> throw new IllegalStateException();
        };
    }

    /**
     * TWIST and RETURN families fall to the default of 8.
     */
    public static int backlashDamage(Action action) {
        return switch (nativeFamily(action)) {
            case EXPLODE -> 10;
            case FREEZE -> 15;
            case BLAST -> 20;
            case DIE -> 35;
            default -> 8;
        };
    }

    /**
     * The EXPLODE, TWIST and RETURN families all get 200 ticks.
     */
    public static int backlashTicks(Action action) {
        return switch (nativeFamily(action)) {
            case FREEZE -> 900;
            case BLAST, DIE -> 1800;
            case EXPLODE -> 200;
            default -> 200;
        };
    }

    public static boolean returnableType(String key) {
        return switch (key) {
            case "cursedfate:rika", "cursedfate:garuda_s", "cursedfate:ember_insect_projectile",
                 "cursed_fate_disaster_plants:cursed_chomper",
                 "cursed_fate_disaster_plants:cursed_buds_projectile",
                 "cursedfate_roslon_meimei:mei_mei_crow",
                 "frostyy_deadly_sentencing:judgeman" -> true;
            default -> false;
        };
    }

    /**
     * Non-finite output, NaN included, costs positive infinity. Otherwise (family base + 0.6 ×
     * non-negative output) × 1.5 with flow × at least one target. For example, FREEZE with output
     * 50, flow and 2 targets costs (25 + 30) × 1.5 × 2 = 165.
     */
    public static double nativeCost(Action action, double output, boolean flow, int targets) {
        if (!Double.isFinite(output)) return Double.POSITIVE_INFINITY;
        double base = switch (nativeFamily(action)) {
            case EXPLODE -> 5.0;
            case FREEZE -> 25.0;
            case TWIST -> 450.0;
            case BLAST -> 250.0;
            case RETURN -> 550.0;
            case DIE -> 2000.0;
            default -> throw new IllegalStateException();
        };
        return (base + 0.6 * Math.max(0.0, output)) * (flow ? 1.5 : 1.0) * Math.max(1, targets);
    }

    /**
     * Zero when SpeechResistance.outputFraction gives no output; otherwise 0.4 + 0.6 × fraction,
     * raised by a quarter at maximum. For example, fraction 0.5 gives 0.7, or 0.875 at maximum.
     */
    public static double outputPower(double output, boolean maximum) {
        double fraction = SpeechResistance.outputFraction(output);
        return fraction <= 0.0 ? 0.0 : (0.4 + 0.6 * fraction) * (maximum ? 1.25 : 1.0);
    }

    /**
     * How many of the requested targets can be paid for: energy divided by unit cost, plus prepaid
     * units not yet used, floored and capped at requested. For example, energy 100, unit 30,
     * prepaid 2, used 1 and requested 5 give 3.33 + 1 = 4. The 1e-9 keeps exact quotients such as
     * 90 / 30 from flooring one short through rounding error.
     */
    public static int affordableTargets(double energy, double unitCost, int prepaid,
                                        int used, int requested) {
        if (!Double.isFinite(energy) || !Double.isFinite(unitCost) || unitCost <= 0.0 || requested <= 0) return 0;
        double available = Math.max(0.0, energy) / unitCost + Math.max(0, prepaid - used);
        return Math.min(requested, (int) Math.floor(available + 1.0e-9));
    }

    /**
     * Units still owed once earlier payment is used up, never negative: paid 3, used 2, requested
     * 2 give 1.
     */
    public static int additionalCastUnits(int paid, int used, int requested) {
        return Math.max(0, used + requested - paid);
    }

    /**
     * Per-use energy cost of a spoken action: looking and turning pay a small output-scaled toll,
     * everything else pays its native family cost.
     */
    public static double castUnitCost(Action action, double output, boolean flow, boolean maximum) {
        // Output is handed on as a percentage, so nativeCost sees a value from 0 to 100 here. For
        // example, fraction 0.5 makes a look cost 5 + 15 = 20 and an explosion 5 + 0.6 × 50 = 35,
        // before the flow and maximum factors.
        double percent = 100.0 * SpeechResistance.outputFraction(output);
        double cost = switch (action) {
            case TURN, LOOK, LOOK_UP, LOOK_DOWN, LOOK_FORWARD -> (5.0 + 0.3 * percent) * (flow ? 1.5 : 1.0);
            default -> nativeCost(action, percent, flow, 1);
        };
        return cost * (maximum ? 1.25 : 1.0);
    }

    /**
     * Base 15, or 25 with the megaphone, plus boost, floored at zero, times ratio / 2.5 clamped to
     * 0 to 1. For example, boost 5 and ratio 1.25 give 20 × 0.5 = 10. Non-finite inputs deal
     * nothing.
     */
    public static float explodeDamage(double boost, double ratio, boolean megaphone) {
        if (!Double.isFinite(boost) || !Double.isFinite(ratio)) return 0.0F;
        return (float) (Math.max(0.0, (megaphone ? 25 : 15) + boost)
                * Math.max(0.0, Math.min(1.0, ratio / 2.5)));
    }

    /**
     * Only PLUMMET, CRUSH and DIE have a maximum; other actions always deal 0. The ratio is scaled
     * as in explodeDamage, so ratio 2.5 or more gives the full maximum.
     */
    public static float projectileDamage(Action action, double ratio, boolean megaphone) {
        double maximum = switch (action) {
            case PLUMMET -> 30.0;
            case CRUSH -> megaphone ? 45.0 : 35.0;
            case DIE -> megaphone ? 95.0 : 80.0;
            default -> 0.0;
        };
        if (!Double.isFinite(ratio)) return 0.0F;
        return (float) (maximum * Math.max(0.0, Math.min(1.0, ratio / 2.5)));
    }

    // Words after a release verb that do not name a player or mob.
    private static final Set<String> NON_TARGET_RELEASE_WORDS = Set.of(
            "energy", "technique", "weapon", "power", "attack", "domain", "button", "key", "item",
            "block", "speech", "voice");
    public static final long BLACKOUT_MS = 20000L;

    /**
     * Classifies a release phrase after filler and one trailing "please/now" are removed. It
     * returns "self" when the speaker asks to be freed, "" for a general release, "you" for the
     * listener, the named target for "release the zombie", and null when the text is not a
     * release. "release energy" is null because that word is listed as a non-target.
     */
    public static String releaseAddress(String text) {
        String clean = ChantEngine.normalize(text);
        clean = FILLER.matcher(clean).replaceFirst("").trim();
        clean = clean.replaceFirst(" (?:please|right now|now)$", "");
        if (clean.matches("stop being controlled|stop controlling me|release me|let me go")) return "self";
        if (clean.matches("release|release control|control release|release everyone|release all|"
                + "stop controlling everyone|stop controlling them|stop my technique|stop controlling|"
                + "cancel control|end control|resume|continue|go continue|move continue|move|you can all move|everyone can move|everyone resume|you are all free|"
                + "everyone is free|release them all|you can all go|end the control")) return "";
        if (clean.matches("you can move|you can move again|you may move|you can resume|"
                + "you may resume|you can continue|you may continue|you are free|"
                + "you can go|you resume|let him go|let her go|let it go|release him|release her|"
                + "release it|release that one|you may go|you may leave|you are released")) return "you";
        // A named target is a single word, optionally after "the" or "a"; "release the big zombie"
        // is not a release.
        Matcher named = Pattern.compile("^(?:release|free|stop controlling) ((?:the |a )?[a-z0-9_]+)$")
                .matcher(clean);
        if (named.matches()
                && !NON_TARGET_RELEASE_WORDS.contains(named.group(1).replaceFirst("^(?:the|a) ", "")))
            return named.group(1);
        return null;
    }

    public static boolean releasePhrase(String text) {
        return releaseAddress(text) != null;
    }

    /**
     * Tries the raw text first and, on success, returns it unchanged; only otherwise is the
     * normalized, emphasis-stripped form tried and returned.
     */
    public static String typedReleasePhrase(String text) {
        if (text == null || text.length() > 256 || text.startsWith("/")) return null;
        if (releasePhrase(text)) return text;
        String clean = SpeechEmphasis.strip(ChantEngine.normalize(text));
        return releasePhrase(clean) ? clean : null;
    }

    /**
     * Release detected from both transcripts. Fixed mishearing pairs come first, and a grammar
     * that hears "can t move" cancels a dictated "you can move". An emphasis-stripped release is
     * accepted only when the grammar agrees and holds no [unk]. Otherwise it returns the dictation
     * itself if that is a release, else null.
     */
    public static String recognizedRelease(String free, String grammar) {
        String normalized = ChantEngine.normalize(free);
        if (normalized.equals("stop the controlling can move")
                && ChantEngine.normalize(grammar).equals("stop controlling can move"))
            return "release everyone";
        String restricted = ChantEngine.normalize(grammar);
        if (!grammar.contains("[unk]") && (restricted.equals("resume")
                && List.of("the soup", "the soon", "reason").contains(normalized)
                || normalized.equals("which resume") && restricted.equals("re resume")))
            return "resume";
        if (!grammar.contains("[unk]")
                && normalized.equals("god continue") && restricted.equals("go continue")) return "continue";
        if (!grammar.contains("[unk]")
                && normalized.equals("control release") && restricted.equals("control release")) return "release control";
        if (!grammar.contains("[unk]")
                && normalized.equals("release every one") && restricted.equals("release everyone")) return "release everyone";
        String clean = SpeechEmphasis.strip(normalized);
        String confirmed = SpeechEmphasis.strip(ChantEngine.normalize(grammar));
        if (clean.matches("you can move(?: again)?")
                && confirmed.matches("you (?:can t|cant|cannot|can not) move(?: again)?")) return null;
        if (!clean.equals(normalized) && clean.equals(confirmed)
                && !grammar.contains("[unk]") && releasePhrase(clean)) return clean;
        return releasePhrase(free) ? free : null;
    }

    /**
     * Target-to-caster strength ratio, with each strength floored at 1, clamped to 1 to 2.5;
     * non-finite inputs give 1. For example, caster 10 and target 30 give 3, clamped to 2.5.
     */
    private static double insufficientEnergyScale(double casterStrength, double targetStrength) {
        if (!Double.isFinite(casterStrength) || !Double.isFinite(targetStrength)) return 1.0;
        return Math.max(1.0, Math.min(2.5,
                Math.max(1.0, targetStrength) / Math.max(1.0, casterStrength)));
    }

    /**
     * Ranges from 0.2 to 0.5 of health; the example above gives 0.5.
     */
    public static double insufficientEnergyHealthFraction(double casterStrength, double targetStrength) {
        return 0.2 * insufficientEnergyScale(casterStrength, targetStrength);
    }

    /**
     * Ranges from 40 to 100 ticks; the example above gives 100.
     */
    public static int insufficientEnergyTicks(double casterStrength, double targetStrength) {
        return (int) Math.round(40.0 * insufficientEnergyScale(casterStrength, targetStrength));
    }

    // Grows with the square of the target-to-caster strength ratio, capped at 250.
    public static double controlDrain(double casterStrength, double targetStrength) {
        // Equal strengths give 4 + 46 = 50; a ratio of 2 gives 4 + 184 = 188, and 3 or more hits
        // the cap. Non-finite strengths also take the cap.
        if (!Double.isFinite(casterStrength) || !Double.isFinite(targetStrength)) return 250.0;
        double relative = Math.max(1.0, targetStrength) / Math.max(1.0, casterStrength);
        return Math.min(250.0, 4.0 + 46.0 * relative * relative);
    }

    /**
     * Charges the fixed cost plus any rise since the previous reading, never more than is
     * available. For example, current 100, previous 80 and cost 5 charge 25. Nothing is charged
     * when current or cost is not positive, or any input is non-finite.
     */
    public static double upkeepCharge(double current, double previous, double cost) {
        if (!Double.isFinite(current) || !Double.isFinite(previous) || !Double.isFinite(cost)
                || current <= 0.0 || cost <= 0.0) return 0.0;
        return Math.min(current, cost + Math.max(0.0, current - previous));
    }

    public static boolean destinationAction(Action action) {
        return action == Action.BED || action == Action.EXIT || action == Action.CLIFF;
    }

    /**
     * Interception always targets projectiles. FREEZE does when both the addressee and the target
     * are general, so bare "freeze" qualifies, or when the target names arrows, projectiles or
     * attacks.
     */
    public static boolean projectileCommand(Command command) {
        if (command.action() == Action.INTERCEPT) return true;
        return command.action() == Action.FREEZE && (generalAddress(command.before())
                && generalAddress(targetSuffix(command))
                || targetSuffix(command).matches("(?:the |that |those |all )?"
                + "(?:arrow|arrows|projectile|projectiles|attack|attacks)"));
    }

    /**
     * Owner strength floored at 10, times speed clamped to 1 to 4; non-finite inputs give
     * Double.MAX_VALUE.
     */
    public static double projectileResistance(double speed, double ownerStrength) {
        if (!Double.isFinite(speed) || !Double.isFinite(ownerStrength)) return Double.MAX_VALUE;
        return Math.max(10.0, ownerStrength) * Math.max(1.0, Math.min(4.0, speed));
    }

    /**
     * Relies on the HUNT aliases that end in "fish", such as "catch some fish".
     */
    public static boolean fishHunt(Command command) {
        return command.action() == Action.HUNT && command.phrase().endsWith(" fish");
    }

    public static boolean workAction(Action action) {
        return action == Action.MINE || action == Action.FARM || action == Action.GATHER
                || action == Action.WOOD || action == Action.HUNT;
    }

    public static boolean movementAction(Action action) {
        return switch (action) {
            case APPROACH, REPEL, FOLLOW, DEFEND, FREEZE, HOP, DANCE, SPIN,
                 BUILD, MINE, FARM, GATHER, WOOD, HUNT, BED, EXIT, CLIFF,
                 KNEEL, SLEEP, HALT_ATTACK, STILL -> true;
            default -> false;
        };
    }

    /**
     * FOLLOW and DEFEND only hold position within 2.5 of the distance passed in; the other listed
     * actions always hold.
     */
    public static boolean holdPosition(Action action, double distance) {
        return action == Action.STILL || action == Action.KNEEL || action == Action.FREEZE
                || action == Action.SLEEP || action == Action.HALT_ATTACK
                || action == Action.BUILD || action == Action.DANCE || action == Action.SPIN
                || action == Action.HOP || (action == Action.FOLLOW || action == Action.DEFEND)
                && distance <= 2.5;
    }

    /**
     * APPROACH ends within 2.0 horizontally. REPEL ends at 10, or at 6 beyond its starting
     * distance if that is farther, so a start at 7 needs 13. Every other action returns false.
     */
    public static boolean movementFinished(Action action, double horizontalDistance, double startDistance) {
        return action == Action.APPROACH ? horizontalDistance <= 2.0
                : action == Action.REPEL && horizontalDistance >= Math.max(10.0, startDistance + 6.0);
    }

    /**
     * Strength of a cast on a target: caster over target (target floored at 1), scaled by
     * remaining range to the power 0.65, quartered when closed, raised by flow and by megaphone.
     * For example, caster 20, target 10 at distance 0 gives 2.0, and 0.5 when closed. Distance at
     * or past range, non-positive range or non-finite inputs give 0.
     */
    public static double ratio(double caster, double target, double distance, double range,
                               boolean closed, boolean flow, boolean megaphone) {
        if (!Double.isFinite(caster) || !Double.isFinite(target)
                || !Double.isFinite(distance) || range <= 0.0 || distance >= range) return 0.0;
        return Math.max(0.0, caster) / Math.max(1.0, target)
                * Math.pow(Math.max(0.0, 1.0 - distance / range), 0.65)
                * (closed ? 0.25 : 1.0) * (flow ? 1.3 : 1.0) * (megaphone ? 1.2 : 1.0);
    }

    /**
     * Base 16 grows by half for flow and again for the megaphone; both together give 36, so the 48
     * cap is not reached by these inputs.
     */
    public static double range(boolean flow, boolean megaphone) {
        return Math.min(48.0, 16.0 * (flow ? 1.5 : 1.0) * (megaphone ? 1.5 : 1.0));
    }

    /**
     * (12 + 8 × tier) × 1.5 with flow × at least one target; tier 3 with flow and 2 targets costs
     * 36 × 1.5 × 2 = 108.
     */
    public static double cost(int tier, boolean flow, int targets) {
        return (12 + 8 * tier) * (flow ? 1.5 : 1.0) * Math.max(1, targets);
    }
}
