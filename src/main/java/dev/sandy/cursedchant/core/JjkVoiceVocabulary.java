/*
 * Produces spellings of chant phrases that a speech recognizer is more likely to hear. A fixed
 * alias table maps hard-to-recognize terms to English-sounding respellings. pronounce substitutes
 * these respellings into the normalized phrase to build up to twenty variants. It then uses
 * hasMissingWord to drop every variant that still contains an out-of-vocabulary token. Both tables
 * are filled once during class initialization and never change afterward, so neither method keeps
 * any state between calls.
 */
package dev.sandy.cursedchant.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JjkVoiceVocabulary {
    /**
     * Caps the variant set, and the untouched normalized phrase counts toward it. The cap is
     * checked before each add, so at most 19 substitutions are ever attempted. It applies before
     * filtering, so the returned list can be shorter than this.
     */
    private static final int MAX_VARIANTS = 20;
    /**
     * Keys are normalized source terms of one or more words, and each value is that term's
     * respellings in order.
     */
    private static final Map<String, List<String>> ALIASES;

    // Words the recognizer cannot hear directly; phrases containing them are dropped from the spoken forms.
    private static final Set<String> KNOWN_OOV = Set.of("paramita", "mahoraga", "ryoiki", "ryouiki",
            "tenkai", "fukuma", "mizushi", "muryo", "kusho", "muryokusho", "muryoukuusho", "shikigami", "kokusen",
            "murasaki", "kyoshiki", "sukuna", "uzumaki", "mahito", "jihei", "endonka", "ryomen", "kashimo", "jujutsu",
            "gojo", "zenin", "shomyo", "kenjaku", "makora", "dharmachakra", "tenjo", "tenga", "yuiga", "dokuson",
            "tengen", "fushiguro", "skandha", "enmaten", "kekkai", "gokumonkyou", "nue", "inumaki", "yuta", "nobara",
            "geto", "hakari", "choso", "nanami", "itadori", "kaisen", "jogo");

    static {
        // Insertion order is kept on purpose: pronounce sorts with a stable sort, so keys of equal
        // length are tried in the order they are declared here.
        Map<String, List<String>> presets = new LinkedHashMap<>();
        add(presets, "paramita", "pair a meter", "para me ta", "parameter", "perimeter", "a meter", "para meter");
        add(presets, "mahoraga", "ma ho ra ga", "mah ho rah gah", "me ho ra ga", "may raga",
                "maha raga", "my horror ga", "ma horror ga");
        add(presets, "makora", "ma core ah", "my core ah");
        // This entry and the next share spoken forms; if both match, duplicate results collapse in
        // pronounce's LinkedHashSet.
        add(presets, "ryoiki tenkai", "ree oh key ten kai", "real key ten guy", "rio key ten kai");
        add(presets, "ryouiki tenkai", "ree oh key ten kai", "real key ten guy");
        add(presets, "fukuma mizushi", "foo kuma me sushi", "foo come a me sushi", "few kuma me sushi");
        add(presets, "muryo kusho", "moo real cool show", "muriel coo show", "moo rio koo show", "moo rio show");
        add(presets, "muryokusho", "moo real cool show", "muriel coo show");
        add(presets, "muryoukuusho", "moo real cool show", "muriel coo show");
        add(presets, "jihei endonka", "gee hay and on car", "gee hey en don ka");
        add(presets, "shikigami", "she key gah me", "she key gummy", "she key got me",
                "shaky gummy", "shaky got me");
        add(presets, "kokusen", "coco sen", "cocoa send", "coco sun");
        add(presets, "murasaki", "murray sake", "mura sake", "merry sake");
        add(presets, "kyoshiki murasaki", "key oh she key murray sake", "key oh she key mura sake");
        add(presets, "sukuna", "sue kuna", "sue coon ah", "sue gonna");
        add(presets, "ryomen sukuna", "ree oh men sue kuna", "ree oh men sue gonna");
        add(presets, "mahito", "ma he toe", "ma heat oh");
        add(presets, "uzumaki", "you zoo my key", "oo zoo maki");
        add(presets, "kenjaku", "ken jack o", "ken jack you");
        add(presets, "kashimo", "cash emo", "cash he mo");
        add(presets, "jujutsu", "ju jitsu", "jujitsu", "jew jitsu", "jew jew sue");
        add(presets, "nue", "noo eh", "nu eh");
        add(presets, "inumaki", "in noo ma key", "in nu ma ki");
        add(presets, "yuta", "you ta", "you tah");
        add(presets, "nobara", "no ba ra", "no bar ra");
        add(presets, "geto", "get toe");
        add(presets, "hakari", "ha car ree", "hah kari");
        add(presets, "choso", "cho so", "choe so");
        add(presets, "nanami", "na na me", "nan nami");
        add(presets, "itadori", "i ta dor ree");
        add(presets, "kaisen", "kai sen", "kay sen");
        add(presets, "jogo", "joe go", "jo go");
        add(presets, "gojo", "go joe", "go jo");
        add(presets, "zenin", "zen in", "zen inn");
        add(presets, "shomyo", "show me oh", "show me yo");
        // This key is not in KNOWN_OOV, so a phrase containing it keeps its original form beside
        // the respellings.
        add(presets, "fuga", "fugue", "foo ga");
        add(presets, "tengen", "ten gen", "ten again");
        add(presets, "fushiguro", "foo she guru", "foo she go row");
        add(presets, "dharmachakra", "dharma chakra", "dharma shock ra");
        add(presets, "skandha", "scan the", "scanned a");
        add(presets, "enmaten", "en ma ten", "in my ten");
        add(presets, "kekkai", "kay kai", "cake eye");
        add(presets, "gokumonkyou", "go coo mon key oh", "go cool monkey oh");
        add(presets, "tenjo tenga yuiga dokuson",
                "ten joe ten ga you ee ga do coo son");
        // Both the map and its List.of values are immutable, so callers can never alter the table.
        ALIASES = Collections.unmodifiableMap(presets);
    }

    /**
     * Stores an immutable copy of the aliases. A later call for the same source would replace the
     * earlier entry, and List.of rejects a null alias.
     */
    private static void add(Map<String, List<String>> map, String source, String... aliases) {
        map.put(source, List.of(aliases));
    }

    private JjkVoiceVocabulary() {
    }

    /**
     * Matching is by whole token on the normalized phrase split at single spaces, so a known word
     * glued to extra letters does not count. Null or blank input counts as having no missing word.
     */
    public static boolean hasMissingWord(String phrase) {
        if (phrase == null || phrase.isBlank()) {
            return false;
        }
        for (String token : ChantEngine.normalize(phrase).split(" ")) {
            if (KNOWN_OOV.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "ryoiki tenkai" matches its own key and gains three respellings. No shorter key
     * matches it. The original is then filtered out because it contains listed tokens, so only the
     * three respellings are returned.
     */
    public static List<String> pronounce(String canonical) {
        String text = ChantEngine.normalize(canonical);
        if (text.isBlank()) {
            return List.of();
        }

        LinkedHashSet<String> forms = new LinkedHashSet<>();
        // The original goes in first, so if it survives filtering it is the first element of the
        // result.
        forms.add(text);
        List<Map.Entry<String, List<String>>> sorted = new ArrayList<>(ALIASES.entrySet());
        // Longer terms first so multi-word phrases are replaced before their single words.
        sorted.sort((left, right) -> Integer.compare(right.getKey().length(), left.getKey().length()));

        for (Map.Entry<String, List<String>> term : sorted) {
            // A snapshot is needed because adding to forms while iterating it would throw
            // ConcurrentModificationException. Forms made by one term are not rescanned for that
            // same term, but later, shorter terms do see them, so substitutions can stack.
            List<String> snapshot = new ArrayList<>(forms);
            for (String phrase : snapshot) {
                // Padding both sides with spaces limits matches to whole words, so a key never
                // matches inside a longer word.
                String padded = " " + phrase + " ";
                String needle = " " + term.getKey() + " ";
                if (!padded.contains(needle)) {
                    continue;
                }
                for (String spoken : term.getValue()) {
                    if (forms.size() >= MAX_VARIANTS) {
                        break;
                    }
                    // String.replace swaps every occurrence of the term in the phrase, not just
                    // the first.
                    forms.add(padded.replace(needle, " " + spoken + " ").trim());
                }
                // This stops the scan of the current snapshot only. Later terms still loop, but
                // the size check blocks any further growth.
                if (forms.size() >= MAX_VARIANTS) {
                    break;
                }
            }
        }

        // Filtering comes after the cap, so variants discarded here still took slots that other
        // respellings might have used.
        List<String> safe = new ArrayList<>();
        for (String form : forms) {
            if (!hasMissingWord(form)) {
                safe.add(form);
            }
        }
        return List.copyOf(safe);
    }
}
