/*
 * Checks two recognizer transcriptions of one utterance, a free "spoken" result and a "restricted"
 * one, and returns a corrected command only when they differ in a known, bounded way.
 * registeredTechnique handles misheard registered technique names, namedAttack handles misheard
 * NPC attack orders, and namedTechnique handles a misheard NPC address before a technique. Each
 * returns null whenever the two results disagree in any other way. grammarPhrases builds the
 * matching phrase list from the same NPC aliases, verbs and registered names. All members are
 * static and hold no mutable state.
 */
package dev.sandy.cursedchant.core;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small, auditable recognizer-observed forms for exact spoken command grammar. */
public final class SpeechPronunciation {
    private SpeechPronunciation() {}

    /**
     * Maps each NPC key to its alias spellings; npc() resolves a key or any alias back to the key,
     * and grammarPhrases emits every alias.
     */
    private static final Map<String, List<String>> NPC = Map.of("gojo", List.of("go joe", "go jo"), "sukuna", List.of("sue coo nah", "soo koo nah", "su ku na", "sue kuna", "sook una"));
    /**
     * A compound word in a registered name is split only when both halves appear in this set.
     */
    private static final Set<String> COMPONENTS = Set.of(("moon sun star blood fire ice frost snow lightning thunder storm wind water earth stone rock dark light shadow void spirit soul curse cursed divine holy death life black white red blue purple gold silver iron steel dragon wolf snake spider web fall rise burst strike slash cut blade spear sword hammer arrow shot beam blast wave wall shield fang claw punch kick crush meteor step flash flame ball field break breaker binding bind prison gate seal chain wing dust sand bone heart dream nightmare mind space time gravity force power air ground sky hollow full")
            .split(" "));
    /**
     * Lists the same seven verbs as the VERB pattern below, so generated phrases use only verbs
     * that registeredTechnique can find.
     */
    private static final List<String> CAST_VERBS = List.of("use", "activate", "cast", "perform", "unleash", "execute", "launch");
    /**
     * Drops the name itself, so an empty list means the name has no alternate pronunciations.
     */
    private static List<String> registeredForms(String normalizedName) { return JjkVoiceVocabulary.pronounce(normalizedName).stream().filter(form -> !form.equals(normalizedName)).toList(); }

    /**
     * Allow one observed, bounded mishearing of a fully qualified technique name. Both
     * recognizer results must share the same prefix and the same cast verb framing a
     * registered name; a result where both already name it exactly is left alone.
     */
    public static CursedSpeechCommands.Command registeredTechnique(String spoken, String restricted, Collection<String> names) {
        // Blank input is rejected, and the 512-character cap bounds the regex work that follows.
        if (spoken.isBlank() || restricted.isBlank() || spoken.length() > 512 || restricted.length() > 512) return null;
        // Treat "unleashed" before the misheard shikigami return as the verb "unleash".
        String free = spoken.replaceFirst("^([a-z0-9_]+) unleashed (?=to keegan my return$)", "$1 unleash ");
        // The first whole-word verb followed by a space must be the same in both results.
        Matcher spokenVerb = VERB.matcher(free), restrictedVerb = VERB.matcher(restricted);
        if (!spokenVerb.find() || !restrictedVerb.find() || !spokenVerb.group().equals(restrictedVerb.group())) return null;
        String spokenPrefix = free.substring(0, spokenVerb.start()).trim();
        // Words before the verb, such as an NPC address, must match exactly and number at most
        // three.
        if (!spokenPrefix.equals(restricted.substring(0, restrictedVerb.start()).trim()) || spokenPrefix.split(" ").length > 3) return null;
        String spokenName = CursedSpeechCommands.techniqueName(free.substring(spokenVerb.start()));
        String restrictedName = CursedSpeechCommands.techniqueName(restricted.substring(restrictedVerb.start()));
        String match = "";
        // At most one distinct registered name may qualify; a second, different name makes the
        // correction ambiguous.
        for (String raw : names) {
            String name = ChantEngine.normalize(raw);
            // Blank names and names over 80 characters are skipped, the same length limit
            // grammarPhrases uses.
            if (name.isBlank() || name.length() > 80) continue;
            List<String> forms = registeredForms(name);
            boolean same = spokenName.equals(name) || forms.contains(spokenName);
            boolean agrees = restrictedName.equals(name) || forms.contains(restrictedName);
            // Moonfall mishearings are matched exactly rather than interpreted.
            boolean moonfall = spokenName.equals(name.replaceAll("\\bmoonfall\\b", "move all"))
                    && restrictedName.equals(name.replaceAll("\\bmoonfall\\b", "moon fall")) && !spokenName.equals(restrictedName);
            // Fixed observed pairs; both sides must equal their listed strings exactly.
            boolean observed = switch (name) {
                case "mahoraga" -> spokenName.equals("make a rather") && restrictedName.equals("may raga");
                case "nue" -> spokenName.equals("new") && restrictedName.equals("nu");
                case "jujutsu barrier" -> spokenName.equals("digital barrier") && restrictedName.equals("jujitsu barrier");
                case "shikigami return" -> spokenName.equals("to keegan my return") && restrictedName.equals("she key gummy return");
                default -> false;
            };
            // Accepts a name that has registered forms and that both results heard as a form of
            // it, or that matches an exact mishearing pair. A name both results already heard
            // exactly is skipped, so nothing is corrected.
            if (!((same && agrees && !forms.isEmpty()) || moonfall || observed)
                    || (spokenName.equals(name) && restrictedName.equals(name))) continue;
            if (!match.isEmpty() && !match.equals(name)) return null;
            match = name;
        }
        if (match.isEmpty()) return null;
        // If either heard name is itself another registered name, the correction is ambiguous.
        for (String raw : names) {
            String name = ChantEngine.normalize(raw);
            if (!name.equals(match) && (name.equals(spokenName) || name.equals(restrictedName))) return null;
        }
        // Rebuilds the command from the spoken text up to and including the verb, plus the matched
        // name, e.g. "gojo use " + "hollow purple".
        String canonical = free.substring(0, spokenVerb.end()) + match;
        // The rebuilt text must parse to exactly one technique command with nothing after it,
        // naming the matched technique; otherwise null.
        List<CursedSpeechCommands.Command> parsed = CursedSpeechCommands.parse(canonical, names);
        if (parsed.size() != 1) return null;
        CursedSpeechCommands.Command cmd = parsed.get(0);
        return cmd.action() == CursedSpeechCommands.Action.TECHNIQUE && cmd.after().isBlank() && CursedSpeechCommands.techniqueName(cmd.phrase()).equals(match) ? cmd : null;
    }

    /**
     * The required trailing space keeps "used" or "unleashed" from matching, which is why
     * "unleashed" is rewritten before matching.
     */
    private static final Pattern VERB = Pattern.compile("\\b(?:use|activate|cast|perform|unleash|execute|launch) ");

    public static List<String> grammarPhrases(Collection<String> names) {
        // LinkedHashSet drops duplicate phrases and keeps their insertion order.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // Each alias yields the bare alias, attacks on six mobs with and without "the", and
        // use/activate of four techniques per NPC.
        for (String npc : List.of("gojo", "sukuna")) for (String alias : NPC.get(npc)) {
            out.add(alias);
            for (String mob : List.of("pig", "sheep", "chicken", "zombie", "cow", "skeleton")) {
                out.add(alias + " attack " + mob); out.add(alias + " attack the " + mob);
            }
            for (String technique : npc.equals("gojo") ? List.of("hollow purple", "reversal red", "lapse blue", "domain expansion") : List.of("dismantle", "cleave", "spiderweb", "domain expansion")) {
                for (String verb : List.of("use", "activate")) out.add(alias + " " + verb + " " + technique);
            }
        }
        // Phonetic forms of registered names, capped at 32 forms.
        int phoneticCount = 0;
        for (String raw : names) {
            String name = ChantEngine.normalize(raw);
            if (name.length() > 80) continue;
            for (String form : registeredForms(name)) {
                out.add(form);
                for (String verb : CAST_VERBS) out.add(verb + " " + form);
                // The counter rises once per form, so at most 32 forms are added, each with up to
                // seven verb phrases.
                if (++phoneticCount >= 32) break;
            }
            if (phoneticCount >= 32) break;
        }
        // Compound words split into two known components, capped at 32 new phrases.
        int added = 0;
        for (String raw : names) {
            String name = ChantEngine.normalize(raw);
            if (name.length() > 80) continue;
            for (String word : name.split(" ")) {
                // Every split leaves at least three letters on each side; "moonfall" splits at i=4
                // into "moon" and "fall".
                for (int i = 3; i <= word.length() - 3; i++) {
                    String left = word.substring(0, i), right = word.substring(i);
                    if (!COMPONENTS.contains(left) || !COMPONENTS.contains(right)) continue;
                    // Only the first whole-word occurrence is replaced, so "moonfall strike"
                    // becomes "moon fall strike".
                    String embedded = name.replaceFirst("\\b" + Pattern.quote(word) + "\\b", left + " " + right);
                    // A phrase that is already present gets no verb forms and does not count
                    // toward the cap.
                    if (!out.add(embedded)) continue;
                    for (String verb : List.of("use", "activate", "cast")) out.add(verb + " " + embedded);
                    if (++added >= 32) break;
                }
                if (added >= 32) break;
            }
            if (added >= 32) break;
        }
        // Observed shikigami mishearings.
        out.add("she key gah me"); out.add("return your she key gah me"); out.add("dismiss your she key gah me");
        // Returns an immutable copy in insertion order.
        return List.copyOf(out);
    }

    private static String npc(String address) {
        // Returns the NPC key, or an empty string when the address is neither a key nor an alias.
        for (var entry : NPC.entrySet()) if (address.equals(entry.getKey()) || entry.getValue().contains(address)) return entry.getKey();
        return "";
    }

    /**
     * Adds further mishearings on top of the exact aliases; callers check these only against the
     * spoken address.
     */
    private static String knownNpc(String address) { String exact = npc(address); if (!exact.isEmpty()) return exact; return switch (address) { case "gotcha", "god you", "kojo" -> "gojo"; case "circular", "so gonna", "so going gonna", "scicluna" -> "sukuna"; default -> ""; }; }

    // Mob nouns an NPC may be told to attack.
    public static final List<String> MOB_WORDS = List.of("pig", "pigs", "sheep", "chicken", "chickens", "cow", "cows", "zombie", "zombies", "skeleton", "skeletons", "creeper", "creepers", "spider", "spiders", "villager", "villagers", "wolf", "wolves", "horse", "horses", "rabbit", "rabbits", "goat", "goats", "cat", "cats", "cod", "salmon", "pufferfish", "tropical fish", "drowned", "iron golem", "iron golems", "player", "players", "fish", "all sheep", "all fish", "entity", "entities");

    /**
     * Strips any run of leading filler words, e.g. "hey yo gojo" becomes "gojo".
     */
    private static String attackAddress(String address) { return address.replaceFirst("^(?:(?:hey|yo|bro|gang|dude|mate|listen|please|okay|fucking) )+", "").trim(); }
    private static boolean literalNpcAddress(String spoken, String restricted) { return spoken.equals(restricted) && NPC.containsKey(spoken); }

    /** Corrected whole attack mishears, e.g. "so going gonna attack pig", are exactly one restricted "X attack Y". */
    public static CursedSpeechCommands.Command namedAttack(String spoken, String restricted) {
        // The lazy group splits at the first " attack ", e.g. "so going gonna attack pig" gives
        // "so going gonna" and "pig".
        Matcher s = Pattern.compile("^(.+?) attack (.+)$").matcher(spoken), r = Pattern.compile("^(.+?) attack (.+)$").matcher(restricted);
        if (!s.matches() || !r.matches()) return null;
        String addressed = attackAddress(r.group(1)), observed = attackAddress(s.group(1));
        // An NPC name heard literally by both results needs no correction here.
        if (literalNpcAddress(observed, addressed)) return null;
        String npc = npc(addressed);
        // The restricted address must be an exact NPC form, and the spoken one must resolve to
        // that same NPC, with "go to" also accepted for gojo.
        if (npc.isEmpty() || (!npc.equals(knownNpc(observed)) && !(npc.equals("gojo") && observed.equals("go to")))) return null;
        String canonical = CursedSpeechCommands.attackObject(s.group(2));
        String safetyObject = CursedSpeechCommands.attackObject(r.group(2));
        // Both sides drop one leading article; the restricted side may also drop "your".
        String specificCanonical = canonical.replaceFirst("^(?:the|a|an) ", ""), specificSafety = safetyObject.replaceFirst("^(?:the|a|an|your) ", "");
        // A self-target is accepted only when the restricted result names the same one, and the
        // object keeps its article.
        if (specificCanonical.equals("me") || specificCanonical.equals("myself")) return specificCanonical.equals(specificSafety) ? new CursedSpeechCommands.Command(CursedSpeechCommands.Action.ATTACK, "attack", "npc " + npc, canonical) : null;
        // Only a listed mob word may be attacked.
        if (!MOB_WORDS.contains(specificCanonical)) return null;
        // Two different listed mob words disagree.
        if (MOB_WORDS.contains(specificSafety) && !specificCanonical.equals(specificSafety)) return null;
        return new CursedSpeechCommands.Command(CursedSpeechCommands.Action.ATTACK, "attack", "npc " + npc, canonical);
    }

    /**
     * Reports whether an attack is addressed loosely to an NPC. This holds when the restricted
     * address is an exact NPC form, the two addresses are not both the same literal key, and the
     * spoken address is a known mishearing or a bare "go" form. Unlike namedAttack, the two
     * addresses need not resolve to the same NPC.
     */
    public static boolean ambiguousNpcAttack(String spoken, String restricted) {
        Matcher s = Pattern.compile("^(.+?) attack (.+)$").matcher(spoken), r = Pattern.compile("^(.+?) attack (.+)$").matcher(restricted);
        if (!s.matches() || !r.matches()) return false;
        String heard = attackAddress(s.group(1)), canonical = attackAddress(r.group(1));
        return !literalNpcAddress(heard, canonical) && !npc(canonical).isEmpty() && (heard.equals("go to") || heard.equals("go") || heard.equals("so going to") || !knownNpc(heard).isEmpty());
    }

    /** Corrects a misheard NPC address only when the technique name also checks out. */
    public static CursedSpeechCommands.Command namedTechnique(String spoken, String restricted, Collection<String> names) {
        // Rejects negated, reported or first-person speech, e.g. "i said gojo use red" returns
        // null.
        if (spoken.isBlank() || restricted.isBlank() || spoken.contains(" not ") || spoken.contains(" said ") || spoken.contains(" heard ") || spoken.startsWith("i ") || spoken.startsWith("we ")) return null;
        Matcher s = VERB.matcher(spoken), r = VERB.matcher(restricted);
        if (!s.find() || !r.find()) return null;
        // The restricted address also drops a leading "a ".
        String spokenNpc = spoken.substring(0, s.start()).trim().replaceFirst("^(?:hey |yo |bro |dude )+", ""), addressed = restricted.substring(0, r.start()).trim().replaceFirst("^(?:hey |yo |bro |dude |a )+", "");
        String npc = npc(addressed);
        // The spoken address must be a known form of the same NPC, and not both literal.
        if (npc.isEmpty() || !npc.equals(knownNpc(spokenNpc)) || (spokenNpc.equals(npc) && addressed.equals(npc))) return null;
        String spokenTechnique = spoken.substring(s.start()), canonicalTechnique = restricted.substring(r.start());
        // The technique comes from the restricted result, so the command returned carries its
        // phrase.
        List<CursedSpeechCommands.Command> parsed = CursedSpeechCommands.parse(canonicalTechnique, names);
        if (parsed.size() != 1) return null;
        var cmd = parsed.get(0);
        // The restricted technique must parse alone, with nothing before or after it.
        if (cmd.action() != CursedSpeechCommands.Action.TECHNIQUE || !cmd.before().isBlank() || !cmd.after().isBlank()) return null;
        String spokenName = CursedSpeechCommands.techniqueName(spokenTechnique), canonicalName = CursedSpeechCommands.techniqueName(cmd.phrase());
        // The spoken name must equal the canonical one or be one of its listed mishearings, such
        // as "hello purple" for "hollow purple".
        if (!spokenName.equals(canonicalName)
                && !(canonicalName.equals("hollow purple") && spokenName.equals("hello purple"))
                && !(canonicalName.equals("reversal red") && spokenName.equals("reversal read"))
                && !(canonicalName.equals("dismantle") && List.of("this metal", "this mental", "this medal", "this mantle").contains(spokenName))) return null;
        // Uses the parsed action and phrase, puts "npc " plus the NPC key in the third field, and
        // leaves the last field empty.
        return new CursedSpeechCommands.Command(cmd.action(), cmd.phrase(), "npc " + npc, "");
    }
}
