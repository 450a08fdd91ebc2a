/*
 * Stateless checks that decide whether a spoken order may attack and with which move: distance
 * bounds for hunter and caster, which native slots may be aimed, parsing of an addon approval
 * list, and first-match selection over a move list. choose and chooseDiscovered both return the
 * first qualifying Move in list order, so the caller's ordering sets priority; null means no move
 * fits.
 */
package dev.sandy.cursedchant.core;

import java.util.List;

/** Pure target ordering and cast eligibility for native and addon moves. */
public final class SpeechAttackPlan {
    private SpeechAttackPlan() {}

    /** Checks the hunter's and the caster's squared distances against the cast range. */
    public static boolean huntDistanceAllowed(double hunterMovedSquared,
                                              double casterMovedSquared, double range) {
        // Any non-finite or negative input, or a range of zero or less, rejects the hunt.
        if (!Double.isFinite(range) || range <= 0 || !Double.isFinite(hunterMovedSquared)
                || !Double.isFinite(casterMovedSquared) || hunterMovedSquared < 0
                || casterMovedSquared < 0) return false;
        // With range 30 the squared bounds are 256 for the hunter and 900 for the caster; with
        // range 10 both are 100.
        double mobileBound = Math.min(16, range);
        // The hunter is held to at most 16 blocks; the caster only to the full range.
        return hunterMovedSquared <= mobileBound * mobileBound
                && casterMovedSquared <= range * range;
    }

    /** Native slots that may be directed at a target. */
    public static boolean directedNativeMove(int slot) {
        // A fixed set of slot ids; every other id is never a directed native move.
        return slot == 1 || slot == 3 || slot == 4
                || slot == 26 || slot == 27 || slot == 101 || slot == 103 || slot == 104;
    }

    /** Maximum distance for a native slot. */
    public static double nativeRange(int slot) { return slot == 27 ? 3.0 : 16.0; }

    /** Strictly validates a bounded "technique=name;..." approval list for one technique. */
    public static boolean approvedAddon(String approvals, String slot, String technique) {
        // A null list, one over 4096 characters, or a blank slot or technique is rejected before
        // any parsing.
        if (approvals == null || approvals.length() > 4096 || slot.isBlank() || technique.isBlank()) {
            return false;
        }
        String normalized = ChantEngine.normalize(technique);
        // Domain techniques, any name whose normalized form contains "domain", and "infinity" are
        // never approved, whatever the list says.
        if (CursedSpeechCommands.registeredDomain(technique) || normalized.contains("domain")
                || normalized.equals("infinity")) return false;
        // The limit of 65 means at most 64 entries are read separately; everything after that
        // stays joined in the 65th piece.
        for (String entry : approvals.split(";", 65)) {
            int split = entry.indexOf('=');
            // An entry matches when the text before its first '=' trims to exactly slot and the
            // rest normalizes to the technique; entries with no '=' or an empty key are skipped.
            if (split > 0 && entry.substring(0, split).trim().equals(slot)
                    && ChantEngine.normalize(entry.substring(split + 1)).equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    /** A named technique that may receive an order. */
    public record Move(int id, String name, boolean ready, double range,
                       boolean approvedAddon) {}

    /** Picks the first ready directed native or approved addon move in range of a visible target. */
    public static Move choose(List<Move> moves, double distance, boolean visibleNow) {
        // An unseen target or a non-finite or negative distance yields null before any move is
        // examined.
        if (!visibleNow || !Double.isFinite(distance) || distance < 0) return null;
        // The range check is inclusive: a move with range 16 still fires at distance exactly 16.
        return moves.stream()
                // Addon slots 113 to 118 count only when approved.
                .filter(m -> m.ready() && (directedNativeMove(m.id()) || m.id() >= 113
                        && m.id() <= 118 && m.approvedAddon()) && distance <= m.range())
                .findFirst().orElse(null);
    }

    /** Picks the first ready discovered move in range of a visible target. */
    public static Move chooseDiscovered(List<Move> moves, double distance, boolean visibleNow) {
        // Discovered moves skip the slot list and approval: any positive id with a finite range
        // qualifies, checked inclusively.
        if (!visibleNow || !Double.isFinite(distance) || distance < 0) return null;
        return moves.stream()
                .filter(m -> m.ready() && m.id() > 0 && Double.isFinite(m.range())
                        && distance <= m.range())
                .findFirst().orElse(null);
    }
}
