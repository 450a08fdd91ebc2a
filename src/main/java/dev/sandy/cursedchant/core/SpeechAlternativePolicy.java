/*
 * Decides whether a grammar result that differs from the heard text may be confirmed by the
 * recognizer's alternative hypotheses, and then checks those alternatives. eligible normalizes
 * both texts and accepts only three narrow shapes: the "all me" for "follow me" pair, a single
 * named movement order whose actor name differs, and a "do not move" order whose short actor name
 * is one letter off. corroborate reruns eligible, then scans at most the first three alternatives
 * scored near the first one and returns the normalized grammar text on a match. Every method is
 * static and keeps no state.
 */
package dev.sandy.cursedchant.core;

import java.util.List;

/** Pure recognizer-alternative eligibility for a grammar result that differs from the heard text. */
public final class SpeechAlternativePolicy {
    /** A complete hypothesis emitted by the recognizer. */
    public record Hypothesis(String text, double score) {}

    private SpeechAlternativePolicy() {}

    /**
     * Returns the part of value before suffix, or an empty string when value does not end with it;
     * "bob do not move" with suffix " do not move" gives "bob".
     */
    private static String actor(String value, String suffix) {
        return value.endsWith(suffix)
                ? value.substring(0, value.length() - suffix.length()) : "";
    }

    /**
     * Compares with all spaces removed, so "mister kay" matches "misterkay"; a blank value is
     * never known, even if addresses holds a blank entry.
     */
    private static boolean known(String value, List<String> addresses) {
        return !value.isBlank() && addresses.stream().anyMatch(address ->
                address.replace(" ", "").equals(value.replace(" ", "")));
    }

    /**
     * Accepts only same-length lowercase words of 3 or 4 letters that share the first letter and
     * differ in exactly one position, such as "tod" and "tom"; a pair that
     * SpeechTargeting.countDisagreement flags is still rejected.
     */
    private static boolean shortNameNearMiss(String heard, String expected) {
        if (heard.length() != expected.length() || heard.length() < 3 || heard.length() > 4
                || heard.charAt(0) != expected.charAt(0)
                || !heard.matches("[a-z]+") || !expected.matches("[a-z]+")) return false;
        int differences = 0;
        for (int i = 0; i < heard.length(); i++) if (heard.charAt(i) != expected.charAt(i)) differences++;
        return differences == 1 && !SpeechTargeting.countDisagreement(heard, expected);
    }

    /**
     * The grammar must parse to exactly one order with a movement action, not flagged accidental
     * and with nothing after it, whose actor is a known address; the heard text must end with the
     * same phrase but name a different actor.
     */
    private static boolean namedMovement(String heard, String grammar, List<String> addresses) {
        List<CursedSpeechCommands.Command> orders = CursedSpeechCommands.parse(grammar);
        if (orders.size() != 1) return false;
        CursedSpeechCommands.Command order = orders.get(0);
        switch (order.action()) {
            case APPROACH, FOLLOW, FREEZE, DEFEND, REPEL -> {}
            default -> { return false; }
        }
        String expected = order.before();
        // The grammar text must rebuild exactly as actor, space, phrase; any extra word makes it
        // ineligible.
        String suffix = " " + order.phrase();
        if (order.accidental() || !order.after().isBlank() || !known(expected, addresses)
                || !grammar.equals(expected + suffix) || !heard.endsWith(suffix)) return false;
        String actual = actor(heard, suffix);
        // The heard actor must be a 3 to 32 letter lowercase word other than the expected one, not
        // a general address or reference, not a listed filler word, and not in count disagreement
        // with the expected actor.
        if (actual.equals(expected) || !actual.matches("[a-z]{3,32}")
                || CursedSpeechCommands.generalAddress(actual) || CursedSpeechCommands.reference(actual)
                || List.of("yes", "hey", "they", "just", "please", "sorry", "okay", "well", "listen",
                "all", "some", "not", "the", "and", "but").contains(actual)
                || SpeechTargeting.countDisagreement(actual, expected)) return false;
        // Parsing the heard text freely must give the same single action with this actor and
        // nothing after it, so the phrase really is an order to the misheard name.
        List<CursedSpeechCommands.Command> free = CursedSpeechCommands.parse(heard);
        if (free.size() != 1 || free.get(0).action() != order.action()
                || !free.get(0).before().equals(actual) || !free.get(0).after().isBlank()) return false;
        // An expected actor that is the plural of another known address is not bridged.
        if (addresses.stream().anyMatch(address -> !address.equals(expected)
                && SpeechTargeting.plural(address).equals(expected))) return false;
        // The heard actor must not occur inside any known address.
        return addresses.stream().noneMatch(address ->
                address.replace(" ", "").contains(actual));
    }

    /**
     * True when this complete result may be checked against the recognizer's alternatives.
     */
    public static boolean eligible(String heard, String grammar, List<String> addresses) {
        // An [unk] marker disqualifies the grammar text outright; this runs on the raw text,
        // before normalization.
        if (grammar.contains("[unk]")) return false;
        heard = ChantEngine.normalize(heard);
        grammar = ChantEngine.normalize(grammar);
        // Identical texts need no corroboration, and blank ones have nothing to compare.
        if (heard.isBlank() || grammar.isBlank() || heard.equals(grammar)) return false;
        // The one fixed pair, allowed only while "all" is not itself a known address.
        if (heard.equals("all me") && grammar.equals("follow me") && !known("all", addresses))
            return true;
        if (namedMovement(heard, grammar, addresses)) return true;
        // Last shape: a grammar "X do not move" whose heard text ends in " do not know" or " do
        // not move"; if neither suffix fits, actual stays empty and the length check in
        // shortNameNearMiss rejects it.
        String expected = actor(grammar, " do not move");
        String actual = actor(heard, " do not know");
        if (actual.isEmpty()) actual = actor(heard, " do not move");
        // expected must be a known address and actual must not, so a swap between two real
        // addresses is never bridged.
        return known(expected, addresses) && !known(actual, addresses)
                && !CursedSpeechCommands.reference(actual) && shortNameNearMiss(actual, expected);
    }

    /**
     * Returns the normalized grammar phrase when one of the top three alternatives, scored close to
     * the best one, matches it; otherwise an empty string.
     */
    public static String corroborate(String heard, String grammar, List<String> addresses,
                                     List<Hypothesis> alternatives) {
        // Eligibility is checked again here, so callers may pass any pair; an empty list or a
        // non-finite first score yields "".
        if (!eligible(heard, grammar, addresses) || alternatives.isEmpty()) return "";
        String expected = ChantEngine.normalize(grammar);
        // The first entry is the reference score; the list's order is taken as given.
        double best = alternatives.get(0).score();
        if (!Double.isFinite(best)) return "";
        // Only the first three entries are scanned, the reference included. With best -10.0, an
        // item at -11.2 passes (gap 1.2), one at -11.6 is skipped (gap 1.6), and one at -9.9995
        // passes as a tie.
        for (Hypothesis item : alternatives.subList(0, Math.min(3, alternatives.size()))) {
            // Scores within a small tolerance above the best count as ties; far lower ones are skipped.
            if (!Double.isFinite(item.score()) || item.score() > best + 0.001
                    || best - item.score() > 1.5) continue;
            String alternative = ChantEngine.normalize(item.text());
            // A match is the exact grammar text or, for a "do not move" grammar, the same actor
            // followed by "do not know", mirroring the mishearing that eligible accepts.
            if (alternative.equals(expected)
                    || (expected.endsWith(" do not move") && alternative.equals(
                    actor(expected, " do not move") + " do not know"))) return expected;
        }
        return "";
    }
}
