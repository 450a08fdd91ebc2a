/*
 * Finds command words in a normalized transcript and turns each into a Command with an actor, an
 * object and a span. scan builds the candidate mentions for any text. findNormalized scans both
 * the free transcript and the grammar-restricted one, and keeps a free mention only when the
 * grammar result does not contradict it. earlyMention lets one bare quick word be reserved before
 * its clause has finished arriving. The target patterns built in the constructor are shared by
 * actor and object detection.
 */
package dev.sandy.cursedchant.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Finds at most four magic-word mentions in a short utterance. */
public final class CursedSpeechMentions {
    /**
     * Marks hearsay, hypothetical, negated or question speech, either as a word anywhere or as a
     * question or pronoun opener at the very start; contractions are spelled with a space, as in
     * "can t".
     */
    private static final Pattern CONTEXT = Pattern.compile(
            "\\b(?:if|unless|when|whenever|imagine|suppose|pretend|said|say|saying|heard|told|asked|quoted|mentioned|yesterday|earlier|saw|seen|watched|"
                    + "the word|the phrase|the command|not|never|was|were|is|are|has|had|think|thought|says|about to|going to|gonna|might|because|since|while|during|before|after|tomorrow|today|with|without|"
                    + "can t|shouldn t|wouldn t|couldn t|won t|should|would|could)\\b|^(?:who|what|why|how|where|did|do you|does|i|we|he|she|they|it)\\b");
    /**
     * Perception and past-time words; a lead containing one is read as a report about a subject
     * rather than an order to an actor.
     */
    private static final Pattern HISTORICAL = Pattern.compile(
            "\\b(?:saw|seen|watched|heard|noticed|remember|yesterday|earlier|last night)\\b");
    /**
     * Matches a lead that ends with an unnamed quoter such as "someone said", which lets
     * compatibleMention accept a lone grammar target.
     */
    private static final Pattern GENERIC_QUOTE = Pattern.compile("\\b(?:someone|somebody|anyone|anybody) (?:say|said|says|saying)$");
    /**
     * Must match right after a quick word, starting with its space, for earlyMention to reserve
     * anything; it ends at a following space or at end of text.
     */
    private static final Pattern CLAUSE_CLOSE = Pattern.compile("^ (?:that (?:would|wood|will|could|might|is|was)|and then|because (?:i|we|you|it|he|she|they)|but (?:i|we|you|it|he|she|they)|so (?:i|we|you|it|he|she|they|that)|when (?:i|we|you|it|he|she|they)|while (?:i|we|you|it|he|she|they))(?: |$)");
    /**
     * Only these actions can be reserved early, and only when the matched phrase is exactly the
     * bare word; any other action gets null here, so the equals test fails.
     */
    private static final java.util.Map<CursedSpeechCommands.Action, String> QUICK_WORDS = java.util.Map.of(
            CursedSpeechCommands.Action.JUMP, "jump",
            CursedSpeechCommands.Action.BURN, "burn",
            CursedSpeechCommands.Action.FREEZE, "freeze",
            CursedSpeechCommands.Action.EXPLODE, "explode",
            CursedSpeechCommands.Action.SLEEP, "sleep",
            CursedSpeechCommands.Action.DANCE, "dance");
    /**
     * Anchored to the end of the lead: a modal or "please" just before the command keeps it
     * directed even when a historical word appears earlier.
     */
    private static final Pattern DIRECTED = Pattern.compile("\\b(?:should|would|must|could|can|might|may|please|needs? to|has to|have to)$");
    /**
     * A trailing hedge or negation is stripped from the lead before looking for the actor, so
     * "steve might" still yields the actor steve.
     */
    private static final Pattern EXTRA_ACTOR_MODIFIER = Pattern.compile(" (?:might|may|shouldn t|wouldn t|couldn t|won t|mustn t|cannot|can t|never|not)$");
    /**
     * Greedy, so it removes everything through the last instruction word, leaving what follows,
     * for example "tell" in "go tell steve" leaves "steve".
     */
    private static final Pattern LEAD = Pattern.compile("^.*\\b(?:if|unless|when|telling|tell|ask|make|let) ");
    /**
     * A command word preceded by a casting verb and up to five further words is being named rather
     * than ordered, and is skipped in scan.
     */
    private static final Pattern CAST_TAIL = Pattern.compile("\\b(?:activate|use|cast|perform|unleash|execute|launch) (?:[a-z0-9]+ ){0,5}$");
    /**
     * Greedy up to the last connective, so CAST_TAIL looks only at the final clause of the lead.
     */
    private static final Pattern CLAUSE_BOUNDARY = Pattern.compile("^.*\\b(?:and|then|but|if|when|because|to) ");
    /**
     * Phrases that occupy text without producing a command, so "jump over" hides the JUMP inside
     * it.
     */
    private static final Pattern RESERVED = Pattern.compile(
            "\\b(?:stop (?:being controlled|controlling(?: me| them| everyone)?|my technique|breathing)|jump (?:over|down))\\b");
    /**
     * Extra surface forms per action, added to each action's own pattern in scan.
     */
    private static final java.util.Map<CursedSpeechCommands.Action, Pattern> INFLECTIONS = java.util.Map.ofEntries(
            java.util.Map.entry(CursedSpeechCommands.Action.JUMP, words("jumps|jumped|jumping|hops|hopped|hopping|leaped|leaping")),
            java.util.Map.entry(CursedSpeechCommands.Action.HOP, words("jumping nonstop|jumping up and down")),
            java.util.Map.entry(CursedSpeechCommands.Action.EXPLODE, words("explodes|exploded|exploding|detonated|blew up|blowing up")),
            java.util.Map.entry(CursedSpeechCommands.Action.BURN, words("burns|burned|burnt|burning|caught fire|catching fire")),
            java.util.Map.entry(CursedSpeechCommands.Action.FREEZE, words("freezes|froze|frozen|freezing|dont move|can t move|cant move|cannot move|can not move")),
            java.util.Map.entry(CursedSpeechCommands.Action.SLEEP, words("sleeping|slept|fell asleep|falling asleep|passed out|passing out")),
            java.util.Map.entry(CursedSpeechCommands.Action.FOLLOW, words("follows me|followed me|following me|following me around")),
            java.util.Map.entry(CursedSpeechCommands.Action.APPROACH, words("came here|coming here|came closer|coming closer")),
            java.util.Map.entry(CursedSpeechCommands.Action.REPEL, words("ran away|running away|walked away|walking away")),
            java.util.Map.entry(CursedSpeechCommands.Action.ATTACK, words("attacks|attacked|attacking|fought|fighting|punches|punched|punching")),
            java.util.Map.entry(CursedSpeechCommands.Action.DROP, words("drops|dropped|dropping your weapon|dropping your item")),
            java.util.Map.entry(CursedSpeechCommands.Action.DIE, words("died|dies|dying|perished|disintegrated")),
            java.util.Map.entry(CursedSpeechCommands.Action.DANCE, words("danced|dancing")),
            java.util.Map.entry(CursedSpeechCommands.Action.SPIN, words("spun around|spinning around|spinning in circles")),
            java.util.Map.entry(CursedSpeechCommands.Action.LEVITATE, words("levitated|levitating|floating in the air")));
    /**
     * Any run of determiners or proximity words before a target, so "all the nearest player" is
     * one target.
     */
    private static final Pattern TARGET_MODIFIERS = Pattern.compile(
            "(?:(?:all of the|all the|all|every|each|those|these|the|that|this|a|an|nearby|nearest|closest) )*");
    /**
     * Built-in targets merged with configured addresses, name forms and mob words in the
     * constructor.
     */
    private static final List<String> TARGET_WORDS = List.of(
            "all of you", "you all", "you guys", "you lot", "everybody", "everyone", "players", "player",
            "entities", "entity", "you", "him", "her", "it", "them", "me", "myself",
            "that guy", "that mob", "this guy", "this mob");
    private final Pattern techniques;
    /**
     * Multi-word technique names; they only block spans and set protectedTechnique, never produce
     * a command.
     */
    private final Pattern techniqueNames;
    private final Pattern targetAtStart;
    private final Pattern targetAtEnd;
    /**
     * Supplies name forms for target matching, blocked names for ambiguity checks and a name map
     * for comparisons.
     */
    private final NamePronunciations.Index names;

    public CursedSpeechMentions(List<String> techniques, List<String> addresses, NamePronunciations.Index names) {
        this.techniques = CursedSpeechCommands.techniquePattern(techniques);
        // Keeps at most 160 normalized names that contain a space, are no longer than 80
        // characters and are not a generic domain.
        this.techniqueNames = alternatives(techniques.stream().map(ChantEngine::normalize)
                .filter(name -> name.length() <= 80 && name.contains(" ") && !CursedSpeechCommands.genericDomain(name))
                .limit(160).toList());
        this.names = names;
        // All known targets, normalized, blank entries dropped and duplicates removed before they
        // become one alternation.
        List<String> known = Stream.of(addresses, List.copyOf(names.forms()), TARGET_WORDS, List.copyOf(SpeechPronunciation.MOB_WORDS))
                .flatMap(List::stream).map(ChantEngine::normalize).filter(name -> !name.isBlank()).distinct().toList();
        String choices = choices(known);

        // Anchored at the start and followed by a space or end of text, so "you" does not match
        // the start of "young".
        this.targetAtStart = Pattern.compile("^" + TARGET_MODIFIERS + "(?:" + choices + ")(?= |$)");
        // Group 1 holds the target with its modifiers, preceded by start of text or a space.
        this.targetAtEnd = Pattern.compile("(?:^| )(" + TARGET_MODIFIERS + "(?:" + choices + "))$");
    }

    private static Pattern words(String choices) {
        // Word boundaries on both sides keep inflections from matching inside longer words.
        return Pattern.compile("\\b(?:" + choices + ")\\b");
    }

    private static Pattern alternatives(List<String> entries) {
        // An empty or all-blank list gives a pattern that never matches, instead of an empty
        // alternation that would match everywhere.
        return entries.stream().allMatch(String::isBlank) ? Pattern.compile("(?!)") : words(choices(entries));
    }

    private static String choices(List<String> entries) {
        // Longest first, then alphabetical, so alternation prefers "all of you" over "you"; each
        // entry is quoted as a literal.
        return entries.stream().filter(name -> !name.isBlank()).distinct()
                .sorted(Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder()))
                .map(Pattern::quote).collect(java.util.stream.Collectors.joining("|"));
    }

    private record Match(CursedSpeechCommands.Action action, int start, int end) {
    }

    /**
     * The end includes any object consumed; historicalSubject is the subject of a reported
     * sighting, and genericQuote records an unnamed quoter.
     */
    private record Mention(CursedSpeechCommands.Command command, int start, int end,
            String historicalSubject, boolean genericQuote) {
    }

    /**
     * Deduplication key in findNormalized: the same action with the same scoped actor, object and
     * technique counts once.
     */
    private record Effect(CursedSpeechCommands.Action action, String actor, String object, String technique) {
    }

    /**
     * consumed is the index up to which the text was handled, pulled back to the start of a
     * mention that runs past the window.
     */
    public record Result(List<CursedSpeechCommands.Command> commands, boolean conflict, boolean contextual,
            boolean protectedTechnique, int consumed) {
    }

    public Result find(String heard, String grammar) {
        String free = ChantEngine.normalize(heard);
        // Scans the whole normalized text.
        return findNormalized(free, grammar, 0, free.length());
    }

    public record EarlyMention(CursedSpeechCommands.Command command, String prefix) {
    }

    /** A single quick word may reserve only its exact phrase before the rest of the clause arrives. */
    public EarlyMention earlyMention(String free, String grammar, int from, java.util.function.Predicate<CursedSpeechCommands.Command> committed) {
        // Reservation is tried only on bounded, contextual text that names no protected technique
        // and is not a release phrase.
        if (free.length() > 2048 || grammar.length() > 2048
                || !CONTEXT.matcher(free).find() || techniqueNames.matcher(free).find() || CursedSpeechCommands.releasePhrase(free)) return null;
        String restricted = ChantEngine.normalize(grammar);
        // Mentions from the grammar transcript act as the evidence that must repeat the free
        // mention.
        List<Mention> evidence = scan(restricted);
        for (Mention mention : scan(free)) {
            // Mentions before from, or already committed, are passed over; the first remaining one
            // decides the outcome.
            if (mention.start() < from || committed.test(mention.command())) continue;
            CursedSpeechCommands.Command command = mention.command();
            // Only an exact quick word with no object, an actor of "you" or none, no blocked name
            // and no reported subject qualifies; anything else ends the attempt.
            if (!command.phrase().equals(QUICK_WORDS.get(command.action())) || !(command.before().equals("you") || command.before().isBlank())
                    || !command.after().isBlank() || ambiguous(command.before()) || !mention.historicalSubject().isBlank()) return null;
            Matcher close = CLAUSE_CLOSE.matcher(free.substring(mention.end()));
            if (!close.find()) return null;
            // The grammar transcript must contain an equal command that is also followed by a
            // clause close.
            boolean agrees = evidence.stream().anyMatch(check -> check.command().equals(command)
                    && CLAUSE_CLOSE.matcher(restricted.substring(check.end())).find());
            if (!agrees) return null;
            // The prefix runs through the close words without the trailing space; for "if you jump
            // that would be bad" it is "if you jump that would".
            return new EarlyMention(command, free.substring(0, mention.end() + close.end()).stripTrailing());
        }
        return null;
    }

    public Result findNormalized(String free, String grammar, int from, int until) {
        // Over-long text yields nothing and marks all of it consumed.
        if (free.length() > 2048) return new Result(List.of(), false, false, false, free.length());
        boolean protectedTechnique = techniqueNames.matcher(free).find();
        List<Mention> mentions = scan(free);
        // With no mentions the whole window up to until is reported consumed.
        if (mentions.isEmpty()) return new Result(List.of(), false, false, protectedTechnique, until);
        List<Mention> restricted = scan(ChantEngine.normalize(grammar));
        LinkedHashMap<Effect, CursedSpeechCommands.Command> commands = new LinkedHashMap<>();
        boolean conflict = false;
        for (Mention mention : mentions) {
            if (mention.start() < from) continue;
            // The first mention crossing until stops the loop, and consumed shrinks to that
            // mention's start so it can be read whole later.
            if (mention.end() > until) {
                until = Math.min(until, mention.start());
                break;
            }
            CursedSpeechCommands.Command command = mention.command();
            // Grammar mentions with the same action; if there are none, the free mention is
            // accepted as is.
            List<CursedSpeechCommands.Command> checks = restricted.stream().map(Mention::command)
                    .filter(check -> check.action() == command.action()).toList();
            // A blocked name on either side, or grammar mentions of this action that all disagree,
            // flag a conflict and drop the mention.
            if (ambiguous(command.before()) || ambiguous(command.after())
                    || (!checks.isEmpty() && checks.stream().noneMatch(check -> compatibleMention(mention, check)))) {
                conflict = true;
                continue;
            }
            // Build, cliff and work actions need a grammar mention with the same phrase,
            // compatible targets and identical actor and object; otherwise they are dropped
            // without a conflict.
            if ((command.action() == CursedSpeechCommands.Action.BUILD || command.action() == CursedSpeechCommands.Action.CLIFF
                            || CursedSpeechCommands.workAction(command.action()))
                    && checks.stream().noneMatch(check -> check.phrase().equals(command.phrase()) && compatibleTargets(command, check)
                            && command.before().equals(check.before()) && command.after().equals(check.after()))) continue;
            String technique = command.action() == CursedSpeechCommands.Action.TECHNIQUE
                    ? CursedSpeechCommands.techniqueName(command.phrase()) : "";
            // putIfAbsent keeps the first command for each effect.
            commands.putIfAbsent(new Effect(command.action(), scope(command.before()), scope(command.after()), technique), command);
            // At most four distinct effects are returned.
            if (commands.size() == 4) break;
        }
        // contextual is tested on the whole free text, not just the window.
        return new Result(List.copyOf(commands.values()), conflict, CONTEXT.matcher(free).find(), protectedTechnique, until);
    }

    private List<Mention> scan(String text) {
        // Blank, over-long or release-phrase text yields no mentions.
        if (text.isBlank() || text.length() > 2048 || CursedSpeechCommands.releasePhrase(text)) return List.of();
        ArrayList<Match> matches = new ArrayList<>();
        add(matches, techniques, CursedSpeechCommands.Action.TECHNIQUE, text);
        // A null action marks a blocking span: it occupies text but creates no command.
        add(matches, techniqueNames, null, text);
        add(matches, RESERVED, null, text);
        for (CursedSpeechCommands.Action action : CursedSpeechCommands.Action.values()) {
            add(matches, action.pattern, action, text);
            Pattern inflections = INFLECTIONS.get(action);
            if (inflections != null) add(matches, inflections, action, text);
        }
        // Earlier start first and, at equal starts, the longer match first; the greedy pass below
        // then keeps non-overlapping spans, so "jumping up and down" wins over "jumping".
        matches.sort(Comparator.comparingInt(Match::start).thenComparing(Comparator.comparingInt(Match::end).reversed()));
        ArrayList<Match> spans = new ArrayList<>();
        int cursor = 0;
        for (Match match : matches) {
            if (match.start() >= cursor) {
                spans.add(match);
                cursor = match.end();
            }
        }
        ArrayList<Mention> result = new ArrayList<>();
        String prior = "";
        int previous = 0;
        for (int i = 0; i < spans.size(); i++) {
            Match match = spans.get(i);
            // The lead is the text since the previous span or consumed object, and it holds the
            // actor.
            String lead = text.substring(previous, match.start()).trim();
            previous = match.end();
            if (match.action() == null) {
                // A blocking span also ends the chain of inherited actors.
                prior = "";
                continue;
            }
            if (match.action() != CursedSpeechCommands.Action.TECHNIQUE && match.action() != CursedSpeechCommands.Action.DISABLE
                    && CAST_TAIL.matcher(CLAUSE_BOUNDARY.matcher(lead).replaceFirst("") + " ").find()) continue;
            // The tail runs to the next span or to the end of the text and holds the object.
            String tail = text.substring(match.end(), i + 1 < spans.size() ? spans.get(i + 1).start() : text.length());
            String phrase = text.substring(match.start(), match.end());
            boolean historical = HISTORICAL.matcher(lead).find() && !DIRECTED.matcher(lead).find();
            // A reported lead supplies a subject and leaves the actor empty.
            String subject = historical ? actorAddress(lead) : "";
            String actor = historical ? "" : actorAddress(lead);
            // A lead of only a connective inherits the last actor or object, so in "steve jump and
            // then dance" the dance is given to steve when steve was read as the jump's actor.
            if (actor.isBlank() && lead.matches("(?:and then|and|then|but|or)")) actor = prior;
            String object = object(tail);
            if (match.action() != CursedSpeechCommands.Action.ATTACK) {
                // If the object is actually the actor of the next command, as in "jump steve
                // dance", it is cleared.
                boolean nextActor = !object.isBlank() && i + 1 < spans.size()
                        && spans.get(i + 1).action() != null && !actor(tail.trim()).isBlank();
                if (nextActor || (!actor.isBlank() && !CursedSpeechCommands.reference(actor))) object = "";
            }
            if (match.action() == CursedSpeechCommands.Action.ATTACK) {
                // "beat" counts only as "beat him up" and similar, and "kick" only with a pronoun
                // object; otherwise the word is skipped.
                if ((phrase.equals("beat") && !tail.trim().matches("(?:him|her|it|them) up(?: .*)?"))
                        || (phrase.equals("kick") && !List.of("him", "her", "it", "them", "me").contains(object))) continue;
                if (object.isBlank()) {
                    // Without a known target, whatever attackObject returns for the tail becomes
                    // the object unless it starts with a connective or time word.
                    String remaining = CursedSpeechCommands.attackObject(tail.trim())
                            .replaceFirst("^(?:and then|and|then|but|because|when|if|yesterday|earlier|now|please)(?: .*|$)", "");
                    if (!remaining.isBlank()) object = remaining;
                }
            }
            // The span grows by one space and the object, so the object text never becomes the
            // next command's lead.
            int through = object.isEmpty() ? match.end() : match.end() + 1 + object.length();
            // The default is applied after the span is computed, so it consumes no text.
            if (match.action() == CursedSpeechCommands.Action.ATTACK && object.isBlank()) object = "him";
            // An actor, or failing that a non-attack object, becomes the carry-over for a
            // following connective.
            if (!actor.isBlank()) prior = actor;
            else if (!object.isBlank() && match.action() != CursedSpeechCommands.Action.ATTACK) prior = object;
            result.add(new Mention(new CursedSpeechCommands.Command(match.action(), phrase, actor, object, false, true),
                    match.start(), through, subject, GENERIC_QUOTE.matcher(lead).find()));
            previous = Math.max(previous, through);
        }
        return result;
    }

    private static void add(List<Match> matches, Pattern pattern, CursedSpeechCommands.Action action, String text) {
        Matcher matcher = pattern.matcher(text);
        // Restarting one character after each match start also collects overlapping matches for
        // the sort in scan.
        for (int from = 0; matcher.find(from); from = matcher.start() + 1) {
            matches.add(new Match(action, matcher.start(), matcher.end()));
        }
    }

    private String actor(String lead) {
        // Historical leads have no actor unless a modal ends the lead.
        if (HISTORICAL.matcher(lead).find() && !DIRECTED.matcher(lead).find()) return "";
        return actorAddress(lead);
    }

    private String actorAddress(String lead) {
        String candidate = CursedSpeechCommands.address(EXTRA_ACTOR_MODIFIER.matcher(lead).replaceFirst(""));
        Matcher known = targetAtEnd.matcher(candidate);
        // A known target at the end wins, except me and myself.
        if (known.find() && !List.of("me", "myself").contains(known.group(1))) {
            ArrayDeque<String> actors = new ArrayDeque<>();
            actors.add(known.group(1));
            // Walks back through "X and Y" chains, collecting up to four actors and stopping at a
            // reference or general address.
            for (String rest = candidate.substring(0, known.start()).stripTrailing();
                    rest.endsWith(" and") && actors.size() < 4;
                    rest = rest.substring(0, known.start()).stripTrailing()) {
                known = targetAtEnd.matcher(rest.substring(0, rest.length() - 4));
                if (!known.find() || CursedSpeechCommands.reference(known.group(1)) || CursedSpeechCommands.generalAddress(known.group(1))) break;
                actors.addFirst(known.group(1));
            }
            return String.join(" and ", actors);
        }
        String explicit = LEAD.matcher(candidate).replaceFirst("");
        // A single plain word is accepted only when something was removed, a lead word or a
        // modifier, so a bare unknown word is not taken as an actor.
        if (!explicit.equals(candidate) || !candidate.equals(lead)) {
            // Three to thirty-two lowercase letters or digits, starting with a letter, excluding
            // pronouns, quoters and crowd words.
            if (explicit.matches("[a-z][a-z0-9]{2,31}")
                    && !List.of("someone", "somebody", "people", "nobody", "they", "she", "him", "her", "said", "say").contains(explicit)) {
                return explicit;
            }
        }
        return "";
    }

    private String object(String tail) {
        Matcher known = targetAtStart.matcher(tail.stripLeading());
        // The whole match, modifiers included, becomes the object, for example "the nearest
        // player".
        return known.find() ? known.group() : "";
    }

    private boolean ambiguous(String address) {
        // Each part of an "X and Y" address is checked separately.
        for (String part : address.split(" and ")) if (names.blocked().contains(part)) return true;
        return false;
    }

    private static String scope(String address) {
        // References collapse to "you" and general addresses to "everyone", so equivalent targets
        // share one effect.
        if (CursedSpeechCommands.reference(address)) return "you";
        return address.isBlank() || !CursedSpeechCommands.generalAddress(address) ? address : "everyone";
    }

    private boolean compatibleMention(Mention mention, CursedSpeechCommands.Command check) {
        CursedSpeechCommands.Command free = mention.command();
        if (compatibleTargets(free, check)) return true;
        // Past this point only a non-attack mention the code treats as unaddressed can be rescued.
        if (!free.unaddressedMention() || free.action() == CursedSpeechCommands.Action.ATTACK) return false;
        String checked = target(check);
        String subject = mention.historicalSubject();
        if (!subject.isBlank() && !ambiguous(subject) && compatible(subject, checked)) return true;
        // After "someone said", a grammar target that is one plain word, not blocked and not a
        // known target word is accepted.
        return mention.genericQuote() && checked.matches("[a-z]{3,32}") && !ambiguous(checked)
                && !targetAtStart.matcher(checked).matches();
    }

    private boolean compatibleTargets(CursedSpeechCommands.Command free, CursedSpeechCommands.Command check) {
        // Attacks compare actor and object separately; other actions compare one resolved target.
        if (free.action() == CursedSpeechCommands.Action.ATTACK) {
            return compatible(free.before(), check.before()) && compatible(free.after(), check.after());
        }
        return compatible(target(free), target(check));
    }

    private static String target(CursedSpeechCommands.Command command) {
        String before = command.before();
        String after = CursedSpeechCommands.targetSuffix(command);
        // When the actor is general or a reference and a suffix exists, the suffix is the real
        // target.
        return !after.isBlank() && (CursedSpeechCommands.generalAddress(before) || CursedSpeechCommands.reference(before))
                ? after : before;
    }

    private boolean compatible(String free, String check) {
        // An empty grammar target accepts anything, while an empty free target matches only a
        // reference.
        if (check.isBlank()) return true;
        if (free.isBlank()) return CursedSpeechCommands.reference(check);
        if (SpeechTargeting.countDisagreement(free, check)) return false;
        // Mapped names, or scoped addresses otherwise, are compared after cleaning with spaces
        // removed, so "ste ve" and "steve" agree if cleaning leaves those letters.
        String freeScope = names.names().getOrDefault(free, scope(free));
        String checkScope = names.names().getOrDefault(check, scope(check));
        return SpeechTargeting.clean(freeScope).replace(" ", "")
                .equals(SpeechTargeting.clean(checkScope).replace(" ", ""));
    }
}
