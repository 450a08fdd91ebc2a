/*
 * Collects the results of one spoken utterance and turns them into at most one control command
 * when finish is called. Each grammarFinished call records the command and the keyword it heard,
 * and flags a conflict when they disagree. finish joins that command with the free-form result,
 * then resets everything except pending. pending lets "maximum", "max" or "normal" spoken alone be
 * completed by "output" in the very next utterance.
 */
package dev.sandy.cursedchant.voice;

import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.SpeechCommandGuard;

import java.util.List;

final class VoiceControlWindow {
    private String candidate = "";
    private String part = "";
    /**
     * Keyword carried over from the previous finish, stamped with pendingAt; it is only honoured
     * by the next finish, and only within 1,800 ms.
     */
    private String pending = "";
    private boolean conflict;
    private boolean unknown;
    private long pendingAt;

    /**
     * Unknown tokens are kept separate and never used to complete a command.
     */
    void grammarFinished(String result) {
        String normalized = ChantEngine.normalize(result);
        if (result.contains("[unk]")) unknown = true;
        if (List.of("maximum", "max", "normal", "output").contains(normalized)) {
            // Two different keywords in one window, such as "max" then "normal", mark the window
            // as conflicting.
            if (!part.isEmpty() && !part.equals(normalized)) conflict = true;
            part = normalized;
        }
        String command = SpeechCommandGuard.canonicalCommand(result);
        if (command.isEmpty()) return;
        // The first command is kept, but the conflict flag makes finish return "" for the whole
        // window.
        if (!candidate.isEmpty() && !candidate.equals(command)) {
            conflict = true;
            return;
        }
        candidate = command;
    }

    String finish(String freeResult) { return finish(freeResult, System.nanoTime() / 1_000_000L); }

    String finish(String freeResult, long now) {
        String normalizedFree = ChantEngine.normalize(freeResult);
        // A conflict yields no command; an unknown token blanks the grammar candidate, so only the
        // free result can complete a command.
        String command = conflict ? "" : SpeechCommandGuard.completedControl(unknown ? "" : candidate, freeResult);
        String oldPending = pending;
        // now >= pendingAt rejects a clock that went backwards; the carried-over word is honoured
        // from 0 through 1,800 ms after it was stored.
        boolean pendingReady = !oldPending.isEmpty() && now >= pendingAt && now - pendingAt <= 1_800L;
        // Cleared before the branches, so a stored word lives through exactly one later finish.
        pending = "";
        if (command.isEmpty() && !conflict && !unknown) {
            // For example, "max" at t=1000 stores pending "max"; "output" at t=2500 is within
            // 1,500 ms and yields canonicalCommand("max output").
            if (pendingReady && part.equals("output")
                    && List.of("output", "out put", "up it", "put").contains(normalizedFree)) {
                command = SpeechCommandGuard.canonicalCommand(oldPending + " output");
            } else if (List.of("maximum", "max", "normal").contains(part) && part.equals(normalizedFree)) {
                pending = part;
                pendingAt = now;
            }
        }
        candidate = "";
        part = "";
        conflict = false;
        unknown = false;
        return command;
    }

    void clear() {
        candidate = "";
        part = "";
        pending = "";
        conflict = false;
        unknown = false;
    }
}
