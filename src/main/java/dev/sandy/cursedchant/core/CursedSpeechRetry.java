/*
 * Keeps short-lived speech context between recognition results and uses it to turn each pair of
 * transcripts into commands or release phrases. Every result arrives as a free transcript (heard)
 * and a grammar-restricted transcript (grammar). interpret and interpretVoice map the pair to
 * commands, and scopedRelease maps release phrasing to "release <address>". Each piece of context
 * is a string that is non-empty while it is alive, with a timestamp checked against ADDRESS_MS or
 * WINDOW_MS. A now earlier than the stored time always counts as expired. Most accepting paths
 * call clear(), so one utterance consumes the context. refreshAddresses carries context across a
 * change of the address list only when nothing related to it changed.
 */
package dev.sandy.cursedchant.core;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Keeps short-lived speech context (pending addresses, techniques, split speech and release retries) between recognition results. */
public final class CursedSpeechRetry {
    /**
     * WINDOW_MS bounds release retries, repeated corrections, near misses and the technique check
     * in pendingContext. ADDRESS_MS bounds a pending address, a split-speech fragment and
     * technique expiry inside interpret.
     */
    private static final long WINDOW_MS = 5_000;
    private static final long ADDRESS_MS = 2_200;

    /**
     * Count of consecutive "coming"/"come you" agreements, capped at 2 and dropped once more than
     * WINDOW_MS passes after lastMiss.
     */
    private int nearMisses;
    private long lastMiss;
    /**
     * A lone lead-in verb such as "cast", joined in front of the next agreeing utterance.
     */
    private String pendingTechnique = "";
    private long techniqueAt;
    /**
     * The head of a prediction sentence split across two results; pendingGrammar holds its grammar
     * side and speechAt its time.
     */
    private String pendingSpeech = "";
    private String pendingGrammar = "";
    private long speechAt;
    /**
     * A name heard on its own, or at the start of an unparsed utterance, that the next bare
     * command is aimed at.
     */
    private String pendingAddress = "";
    private long addressAt;
    /**
     * The fixed mishearing currently being repeated; correctionCount counts its hearings and
     * correctionAt holds the last one.
     */
    private String correction = "";
    private int correctionCount;
    private long correctionAt;
    /**
     * Set when the last interpret call found the two transcripts naming different targets;
     * interpret resets it on entry.
     */
    private boolean targetConflict;
    /**
     * A scoped release held back because the heard name only sounds close. releaseHeard is the
     * exact heard text a repeat must match, and releaseAt is its time.
     */
    private String releaseRetry = "";
    private String releaseHeard = "";
    private long releaseAt;

    public boolean targetConflict() {
        return targetConflict;
    }

    /**
     * Only the strings are emptied by clear, so the emptiness checks keep stale timestamps from
     * counting. Example: an address stored at 1000 is live at now 3200 (gap 2200) but not at 3201.
     */
    public boolean pendingContext(long now) {
        return !pendingAddress.isEmpty() && now >= addressAt && now - addressAt <= ADDRESS_MS
                || !pendingSpeech.isEmpty() && now >= speechAt && now - speechAt <= ADDRESS_MS
                || !pendingTechnique.isEmpty() && now >= techniqueAt && now - techniqueAt <= WINDOW_MS
                || !releaseRetry.isEmpty() && now >= releaseAt && now - releaseAt <= WINDOW_MS;
    }

    /**
     * Same as the full overload, with no name pronunciations known.
     */
    public String scopedRelease(String heard, String grammar, List<String> addresses, long now) {
        return scopedRelease(heard, grammar, addresses, NamePronunciations.EMPTY, now);
    }

    /**
     * Returns null when the utterance is not a release at all, "" when it is one but is rejected
     * or deferred, and "release <address>" when accepted. Literal multi-word names are tried
     * first, then "<address> move/continue/resume" forms, then a generic release recognized by
     * CursedSpeechCommands combined with a pending address.
     */
    public String scopedRelease(String heard, String grammar, List<String> addresses,
            NamePronunciations.Index names, long now) {
        String normalizedHeard = ChantEngine.normalize(heard);
        String normalizedGrammar = ChantEngine.normalize(grammar);
        // Nothing in either transcript: report not-a-release without touching any state.
        if (normalizedHeard.isEmpty() && normalizedGrammar.isEmpty() && heard.isBlank() && grammar.isBlank()) {
            return null;
        }
        // An [unk] token means the grammar side could not match; every path that relies on the two
        // transcripts agreeing is skipped.
        if (!grammar.contains("[unk]")) {
            String fullName = literalFullNameRelease(normalizedHeard, normalizedGrammar, names);
            if (fullName != null) {
                clear();
                return fullName;
            }
            // The grammar must equal "<address><suffix>" once or twice over. Example: address
            // "pig" and grammar "pig move pig move" match order "pig move" doubled, so merged is
            // true.
            for (String address : addresses) {
                String phrase = List.of(" move", " continue", " resume").stream()
                        .map(suffix -> address + suffix)
                        .filter(order -> normalizedGrammar.equals(order)
                                || normalizedGrammar.equals(order + " " + order))
                        .findFirst().orElse("");
                if (!phrase.isEmpty()) {
                    boolean merged = !normalizedGrammar.equals(phrase);
                    String scoped = scopedReleasePhrase(address);
                    boolean valid = !scoped.isEmpty();
                    // suffix keeps its leading space, for example " move". actor is the heard text
                    // with that suffix removed, or "" when heard does not end with it.
                    String suffix = phrase.substring(address.length());
                    String actor = normalizedHeard.endsWith(suffix)
                            ? normalizedHeard.substring(0, normalizedHeard.length() - suffix.length()) : "";
                    if (merged) {
                        // A doubled grammar needs both heard halves to name the address or a
                        // close-sounding word. Example: heard "pig move big move" gives split 3,
                        // first actor "pig", and second actor substring(9, 12) "big". The length
                        // test keeps the second actor non-empty.
                        int split = normalizedHeard.indexOf(suffix + " ");
                        boolean corroborated = split > 0 && normalizedHeard.endsWith(suffix)
                                && split + suffix.length() + 1 < normalizedHeard.length() - suffix.length()
                                && releaseActorMatches(normalizedHeard.substring(0, split), address, addresses)
                                && releaseActorMatches(normalizedHeard.substring(
                                        split + suffix.length() + 1,
                                        normalizedHeard.length() - suffix.length()), address, addresses);
                        // A merged utterance is decided at once and never stores a retry.
                        clear();
                        return valid && corroborated ? scoped : "";
                    }
                    // repeated must be computed before clear() below, because clear() wipes the
                    // stored retry it compares against.
                    boolean uncertain = valid && uncertainReleaseActor(actor, address, addresses);
                    boolean repeated = uncertain && scoped.equals(releaseRetry)
                            && normalizedHeard.equals(releaseHeard)
                            && now >= releaseAt && now - releaseAt <= WINDOW_MS;
                    clear();
                    // An exact heard match is accepted at once. Example: grammar "pig move" with
                    // heard "big move" first stores "release pig" and returns "". The same heard
                    // text again within WINDOW_MS then returns "release pig".
                    if (valid && (normalizedHeard.equals(phrase) || repeated)) return scoped;
                    if (uncertain) {
                        releaseRetry = scoped;
                        releaseHeard = normalizedHeard;
                        releaseAt = now;
                    }
                    return "";
                }
            }
        }
        // No address form matched, so any pending release retry is dropped. Other context survives
        // unless a release is recognized below.
        releaseRetry = "";
        releaseHeard = "";
        String release = CursedSpeechCommands.recognizedRelease(heard, grammar);
        if (release == null) return null;
        // "release <name>" where the name is blocked is swallowed as "" rather than passed on.
        if (normalizedHeard.startsWith("release ") && names.blocked().contains(
                normalizedHeard.substring("release ".length()))) {
            clear();
            return "";
        }
        // The pending address is read before clear() because clear() empties it.
        String address = pendingAddress;
        boolean recent = !address.isBlank() && now >= addressAt && now - addressAt <= ADDRESS_MS;
        clear();
        // A bare "move", "continue" or "resume" just after a name releases that name. This needs
        // both transcripts to agree and the name to be a current address. The literal name key is
        // preferred over the raw address.
        if (recent && List.of("move", "continue", "resume").contains(ChantEngine.normalize(release))) {
            String name = literalNameKey(address, names);
            if (normalizedHeard.equals(normalizedGrammar) && knownAddress(address, addresses)) {
                return scopedReleasePhrase(name == null ? address : name);
            }
            return "";
        }
        return release;
    }

    /**
     * Only pronunciation forms with a space whose compact spelling equals the owner's compact
     * spelling are used. The grammar may carry the spaced form or the compact canonical one.
     * Returns null when no form matched the grammar, and "" when the grammar matched but heard
     * disagrees. Example: form "red fox" has canonical "redfox".
     */
    private static String literalFullNameRelease(String heard, String grammar,
            NamePronunciations.Index names) {
        for (Map.Entry<String, String> entry : names.names().entrySet()) {
            String form = entry.getKey();
            String canonical = literalNameKey(form, names);
            if (!form.contains(" ") || canonical == null) continue;
            for (String prefix : List.of("release ", "free ", "stop controlling ")) {
                if (grammar.equals(prefix + form)
                        || grammar.equals(prefix + canonical) && heard.equals(prefix + form)) {
                    return heard.equals(prefix + form) || heard.equals(prefix + canonical)
                            ? scopedReleasePhrase(canonical) : "";
                }
            }
            for (String tail : List.of(" move", " continue", " resume")) {
                String spaced = form + tail;
                String compact = canonical + tail;
                if (grammar.equals(spaced) || grammar.equals(compact) && heard.equals(spaced)) {
                    return heard.equals(spaced) || heard.equals(compact)
                            ? scopedReleasePhrase(canonical) : "";
                }
                // && binds tighter than ||, so the heard.contains check applies only to the
                // compact-compact grammar. The other doubled grammars enter directly and are then
                // judged by agreed.
                if (grammar.equals(spaced + " " + spaced)
                        || grammar.equals(spaced + " " + compact)
                        || grammar.equals(compact + " " + spaced)
                        || grammar.equals(compact + " " + compact) && heard.contains(spaced)) {
                    boolean agreed = heard.equals(spaced + " " + spaced)
                            || heard.equals(compact + " " + compact)
                            || heard.equals(spaced + " " + compact)
                            || heard.equals(compact + " " + spaced);
                    return agreed ? scopedReleasePhrase(canonical) : "";
                }
            }
        }
        return null;
    }

    /**
     * Doubles as a validity check: the phrase is kept only when CursedSpeechCommands parses the
     * same address back out of it and that address is not "self". Otherwise "" is returned.
     */
    private static String scopedReleasePhrase(String address) {
        String phrase = "release " + address;
        return !address.equals("self") && address.equals(CursedSpeechCommands.releaseAddress(phrase))
                ? phrase : "";
    }

    /**
     * Returns the owner name with spaces removed when the form compacts to it and the owner is not
     * blocked. Returns null when the form is unknown or does not qualify.
     */
    private static String literalNameKey(String form, NamePronunciations.Index names) {
        String owner = names.names().get(form);
        if (owner == null) return null;
        String compact = owner.replace(" ", "");
        return form.replace(" ", "").equals(compact) && !names.blocked().contains(compact)
                ? compact : null;
    }

    private static boolean releaseActorMatches(String actor, String target, List<String> addresses) {
        return actor.equals(target) || uncertainReleaseActor(actor, target, addresses);
    }

    /**
     * True for a single lowercase word of 3 to 32 letters that differs from the target, is neither
     * a known address nor a reference, and agrees with the target in count. It must also sound
     * close to the target, or be "yes"/"guess" for the target "guest".
     */
    private static boolean uncertainReleaseActor(String actor, String target,
            List<String> addresses) {
        return !actor.equals(target) && actor.matches("[a-z]{3,32}") && !knownAddress(actor, addresses)
                && !CursedSpeechCommands.reference(actor)
                && !SpeechTargeting.countDisagreement(actor, target)
                && (target.equals("guest") && List.of("yes", "guess").contains(actor)
                || SpeechSoundMatch.closeWord(actor, target));
    }

    /**
     * Matches the text exactly or with all spaces removed; blank text is never an address.
     */
    private static boolean knownAddress(String text, List<String> addresses) {
        if (text.isBlank()) return false;
        String compact = text.replace(" ", "");
        return addresses.stream().anyMatch(a -> a.equals(text)
                || a.replace(" ", "").equals(compact));
    }

    /**
     * Saves the release retry and the pending address, clears all context, then restores each one
     * only if it is still inside its window. The address must also appear in both lists, with the
     * same related addresses before and after. Technique, split speech and correction context are
     * always lost. Returns whether the retry was kept.
     */
    public boolean refreshAddresses(List<String> previous, List<String> current, long now) {
        String savedRelease = releaseRetry;
        String savedHeard = releaseHeard;
        String savedAddress = pendingAddress;
        long savedAt = releaseAt;
        long savedAddressAt = addressAt;
        String address = CursedSpeechCommands.releaseAddress(savedRelease);
        // Strips the trailing order word, for example "big move" becomes "big". If that word is
        // now itself an address, the retry is dropped.
        String actor = savedHeard.replaceFirst(" (?:move|continue|resume)$", "");
        boolean keep = address != null && !address.isBlank() && !savedHeard.isBlank()
                && now >= savedAt && now - savedAt <= WINDOW_MS
                && previous.contains(address) && current.contains(address)
                && !knownAddress(actor, current)
                && relatedAddresses(previous, address, actor).equals(
                        relatedAddresses(current, address, actor));
        clear();
        if (!savedAddress.isBlank() && now >= savedAddressAt && now - savedAddressAt <= ADDRESS_MS
                && previous.contains(savedAddress) && current.contains(savedAddress)
                && relatedAddresses(previous, savedAddress, savedAddress).equals(
                        relatedAddresses(current, savedAddress, savedAddress))) {
            pendingAddress = savedAddress;
            addressAt = savedAddressAt;
        }
        if (keep) {
            releaseRetry = savedRelease;
            releaseHeard = savedHeard;
            releaseAt = savedAt;
        }
        return keep;
    }

    /**
     * Collects addresses that contain or are contained in the target or heard key once spaces are
     * removed, or that disagree with the target in count. Sorting and distinct make the list
     * comparison in refreshAddresses independent of order. Example: for target "pig", "pigs" and
     * "big pig" are related.
     */
    private static List<String> relatedAddresses(List<String> addresses, String target, String heard) {
        String targetKey = target.replace(" ", "");
        String heardKey = heard.replace(" ", "");
        return addresses.stream().filter(n -> {
            String c = n.replace(" ", "");
            return !c.isBlank() && (c.contains(targetKey) || targetKey.contains(c)
                    || c.contains(heardKey) || heardKey.contains(c)
                    || SpeechTargeting.countDisagreement(n, target));
        }).distinct().sorted().toList();
    }

    /**
     * -1 means no retry is pending; a clock that went backwards yields 0.
     */
    public long releaseRetryAge(long now) {
        return releaseRetry.isEmpty() ? -1 : Math.max(0, now - releaseAt);
    }

    /**
     * Timestamps and lastMiss are left as they are; every reader checks the matching string or
     * counter first.
     */
    public void clear() {
        targetConflict = false;
        nearMisses = correctionCount = 0;
        correction = "";
        pendingTechnique = pendingSpeech = pendingGrammar = pendingAddress = releaseRetry = releaseHeard = "";
    }

    /**
     * Reads the pending address before interpret, since interpret may consume it. A conflicting or
     * empty result always returns an empty list.
     */
    public List<CursedSpeechCommands.Command> interpretVoice(
            String heard, String grammar, List<String> names, List<String> addresses, long now,
            CursedSpeechMentions.Result mentions) {
        String address = pendingAddress;
        boolean recent = !address.isBlank() && now >= addressAt && now - addressAt <= ADDRESS_MS;
        List<CursedSpeechCommands.Command> direct = interpret(heard, grammar, names, addresses, now);
        if (targetConflict) return List.of();
        if (mentions.conflict()) {
            clear();
            targetConflict = true;
            return List.of();
        }
        // When the mentions mark a protected technique, only technique commands from the direct
        // parse survive.
        if (mentions.protectedTechnique()) {
            direct = direct.stream()
                    .filter(order -> order.action() == CursedSpeechCommands.Action.TECHNIQUE).toList();
        }
        // Mention-based commands replace the direct ones when the direct result is empty, shorter,
        // or the mentions are contextual. The exception is a name that was just pending alongside
        // an unaddressed mention: the direct result wins, or a target conflict is raised if it is
        // empty.
        if (!mentions.commands().isEmpty() && (direct.isEmpty() || mentions.contextual()
                || direct.size() < mentions.commands().size())) {
            if (recent && mentions.commands().stream().anyMatch(CursedSpeechCommands.Command::unaddressedMention)) {
                if (!direct.isEmpty()) return direct;
                clear();
                targetConflict = true;
                return List.of();
            }
            clear();
            return mentions.commands();
        }
        return direct;
    }

    /**
     * Same as the full overload with no known addresses, so every address check fails.
     */
    public List<CursedSpeechCommands.Command> interpret(String heard, String grammar, List<String> names, long now) {
        return interpret(heard, grammar, names, List.of(), now);
    }

    /**
     * Runs a fixed sequence of stages, and each stage may return early. Earlier stages claim an
     * utterance before later ones see it, so changing their order changes which reading wins.
     */
    public List<CursedSpeechCommands.Command> interpret(String heard, String grammar, List<String> names,
            List<String> addresses, long now) {
        targetConflict = false;
        String normalizedHeard = ChantEngine.normalize(heard);
        String normalizedGrammar = ChantEngine.normalize(grammar);
        // Release utterances belong to scopedRelease; here they only wipe context.
        if (CursedSpeechCommands.recognizedRelease(heard, grammar) != null) {
            clear();
            return List.of();
        }
        if (!pendingSpeech.isEmpty() && (now < speechAt || now - speechAt > ADDRESS_MS)) {
            pendingSpeech = pendingGrammar = "";
        }
        // Joins the stored fragment to this result on both sides and tries to recognize the whole.
        // If that fails, the fragment is still dropped and normal handling continues.
        if (!pendingSpeech.isEmpty() && (!normalizedHeard.isBlank() || !normalizedGrammar.isBlank())) {
            String joined = pendingSpeech + " " + normalizedHeard;
            String restricted = pendingGrammar + " " + normalizedGrammar;
            pendingSpeech = pendingGrammar = "";
            Optional<CursedSpeechCommands.Command> recovered = AccidentalSpeech.recognize(joined, restricted);
            if (recovered.isPresent() || AccidentalSpeech.isPrediction(joined)) {
                clear();
                return recovered.stream().toList();
            }
        }
        // Fixed mishearing pairs are honoured only when the grammar side was confident.
        if (!grammar.contains("[unk]")) {
            if (normalizedHeard.equals("oh my god dude follow me")
                    && List.of("are my god do follow me", "oh my god do follow me")
                    .contains(normalizedGrammar)) {
                clear();
                return CursedSpeechCommands.parse("follow me", names);
            }
            if (normalizedHeard.matches("(?:oh look at a|oleg a very|olga value) about (?:to )?explode")
                    && normalizedGrammar.matches(
                            "(?:(?:are|oh) look at (?:a|re|are you|die)|are looking re) about (?:to )?explode")) {
                // If any address other than "you" appears as a whole word in either transcript,
                // nothing is returned. This stops the second-person sentence from being forced
                // onto a named speaker.
                boolean named = addresses.stream().anyMatch(n -> !n.equals("you")
                        && ((" " + normalizedHeard + " ").contains(" " + n + " ")
                        || (" " + normalizedGrammar + " ").contains(" " + n + " ")));
                clear();
                return named ? List.of() : AccidentalSpeech.recognize(
                        "you are about to explode", "you are about to explode").stream().toList();
            }
        }
        Optional<CursedSpeechCommands.Command> accidental = AccidentalSpeech.recognize(heard, grammar);
        if (accidental.isPresent() || AccidentalSpeech.isPrediction(heard)) {
            clear();
            return accidental.stream().toList();
        }
        // Both transcripts look like the opening of a prediction sentence, so they are kept for up
        // to ADDRESS_MS to be joined with the next result.
        if (!grammar.contains("[unk]")
                && AccidentalSpeech.predictionLead(normalizedHeard)
                && AccidentalSpeech.predictionLead(normalizedGrammar)) {
            clear();
            pendingSpeech = normalizedHeard;
            pendingGrammar = normalizedGrammar;
            speechAt = now;
            return List.of();
        }
        // The lead-in verb expires after ADDRESS_MS here, although pendingContext reports it as
        // live for up to WINDOW_MS.
        if (!pendingTechnique.isEmpty() && (now < techniqueAt || now - techniqueAt > ADDRESS_MS)) {
            pendingTechnique = "";
        }
        if (normalizedHeard.equals(normalizedGrammar) && !normalizedHeard.isBlank()
                && !grammar.contains("[unk]")) {
            if (!pendingTechnique.isEmpty()) {
                // Example: "cast" was stored and now "black flash" agrees. "cast black flash" is
                // accepted only if it parses as exactly one technique with nothing after it;
                // otherwise the lead-in is dropped and handling continues.
                List<CursedSpeechCommands.Command> resumed = CursedSpeechCommands.parse(
                        pendingTechnique + " " + normalizedHeard, names);
                pendingTechnique = "";
                if (resumed.size() == 1
                        && resumed.get(0).action() == CursedSpeechCommands.Action.TECHNIQUE
                        && resumed.get(0).after().isBlank()) {
                    nearMisses = 0;
                    return resumed;
                }
            }
            if (normalizedHeard.matches("(?:you )?(?:activate|use|cast|perform|unleash|execute|launch)(?: your)?")) {
                pendingTechnique = normalizedHeard;
                techniqueAt = now;
                nearMisses = 0;
                return List.of();
            }
        } else if (!normalizedHeard.isBlank() || !normalizedGrammar.isBlank()) {
            pendingTechnique = "";
        }
        if (!normalizedHeard.isBlank() || !normalizedGrammar.isBlank()) {
            // Any non-blank utterance consumes the pending address, whether or not it is used
            // below.
            String address = pendingAddress;
            pendingAddress = "";
            if (!address.isBlank() && now >= addressAt && now - addressAt <= ADDRESS_MS
                    && !grammar.contains("[unk]")) {
                // Accepts the listed mishearings of "do not move" against that grammar, without
                // needing full agreement.
                boolean freezePair = List.of("do not move", "do not moves").contains(normalizedGrammar)
                        && List.of("dude on it", "didn t live", "do not live", "do not know", "do not moves")
                        .contains(normalizedHeard);
                List<CursedSpeechCommands.Command> bare = freezePair
                        ? CursedSpeechCommands.parse("do not move", names)
                        : normalizedHeard.equals(normalizedGrammar)
                        ? CursedSpeechCommands.interpret(heard, grammar, names) : List.of();
                // Only a single, non-accidental command with nothing before or after it takes the
                // pending address as its target. Example: "pig" then "follow me" yields
                // Command(action, "follow me", "pig", "").
                if (bare.size() == 1 && !bare.get(0).accidental()
                        && bare.get(0).before().isBlank() && bare.get(0).after().isBlank()) {
                    CursedSpeechCommands.Command order = bare.get(0);
                    clear();
                    return List.of(new CursedSpeechCommands.Command(
                            order.action(), order.phrase(), address, ""));
                }
            }
            // An utterance addressed to everyone on both sides, spoken just after a name, is
            // swallowed rather than obeyed.
            if (!address.isBlank() && now >= addressAt && now - addressAt <= ADDRESS_MS
                    && CursedSpeechCommands.interpret(heard, grammar, names).stream()
                            .anyMatch(c -> CursedSpeechCommands.generalAddress(c.before())
                                    && CursedSpeechCommands.generalAddress(CursedSpeechCommands.targetSuffix(c)))) {
                return List.of();
            }
            if (!grammar.contains("[unk]")) {
                for (String actor : addresses) {
                    if (normalizedGrammar.equals(actor + " come follow me")
                            && List.of(actor + " couple of me", actor + " couple me").contains(normalizedHeard)) {
                        clear();
                        return CursedSpeechCommands.parse(actor + " follow me", names);
                    }
                    if (normalizedGrammar.equals(actor + " do not move")
                            && List.of(actor + " do not know", actor + " didn t live", actor + " do not live")
                            .contains(normalizedHeard)) {
                        clear();
                        return CursedSpeechCommands.parse(actor + " do not move", names);
                    }
                }
            }
            // Takes the name when both sides agree, or when heard only adds a leading "the" and is
            // not itself an address. Example: heard "the pig" with grammar "pig" gives "pig".
            String agreedAddress = normalizedHeard.equals(normalizedGrammar) ? normalizedHeard
                    : normalizedHeard.equals("the " + normalizedGrammar)
                            && !knownAddress(normalizedHeard, addresses) ? normalizedGrammar : "";
            // A known name spoken alone that is not itself a command is remembered for ADDRESS_MS,
            // so the next bare command targets it.
            if (!grammar.contains("[unk]") && knownAddress(agreedAddress, addresses)
                    && CursedSpeechCommands.parse(agreedAddress, names).isEmpty()
                    && !CursedSpeechCommands.generalAddress(agreedAddress)
                    && !CursedSpeechCommands.reference(agreedAddress)) {
                clear();
                pendingAddress = agreedAddress;
                addressAt = now;
                return List.of();
            }
        }
        List<CursedSpeechCommands.Command> commands = CursedSpeechCommands.interpret(heard, grammar, names);
        if (!grammar.contains("[unk]") && commands.size() == 1) {
            CursedSpeechCommands.Command free = commands.get(0);
            List<CursedSpeechCommands.Command> restricted = CursedSpeechCommands.parse(normalizedGrammar, names);
            if (restricted.size() == 1) {
                CursedSpeechCommands.Command check = restricted.get(0);
                // The free transcript addresses everyone while the grammar names a specific
                // non-reference addressee. This is a conflict unless a corroborated permission
                // tail exists and the grammar's addressee is not a known address.
                if (free.action() == check.action() && free.phrase().equals(check.phrase())
                        && CursedSpeechCommands.generalAddress(free.before())
                        && !CursedSpeechCommands.generalAddress(check.before())
                        && !CursedSpeechCommands.reference(check.before())
                        && CursedSpeechCommands.targetSuffix(free).isBlank()
                        && (CursedSpeechCommands.corroboratedPermissionTail(heard, grammar) == null
                                || knownAddress(check.before(), addresses))) {
                    clear();
                    targetConflict = true;
                    return List.of();
                }
                // A free-side addressee of at least five letters that is not an address but sounds
                // close to a known grammar-side addressee is replaced by the grammar reading. A
                // count disagreement blocks this.
                if (free.action() == check.action() && free.phrase().equals(check.phrase())
                        && free.after().isBlank() && check.after().isBlank()
                        && knownAddress(check.before(), addresses) && !knownAddress(free.before(), addresses)
                        && !CursedSpeechCommands.generalAddress(free.before())
                        && !CursedSpeechCommands.reference(free.before())
                        && !SpeechTargeting.countDisagreement(free.before(), check.before())
                        && free.before().matches("[a-z]{5,32}") && check.before().matches("[a-z]{5,32}")
                        && SpeechSoundMatch.closeWord(free.before(), check.before())
                        && normalizedHeard.equals(free.before() + " " + free.phrase())
                        && normalizedGrammar.equals(check.before() + " " + check.phrase())) {
                    commands = restricted;
                }
                // Listed short sound-alike pairs that the five-letter rule cannot cover. The
                // grammar reading wins only when no address contains the heard word.
                if (free.action() == check.action() && free.phrase().equals(check.phrase())
                        && free.after().isBlank() && check.after().isBlank()
                        && knownAddress(check.before(), addresses)
                        && !addresses.stream().anyMatch(name -> name.replace(" ", "").contains(free.before()))
                        && (List.of("hague", "big").contains(free.before()) && check.before().equals("pig")
                                || free.before().equals("higgs") && check.before().equals("pigs"))
                        && normalizedHeard.equals(free.before() + " " + free.phrase())
                                && normalizedGrammar.equals(check.before() + " " + check.phrase())) {
                    commands = restricted;
                }
            }
        }
        // Plural mishearings are corrected only when no address is spoken as a whole word.
        if (!grammar.contains("[unk]") && (normalizedHeard.equals("do not moves")
                && List.of("do not move", "do not moves").contains(normalizedGrammar)
                || normalizedHeard.equals("leave the rooms") && normalizedGrammar.equals("leave the room"))
                && addresses.stream().noneMatch(n -> (" " + normalizedHeard + " ").contains(" " + n + " "))) {
            clear();
            return CursedSpeechCommands.parse(
                    normalizedHeard.equals("do not moves") ? "do not move" : normalizedGrammar, names);
        }
        // Nothing parsed from the combined pair, so each side is parsed alone. A count
        // disagreement in the addressee or in the target or attack object marks a conflict.
        if (commands.isEmpty() && !grammar.contains("[unk]")) {
            List<CursedSpeechCommands.Command> restricted = CursedSpeechCommands.parse(normalizedGrammar, names);
            if (restricted.size() == 1) {
                CursedSpeechCommands.Command check = restricted.get(0);
                List<CursedSpeechCommands.Command> free = CursedSpeechCommands.parse(normalizedHeard, names);
                if (free.size() == 1 && free.get(0).action() == check.action()) {
                    CursedSpeechCommands.Command order = free.get(0);
                    String first = order.action() == CursedSpeechCommands.Action.ATTACK
                            ? CursedSpeechCommands.attackObject(order.after())
                            : CursedSpeechCommands.targetSuffix(order);
                    String second = check.action() == CursedSpeechCommands.Action.ATTACK
                            ? CursedSpeechCommands.attackObject(check.after())
                            : CursedSpeechCommands.targetSuffix(check);
                    if (SpeechTargeting.countDisagreement(order.before(), check.before())
                            || SpeechTargeting.countDisagreement(first, second)) {
                        clear();
                        targetConflict = true;
                        return List.of();
                    }
                }
                // Heard "they <order>" against grammar "<name> <order>" leaves the target unknown,
                // so nothing is done.
                if (check.after().isBlank() && knownAddress(check.before(), addresses)
                        && normalizedHeard.equals("they " + check.phrase())
                        && normalizedGrammar.equals(check.before() + " " + check.phrase())) {
                    clear();
                    targetConflict = true;
                    return List.of();
                }
            }
        }
        // A successful parse resets both the near-miss and the correction streaks.
        if (!commands.isEmpty()) {
            nearMisses = 0;
            correction = "";
            correctionCount = 0;
            return commands;
        }
        String candidate = "";
        // Mishearings that map to one command only after being repeated, and only when the
        // misheard word is not itself an address.
        if (!grammar.contains("[unk]")) {
            if (normalizedHeard.equals("bank") && normalizedGrammar.equals("bang")
                    && !knownAddress("bank", addresses)) candidate = "bang";
            else if (normalizedHeard.equals("the family") && normalizedGrammar.equals("defend me")
                    && !knownAddress("family", addresses)) candidate = "defend me";
            else if (normalizedHeard.equals("neil") && normalizedGrammar.equals("kneel")
                    && !knownAddress("neil", addresses)) candidate = "kneel";
            else if (normalizedGrammar.equals("get twisted")
                    && List.of("get was that", "interested", "get wasted").contains(normalizedHeard))
                candidate = "get twisted";
        }
        if (!candidate.isEmpty()) {
            // A different candidate or a lapse of more than WINDOW_MS restarts the count.
            if (!candidate.equals(correction) || now < correctionAt || now - correctionAt > WINDOW_MS) {
                correction = candidate;
                correctionCount = 0;
            }
            correctionAt = now;
            // "kneel", "bang" and "defend me" need two hearings; "get twisted" needs three.
            // Example: "neil"/"kneel" at 0 returns nothing; the same at 3000 returns
            // parse("kneel").
            if (++correctionCount >= (List.of("kneel", "bang", "defend me").contains(candidate) ? 2 : 3)) {
                correction = "";
                correctionCount = 0;
                return CursedSpeechCommands.parse(candidate, names);
            }
            return List.of();
        } else if (!normalizedHeard.isBlank() || !normalizedGrammar.isBlank()) {
            correction = "";
            correctionCount = 0;
        }
        // An unparsed utterance that starts with an address on both sides remembers that address;
        // the longest match wins. Example: with "red" and "red fox", heard "red fox jump" picks
        // "red fox".
        if (!grammar.contains("[unk]") && !normalizedHeard.isBlank() && !normalizedGrammar.isBlank()) {
            List<String> matched = addresses.stream()
                    .filter(n -> normalizedHeard.startsWith(n + " ") && normalizedGrammar.startsWith(n + " "))
                    .sorted(Comparator.comparingInt(String::length).reversed()).toList();
            if (!matched.isEmpty()) {
                pendingAddress = matched.get(0);
                addressAt = now;
            }
        }
        // The near-miss streak lapses after WINDOW_MS or when the clock goes backwards.
        if (now - lastMiss > WINDOW_MS || now < lastMiss) nearMisses = 0;
        // After two near misses in a row, "i m here" heard against "come here" is taken as an
        // approach order.
        if (nearMisses >= 2 && normalizedHeard.equals("i m here") && normalizedGrammar.equals("come here")
                && !grammar.contains("[unk]")) {
            nearMisses = 0;
            return List.of(new CursedSpeechCommands.Command(
                    CursedSpeechCommands.Action.APPROACH, "come here", "", ""));
        }
        if ((normalizedHeard.equals("coming") || normalizedHeard.equals("come you"))
                && normalizedHeard.equals(normalizedGrammar)
                && !grammar.contains("[unk]")) {
            nearMisses = Math.min(2, nearMisses + 1);
            lastMiss = now;
        } else if (!normalizedHeard.isBlank() || !normalizedGrammar.isBlank()) {
            nearMisses = 0;
        }
        // Always empty here, since every non-empty parse returned earlier.
        return commands;
    }
}
