/*
 * Tests VoiceChantAliases. parse reads a field of the form "written | spoken", where the optional
 * spoken alias is how the recognizer may hear the written words. build turns phrase sequences into
 * a Grammar whose resolve maps an utterance back to the written chant text. The tests also show
 * which fields are refused and that an alias claimed by two written forms is blocked.
 */
package dev.sandy.cursedchant.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.sandy.cursedchant.core.VoiceChantAliases.Phrase;

class VoiceChantAliasesTest {
    @Test
    void writtenAndSpokenFormsMapBackToTheWrittenChant() {
        VoiceChantAliases.Field field = VoiceChantAliases.parse("Ryomen Sukuna | rio men sue kuna");
        // The written form is lower-cased, and editValue rebuilds the edit text as "canonical |
        // spoken".
        assertEquals("ryomen sukuna", field.canonical());
        assertEquals("ryomen sukuna | rio men sue kuna", VoiceChantAliases.editValue(field.canonical(), field.spokenAs()));
        // An alias equal to the written form after lower-casing is dropped, leaving an empty
        // spokenAs.
        assertEquals("", VoiceChantAliases.parse("Red | red").spokenAs());
        VoiceChantAliases.Grammar grammar = VoiceChantAliases.build(List.of(List.of(
                new Phrase("open", ""), new Phrase("red", ""), new Phrase("door", ""))));
        // resolve ignores case and also accepts a leading part of a sequence, so "open red"
        // resolves to itself.
        assertEquals("open red door", grammar.resolve("Open red door"));
        assertEquals("open red", grammar.resolve("open red"));
    }

    @Test
    void badFieldsAndCommandClashesAreRefused() {
        // The following fields are refused: more than one bar, an empty side on either side of the
        // bar, and an alias that collides with the "maximum output" command. validateSequence also
        // refuses a sequence that spells out "simple domain".
        assertThrows(IllegalArgumentException.class, () -> VoiceChantAliases.parse("red | blue | green"));
        assertThrows(IllegalArgumentException.class, () -> VoiceChantAliases.parse("red |"));
        assertThrows(IllegalArgumentException.class, () -> VoiceChantAliases.parse(" | red"));
        assertThrows(IllegalArgumentException.class, () -> VoiceChantAliases.parse("red | maximum output"));
        assertThrows(IllegalArgumentException.class, () -> VoiceChantAliases.validateSequence(List.of(
                new Phrase("simple", ""), new Phrase("domain", ""))));
    }

    @Test
    void anUtteranceClaimedByTwoWrittenFormsIsBlocked() {
        VoiceChantAliases.Grammar grammar = VoiceChantAliases.build(List.of(
                List.of(new Phrase("red", "rat")), List.of(new Phrase("blue", "rat"))));
        // Because "rat" is claimed by both "red" and "blue", it resolves to the empty string,
        // while each written form still resolves to itself.
        assertEquals("", grammar.resolve("rat"));
        assertEquals("red", grammar.resolve("red"));
    }
}
