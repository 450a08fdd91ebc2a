/*
 * Checks that CursedSpeechCommands.typed turns a chat line into spoken orders, each with an Action
 * and the text in front of the order word. It also checks that slash commands, overlong lines and
 * ordinary chat yield no orders.
 */
package dev.sandy.cursedchant.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.sandy.cursedchant.core.CursedSpeechCommands.Action;
import dev.sandy.cursedchant.core.CursedSpeechCommands.Command;

class CursedSpeechCommandsTest {
    @Test
    void typedOrdersNameTheirActionAndAddressee() {
        // "Steve" in the name list does not appear in the line. The addressee comes back as
        // "zombie", lower-cased and without the comma.
        List<Command> stop = CursedSpeechCommands.typed("Zombie, stop!", List.of("Steve"));
        assertEquals(Action.FREEZE, stop.get(0).action());
        assertEquals("zombie", stop.get(0).before());
        assertEquals(Action.BLIND, CursedSpeechCommands.typed("go blind", List.of()).get(0).action());
        assertEquals(Action.APPROACH, CursedSpeechCommands.typed("come here", List.of()).get(0).action());
    }

    @Test
    void commandsSlashesAndOverlongTextAreNotOrders() {
        assertTrue(CursedSpeechCommands.typed("/cfvc status", List.of()).isEmpty());
        // "stop " repeated 60 times is 300 characters long, which is too long to be read as orders
        // even though every word is an order word.
        assertTrue(CursedSpeechCommands.typed("stop ".repeat(60), List.of()).isEmpty());
        assertTrue(CursedSpeechCommands.typed("nice weather today", List.of()).isEmpty());
    }
}
