/*
 * Maps player usernames to their spoken forms and decides when a recognized command aimed at a
 * name should be rewritten to that name. build splits each username into words and expands
 * homophone and near-vowel variants from two bundled TSV tables. It sorts every form into unique,
 * blocked (shared or clashing with a literal address) or near-miss groups inside an immutable
 * Index. resolve compares the heard text with the grammar-constrained text for a single command
 * and returns a Decision. alternativeEligible and corroborateAlternative add a stricter path that
 * accepts a recognizer alternative only when its name is a close, unambiguous variant of an
 * indexed name.
 */
package dev.sandy.cursedchant.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class NamePronunciations {
    private NamePronunciations() {
    }

    /**
     * names maps each spoken form to its owner's canonical name. blocked holds forms that must
     * never resolve. near maps near-vowel aliases to their owners. literals holds literal
     * addresses with their spaces removed.
     */
    public record Index(
            Map<String, String> names,
            Set<String> blocked,
            Map<String, Set<String>> near,
            Set<String> literals
    ) {
        /**
         * This constructor leaves near and literals empty, so only exact forms and blocked forms
         * take effect.
         */
        public Index(Map<String, String> names, Set<String> blocked) {
            this(names, blocked, Map.of(), Set.of());
        }

        /**
         * Returns the sorted union of unique and blocked forms, cut to the first 256 in
         * alphabetical order; the LinkedHashSet keeps that order.
         */
        public Set<String> forms() {
            TreeSet<String> forms = new TreeSet<>(names.keySet());
            forms.addAll(blocked);
            return Collections.unmodifiableSet(new LinkedHashSet<>(
                    forms.stream().limit(256).toList()));
        }
    }

    /**
     * An empty corrected value means there is no rewrite. In resolve, ambiguous is true only
     * together with an empty corrected value.
     */
    public record Decision(String corrected, boolean ambiguous) {
    }

    /**
     * resolve returns a non-ambiguous empty Decision at once for this index.
     */
    public static final Index EMPTY = new Index(Map.of(), Set.of());

    /**
     * Both tables load once at class initialization. Each key is one word, and its value lists
     * that word's space-separated alternatives.
     */
    private static final Map<String, List<String>> HOMOPHONES =
            load("name-homophones.tsv");
    private static final Map<String, List<String>> NEAR =
            load("name-near-vowels.tsv");

    /**
     * Lines without a tab are skipped, and a later duplicate key overwrites an earlier one. A
     * missing resource or an IOException yields an empty map, so only exact forms will match.
     */
    private static Map<String, List<String>> load(String filename) {
        HashMap<String, List<String>> result = new HashMap<>();
        try (InputStream in = NamePronunciations.class.getResourceAsStream(
                "/assets/cursedfatevc/" + filename)) {
            if (in == null) {
                return Map.of();
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split("\\t", 2);
                    if (fields.length == 2) {
                        result.put(fields[0], List.of(fields[1].split(" ")));
                    }
                }
            }
        } catch (IOException ex) {
            return Map.of();
        }
        return Map.copyOf(result);
    }

    private static List<String> fullForms(String username) {
        // Usernames with digits or other symbols, or with fewer than 3 or more than 32 characters,
        // get no forms and so never enter the index.
        if (!username.matches("[A-Za-z_]{3,32}")) {
            return List.of();
        }
        // Splits at case changes and underscores, so "DarkKnight" becomes "Dark Knight" and
        // "ABCDef" becomes "ABC Def" before normalizing.
        String spaced = username
                .replaceAll("([A-Z]+)([A-Z][a-z])", "$1 $2")
                .replaceAll("([a-z])([A-Z])", "$1 $2")
                .replace('_', ' ');
        String full = ChantEngine.normalize(spaced);
        String[] parts = full.split(" ");
        // The name needs two to four words of at least three letters each. A one-word name yields
        // nothing, and so does "Ab_Cde" because of "Ab".
        if (parts.length < 2 || parts.length > 4
                || Arrays.stream(parts).anyMatch(p -> p.length() < 3)) {
            return List.of();
        }
        LinkedHashSet<String> forms = new LinkedHashSet<>();
        // The full form must come first, because build reads forms.get(0) to derive near aliases.
        forms.add(full);
        // Only one word is swapped per variant, so homophones are never combined. The list stops
        // at 12 forms including the full one.
        for (int i = 0; i < parts.length; i++) {
            for (String spoken : HOMOPHONES.getOrDefault(parts[i], List.of())) {
                String[] alternative = parts.clone();
                alternative[i] = spoken;
                forms.add(String.join(" ", alternative));
                if (forms.size() >= 12) {
                    return List.copyOf(forms);
                }
            }
        }
        return List.copyOf(forms);
    }

    /**
     * Only the first 64 usernames are used. TreeMap and TreeSet keep the ordering deterministic no
     * matter how the input collections iterate.
     */
    public static Index build(Collection<String> usernames, Collection<String> literalAddresses) {
        TreeMap<String, Set<String>> candidates = new TreeMap<>();
        TreeMap<String, Set<String>> near = new TreeMap<>();
        for (String raw : usernames.stream().limit(64).toList()) {
            String canonical = ChantEngine.normalize(raw);
            List<String> forms = fullForms(raw);
            for (String form : forms) {
                // A form collects every username that produces it; two or more owners later mark
                // the form as ambiguous.
                candidates.computeIfAbsent(form, k -> new TreeSet<>()).add(canonical);
            }
            if (!forms.isEmpty()) {
                // The owner's own normalized name is also registered as one of its forms.
                candidates.computeIfAbsent(canonical, k -> new TreeSet<>()).add(canonical);
                // Near aliases come only from the full form, with one word replaced at a time.
                String[] parts = forms.get(0).split(" ");
                for (int i = 0; i < parts.length; i++) {
                    for (String alternative : NEAR.getOrDefault(parts[i], List.of())) {
                        String[] alias = parts.clone();
                        alias[i] = alternative;
                        near.computeIfAbsent(String.join(" ", alias),
                                k -> new TreeSet<>()).add(canonical);
                    }
                }
            }
        }
        HashSet<String> literalCompact = new HashSet<>();
        literalAddresses.forEach(literal -> literalCompact.add(literal.replace(" ", "")));

        TreeMap<String, String> unique = new TreeMap<>();
        TreeSet<String> blocked = new TreeSet<>();
        TreeSet<String> ambiguousOwners = new TreeSet<>();
        for (Map.Entry<String, Set<String>> entry : candidates.entrySet()) {
            String form = entry.getKey();
            Set<String> owners = entry.getValue();
            // TreeSet makes this the alphabetically first owner, which only matters when there is
            // exactly one owner.
            String owner = owners.iterator().next();
            String compact = form.replace(" ", "");
            // Example: form "dark knight" compacts to "darkknight". That clashes with a literal
            // "darkknight" only if the owner's compacted name differs from it.
            boolean literalConflict = literalCompact.contains(compact)
                    && !compact.equals(owner.replace(" ", ""));
            if (owners.size() == 1 && !literalConflict) {
                unique.put(form, owner);
            } else {
                blocked.add(form);
                // Every owner of a conflicting form is marked, not just the first one.
                ambiguousOwners.addAll(owners);
            }
        }
        // Any owner involved in an ambiguity loses all of its forms.
        candidates.forEach((form, owners) -> {
            // The shared form is already blocked; this pass also blocks the marked owners' other
            // forms, which would otherwise still be unique.
            if (owners.stream().anyMatch(ambiguousOwners::contains)) {
                blocked.add(form);
                unique.remove(form);
            }
        });
        TreeMap<String, Set<String>> scoped = new TreeMap<>();
        // Owner sets are kept whole, so a near alias with more than one owner is later treated as
        // ambiguous.
        near.forEach((form, owners) -> scoped.put(form, Set.copyOf(owners)));
        return new Index(Map.copyOf(unique), Set.copyOf(blocked), Map.copyOf(scoped),
                Set.copyOf(literalCompact));
    }

    public static boolean alternativeEligible(String heard, String grammar, Index index) {
        // The grammar's name part must be an indexed multi-word form whose compacted text equals
        // its canonical name. Both sides must parse to one non-accidental command with the same
        // action and phrase, and nothing after it.
        if (grammar.contains("[unk]")) {
            return false;
        }
        List<CursedSpeechCommands.Command> heardCommands =
                CursedSpeechCommands.parse(heard);
        List<CursedSpeechCommands.Command> grammarCommands =
                CursedSpeechCommands.parse(grammar);
        if (heardCommands.size() != 1 || grammarCommands.size() != 1) {
            return false;
        }
        CursedSpeechCommands.Command first = heardCommands.get(0);
        CursedSpeechCommands.Command second = grammarCommands.get(0);
        String x = first.before();
        String y = second.before();
        String suffix = " " + second.phrase();
        String target = index.names().get(y);
        if (target == null || !y.contains(" ") || !y.replace(" ", "").equals(target)
                || first.action() != second.action() || first.accidental()
                || second.accidental() || !first.phrase().equals(second.phrase())
                || !first.after().isBlank() || !second.after().isBlank()) {
            return false;
        }
        // Only these five actions can be corrected; every other action is rejected.
        switch (second.action()) {
            case APPROACH, FOLLOW, FREEZE, DEFEND, REPEL -> {
            }
            default -> {
                return false;
            }
        }
        // The whole normalized utterance must be exactly name plus phrase. The heard name must be
        // two to four lowercase words of 3 to 32 letters, with as many words as the target. It
        // must not already be known, blocked, a literal, a near alias of several owners, a general
        // address or a reference.
        if (!ChantEngine.normalize(heard).equals(x + suffix)
                || !ChantEngine.normalize(grammar).equals(y + suffix)
                || !x.matches("[a-z]{3,32}(?: [a-z]{3,32}){1,3}")
                || x.split(" ").length != y.split(" ").length
                || index.names().containsKey(x) || index.blocked().contains(x)
                || index.literals().contains(x.replace(" ", ""))
                || index.near().getOrDefault(x, Set.of()).size() > 1
                || CursedSpeechCommands.generalAddress(x)
                || CursedSpeechCommands.reference(x)) {
            return false;
        }
        List<String> targetParts = List.of(y.split(" "));
        for (String part : x.split(" ")) {
            // Rejects names containing negations, pronouns, filler or stop words. A word that is a
            // literal address is also rejected unless it is one of the target's words.
            if (List.of("not", "never", "dont", "cant", "cannot", "unless", "when", "if",
                    "did", "said", "say", "was", "were", "you", "your", "they", "their",
                    "all", "some", "the", "and", "but", "please", "hey", "just", "yes",
                    "stop", "without", "unknown").contains(part)
                    || index.literals().contains(part) && !targetParts.contains(part)) {
                return false;
            }
        }
        String[] spoken = x.split(" ");
        String[] expected = y.split(" ");
        int uncertain = 0;
        // Each word is compared with the target word at the same position. Exact, homophone and
        // near-vowel matches are free, and at most one other word may pass nearComponent.
        for (int i = 0; i < spoken.length; i++) {
            String aPart = spoken[i];
            String bPart = expected[i];
            if (aPart.equals(bPart)
                    || HOMOPHONES.getOrDefault(bPart, List.of()).contains(aPart)
                    || NEAR.getOrDefault(bPart, List.of()).contains(aPart)) {
                continue;
            }
            // At most one part may be a close but unlisted spelling.
            if (++uncertain > 1 || !nearComponent(aPart, bPart)) {
                return false;
            }
        }
        return true;
    }

    // True when both parts have at least four letters and differ by one edit,
    // or the longer one only adds two trailing letters.
    private static boolean nearComponent(String a, String b) {
        if (a.length() < 4 || b.length() < 4) {
            return false;
        }
        // Swapping makes a the shorter word, so the checks below only handle b being longer.
        if (a.length() > b.length()) {
            String swap = a;
            a = b;
            b = swap;
        }
        int gap = b.length() - a.length();
        // A length gap of two is allowed only as a pure suffix; any other gap of two or more
        // fails.
        if (gap == 2 && b.startsWith(a)) {
            return true;
        }
        if (gap > 1) {
            return false;
        }

        int i = 0;
        int j = 0;
        int edits = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) == b.charAt(j)) {
                i++;
                j++;
                continue;
            }
            if (++edits > 1) {
                return false;
            }
            // With equal lengths a mismatch is a substitution and both indexes advance. With a gap
            // of one it is an extra letter in b, so only j advances. Transposed letters count as
            // two edits.
            if (gap == 0) {
                i++;
            }
            j++;
        }
        // Letters left over at the end of b count as edits.
        return edits + (b.length() - j) <= 1;
    }

    /**
     * Returns the normalized text of the first qualifying alternative, not the corrected command,
     * or an empty string.
     */
    public static String corroborateAlternative(
            String heard, String grammar, Index index,
            List<SpeechAlternativePolicy.Hypothesis> alternatives) {
        if (!alternativeEligible(heard, grammar, index) || alternatives.isEmpty()) {
            return "";
        }
        double best = alternatives.get(0).score();
        if (!Double.isFinite(best)) {
            return "";
        }
        String accepted = "";
        for (SpeechAlternativePolicy.Hypothesis hypothesis :
                alternatives.subList(0, Math.min(3, alternatives.size()))) {
            if (!Double.isFinite(hypothesis.score())
                    || hypothesis.score() > best + 0.001
                    || best - hypothesis.score() > 1.5) {
                continue;
            }
            String candidate = ChantEngine.normalize(hypothesis.text());
            Decision decision = resolve(candidate, grammar, index);
            // Any ambiguous candidate cancels the whole result, even if an earlier one was
            // accepted.
            if (decision.ambiguous()) {
                return "";
            }
            if (!decision.corrected().isEmpty() && accepted.isEmpty()) {
                accepted = candidate;
            }
        }
        return accepted;
    }

    public static Decision resolve(String heard, String grammar, Index index) {
        if (index.names().isEmpty() && index.blocked().isEmpty()) {
            return new Decision("", false);
        }
        List<CursedSpeechCommands.Command> heardCommands =
                CursedSpeechCommands.parse(heard);
        // This runs before the "[unk]" check, so a blocked heard name is flagged as ambiguous even
        // when the grammar failed.
        if (heardCommands.size() == 1
                && index.blocked().contains(heardCommands.get(0).before())) {
            return new Decision("", true);
        }
        if (grammar.contains("[unk]")) {
            return new Decision("", false);
        }
        List<CursedSpeechCommands.Command> grammarCommands =
                CursedSpeechCommands.parse(grammar);
        if (heardCommands.size() != 1 || grammarCommands.size() != 1) {
            return new Decision("", false);
        }
        CursedSpeechCommands.Command first = heardCommands.get(0);
        CursedSpeechCommands.Command second = grammarCommands.get(0);
        if (first.action() != second.action()
                || first.accidental() || second.accidental()
                || !first.after().isBlank() || !second.after().isBlank()
                || !first.phrase().equals(second.phrase())) {
            return new Decision("", false);
        }
        switch (first.action()) {
            case APPROACH, FOLLOW, FREEZE, DEFEND, REPEL -> {
            }
            default -> {
                return new Decision("", false);
            }
        }
        String x = first.before();
        String y = second.before();
        String suffix = " " + first.phrase();
        if (!ChantEngine.normalize(heard).equals(x + suffix)
                || !ChantEngine.normalize(grammar).equals(y + suffix)) {
            return new Decision("", false);
        }
        // After the shape checks, a blocked name on either side makes the result ambiguous.
        if (index.blocked().contains(x) || index.blocked().contains(y)) {
            return new Decision("", true);
        }
        String canonical = index.names().get(x);
        String restricted = index.names().get(y);
        // The heard text and the grammar text name two different users, so neither can be picked.
        if (canonical != null && restricted != null && !canonical.equals(restricted)) {
            return new Decision("", true);
        }
        // Near path: the heard name is unknown, and the grammar name is a canonical target that
        // lists it as a near alias. It is corrected only with a single owner and no literal clash;
        // otherwise it is ambiguous.
        if (canonical == null && restricted != null
                && y.replace(" ", "").equals(restricted)
                && index.near().getOrDefault(x, Set.of()).contains(restricted)) {
            Set<String> owners = index.near().get(x);
            if (owners.size() == 1
                    && !index.literals().contains(x.replace(" ", ""))) {
                return new Decision(restricted + suffix, false);
            }
            return new Decision("", true);
        }
        // An unknown heard name with no near match, or one that belongs to a different user, gives
        // no rewrite.
        if (canonical == null || !canonical.equals(restricted)) {
            return new Decision("", false);
        }
        // Both sides already read as the canonical name, so there is nothing to rewrite.
        if (x.equals(canonical) && y.equals(canonical)) {
            return new Decision("", false);
        }
        return new Decision(canonical + suffix, false);
    }
}
