/*
 * Draws the resistance prompt panel, scaled and centered on screen, each frame. It uses a server
 * prompt, the local elapsed tick count, the index of the next expected input and the partial tick.
 * render() rebuilds a SpeechResistance.Plan, then draws the frame, the phrase, a status line, a
 * body specific to the mode, a remaining-time bar and an instruction inside one pose block that it
 * closes at the end. The body helpers share fractional time (elapsed plus partial) and take beat
 * times, key display and circle geometry from SpeechResistance, so the animation follows the
 * plan's own schedule. A negative elapsed value marks the countdown before input starts.
 */
package dev.sandy.cursedchant.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.sandy.cursedchant.ChantNetwork;
import dev.sandy.cursedchant.core.SpeechResistance;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Server-driven resistance HUD: a classic key input or one of three rhythm layers. */
final class ResistanceHud {
    private static final int PANEL = 0xF0191721;
    private static final int TRACK = 0xFF343140;
    private static final int WHITE = 0xFFF6EAF0;
    private static final int RED = 0xFFFF657F;
    private static final int GOLD = 0xFFFFD38A;
    private static final int GREEN = 0xFF6CDAAB;
    /**
     * One ARGB colour per lane, in W, A, S, D order.
     */
    private static final int[] LANES = {0xFF84C8F3, 0xFFE89CC2, 0xFF9ADABF, 0xFFE6BA83};

    private ResistanceHud() {}

    static void render(GuiGraphics gfx, Font font, ChantNetwork.ResistancePrompt prompt,
                       int elapsed, int index, float partial) {
        // kind is an ordinal, so prompt.kind() must be within the range of Kind.values().
        SpeechResistance.Plan plan = new SpeechResistance.Plan(
            SpeechResistance.Kind.values()[prompt.kind()], prompt.keys(), prompt.duration(),
            prompt.reveal(), prompt.interval(), prompt.window());
        double time = elapsed + partial;
        // Scale the panel around the screen center.
        float scale = SpeechResistance.hudScale(gfx.m_280182_(), gfx.m_280206_());
        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        // After this, all coordinates are panel-local around (0, 0); the panel spans -111..111 by
        // -76..76 before scaling.
        pose.m_252880_(gfx.m_280182_() / 2.0F, gfx.m_280206_() / 2.0F, 0.0F);
        pose.m_85841_(scale, scale, 1.0F);

        // Draws a 1-pixel border, then the panel body, then a 3-pixel red stripe on the left edge.
        gfx.m_280509_(-111, -76, 111, 76, 0xE07C354B);
        gfx.m_280509_(-110, -75, 110, 75, PANEL);
        gfx.m_280509_(-110, -75, -107, 75, RED);

        // The chant phrase is fitted to the panel width and sways slightly.
        String phrase = prompt.phrase().toUpperCase(Locale.ROOT);
        // The phrase is scaled to fit 194 pixels, capped at 1.4. A 97-pixel phrase is drawn at
        // 1.4; a 388-pixel phrase is drawn at 0.5.
        float titleScale = Math.min(1.40F, 194.0F / Math.max(1, font.m_92895_(phrase)));
        pose.m_85836_();
        // The sway is at most 2 pixels each way and uses fractional time, so it moves smoothly
        // between ticks.
        pose.m_252880_((float) Math.sin(time * 2.3D) * 2.0F, -66.0F, 0.0F);
        pose.m_85841_(titleScale, titleScale, 1.0F);
        center(gfx, font, phrase, 0, 0, RED);
        // This inner block closes here, so the sway and the title scale affect only the phrase.
        pose.m_85849_();

        // The countdown is rounded up to whole groups of 20 ticks: elapsed -1 shows 1, -20 shows
        // 1, and -21 shows 2.
        String intro = elapsed < 0 ? "GET READY  " + Math.max(1, ((-elapsed + 19) / 20)) : "RESIST  /  " + plan.kind().name();
        center(gfx, font, intro, 0, -48, WHITE);
        switch (plan.kind()) {
            case RHYTHM -> rhythm(gfx, font, plan, index, time);
            case TIMING -> timing(gfx, font, plan, index, time);
            case CIRCLES -> circles(gfx, font, plan, index, time);
            // REACTION, MEMORY and any other kind use the key row.
            default -> keys(gfx, font, plan, index, elapsed);
        }

        // Remaining-time bar.
        double remaining = Math.max(0.0D, Math.min(1.0D, 1.0D - time / plan.duration()));
        gfx.m_280509_(-96, 51, 96, 55, TRACK);
        gfx.m_280509_(-96, 51, -96 + (int) (192.0D * remaining), 55, RED);
        String message = elapsed < 0 ? "Prepare to resist" : switch (plan.kind()) {
            case REACTION -> "Press the revealed key";
            case MEMORY -> elapsed < plan.reveal() ? "Memorize the keys" : "Repeat the hidden sequence";
            case RHYTHM -> "Hit notes as they reach the line";
            case CIRCLES -> "Click the circle when the ring closes";
            case TIMING -> "Press the key inside the gold arc";
            default -> "Press the keys in order";
        };
        center(gfx, font, message, 0, 62, 0xFFCFB9CB);
        // Closes the outer pose block opened before the panel; both blocks must stay paired.
        pose.m_85849_();
    }

    private static void keys(GuiGraphics gfx, Font font, SpeechResistance.Plan plan, int index, int elapsed) {
        // displayKeys decides what each box shows from the kind, the reveal time and elapsed, so
        // the number of boxes follows its string rather than plan.keys().
        String keys = SpeechResistance.displayKeys(plan.kind(), plan.keys(), plan.reveal(), elapsed);
        int size = 32;
        int gap = 4;
        for (int i = 0; i < keys.length(); i++) {
            // Boxes are 36 pixels apart and centered; with 4 keys they start at -72, -36, 0 and
            // 36.
            int x = i * (size + gap) - keys.length() * (size + gap) / 2;
            // Accepted keys are green and the next key is red, but only once the countdown is
            // over; the rest use the track colour.
            int fill = i < index ? GREEN : i == index && elapsed >= 0 ? RED : TRACK;
            gfx.m_280509_(x, -16, x + size, 17, fill);
            gfx.m_280509_(x + 2, -14, x + size - 2, 15, 0xFF272332);
            center(gfx, font, keys.substring(i, i + 1), x + size / 2, -4, i < index ? GREEN : WHITE);
        }
        center(gfx, font, index + " / " + keys.length(), 0, 30, WHITE);
    }

    private static void rhythm(GuiGraphics gfx, Font font, SpeechResistance.Plan plan, int index, double time) {
        String lanes = "WASD";
        int laneSize = 31;
        int laneGap = 2;
        for (int lane = 0; lane < 4; lane++) {
            // The lanes start at -65, -32, 1 and 34, and the last one ends at 65.
            int x = -65 + lane * (laneSize + laneGap);
            gfx.m_280509_(x, -33, x + laneSize, 29, TRACK);
            gfx.m_280509_(x, 19, x + laneSize, 21, 0xFFE8C3D2);
            center(gfx, font, lanes.substring(lane, lane + 1), x + laneSize / 2, 34, LANES[lane]);
        }
        // Notes fall toward the hit line over the last 18 ticks before their beat.
        for (int i = index; i < plan.keys().length(); i++) {
            int lane = lanes.indexOf(plan.keys().charAt(i));
            int x = -65 + lane * (laneSize + laneGap);
            double delta = SpeechResistance.beat(plan, i) - time;
            // A note is drawn only from 18 ticks before its beat until plan.window() ticks after
            // it.
            if (delta > 18.0D || delta < -plan.window()) continue;
            int lineY = 20;
            // The note is placed 53 pixels above the line at delta 18, 26 pixels above at delta 9,
            // and on the line at 0 or after.
            int y = Math.max(-33, Math.min(lineY, lineY - (int) (delta * 53.0D / 18.0D)));
            // Only the next expected note turns gold, and only while it is within the hit window
            // after the countdown.
            int fill = time >= 0.0D && Math.abs(delta) <= plan.window() && i == index ? GOLD : LANES[lane];
            gfx.m_280509_(x + 3, y - 3, x + laneSize - 3, y + 4, fill);
        }
    }

    private static void timing(GuiGraphics gfx, Font font, SpeechResistance.Plan plan, int index, double time) {
        double twoCycles = plan.interval() * 2.0D;
        // The needle makes one turn per two intervals, starting at the top; time is clamped so it
        // stays there during the countdown.
        double angle = 2.0D * Math.PI * Math.max(0.0D, time) / twoCycles - Math.PI / 2.0D;
        for (int i = 0; i < 80; i++) {
            double theta = 2.0D * Math.PI * i / 80.0D - Math.PI / 2.0D;
            double beat = i * twoCycles / 80.0D;
            // Dots whose beat lies within the window of one interval form the gold arc at the
            // bottom. With interval 20 and window 2, each dot is 0.5 ticks, so dots 36 to 44 are
            // gold.
            int fill = Math.abs(beat - plan.interval()) <= plan.window() ? GOLD : TRACK;
            dot(gfx, (int) Math.round(29.0D * Math.cos(theta)), (int) Math.round(29.0D * Math.sin(theta)), fill, 2);
        }
        dot(gfx, (int) Math.round(29.0D * Math.cos(angle)), (int) Math.round(29.0D * Math.sin(angle)), WHITE, 3);
        // The key turns green once any input has been accepted.
        center(gfx, font, plan.keys(), 0, -4, index > 0 ? GREEN : WHITE);
    }

    private static void circles(GuiGraphics gfx, Font font, SpeechResistance.Plan plan, int index, double time) {
        // When every circle is done, only the status text is shown.
        if (index >= plan.keys().length()) {
            center(gfx, font, "RESISTING...", 0, -4, GREEN);
            return;
        }
        char key = plan.keys().charAt(index);
        int x = SpeechResistance.circleX(key);
        int y = SpeechResistance.circleY(key);
        int radius = SpeechResistance.circleRadius(plan);
        // The circle turns gold while the current time is within the window of this circle's beat.
        boolean hit = time >= 0.0D && Math.abs(time - SpeechResistance.beat(plan, index)) <= plan.window();
        int color = hit ? GOLD : RED;
        disk(gfx, x, y, radius, color);
        // The darker inner disk leaves a 2-pixel coloured band.
        disk(gfx, x, y, radius - 2, 0xFF483040);
        ring(gfx, x, y, SpeechResistance.approachRadius(plan, index, time), color);
        center(gfx, font, Integer.toString(index + 1), x, y - 4, WHITE);
        center(gfx, font, (index + 1) + " / " + plan.keys().length(), 0, 34, WHITE);
    }

    private static void disk(GuiGraphics gfx, int x, int y, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // Each row's half-width is truncated; at radius 5 and dy 3 it is 4, so the row covers
            // x-4 to x+4.
            int dx = (int) Math.sqrt(radius * radius - dy * dy);
            gfx.m_280509_(x - dx, y + dy, x + dx + 1, y + dy + 1, color);
        }
    }

    private static void ring(GuiGraphics gfx, int x, int y, double radius, int color) {
        for (int i = 0; i < 80; i++) {
            double theta = 2.0D * Math.PI * i / 80.0D;
            // The outline is 80 dots, each a 3-by-3 square, spaced evenly around the radius.
            dot(gfx, x + (int) Math.round(radius * Math.cos(theta)), y + (int) Math.round(radius * Math.sin(theta)), color, 1);
        }
    }

    private static void dot(GuiGraphics gfx, int x, int y, int color, int size) {
        // Draws a filled square of side 2 * size + 1 centered on (x, y).
        gfx.m_280509_(x - size, y - size, x + size + 1, y + size + 1, color);
    }

    private static void center(GuiGraphics gfx, Font font, String text, int x, int y, int color) {
        // Integer division by 2 can leave odd-width text one pixel left of center.
        gfx.m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, false);
    }
}
