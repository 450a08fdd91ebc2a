/*
 * Client screen where the player picks one of the menu's moves, edits up to three chant phrases
 * for it, and toggles voice input and head motion. The constructor picks the first selection from
 * the MenuData snapshot. layout() works out the panel geometry from the screen size and runs both
 * when m_7856_ builds the widgets and at the start of every m_88315_ draw. refresh() syncs the
 * three EditBox fields and the save button to the selected move. save() sends a SaveChants packet
 * and sets a three-second deadline, which setFeedback or the deadline check in m_86600_ later
 * clears. Clicks and wheel input over the left column change selection and scroll, and all
 * painting reads the same layout fields.
 */
package dev.sandy.cursedchant.client;

import dev.sandy.cursedchant.ChantDamageConfig;
import dev.sandy.cursedchant.ChantNetwork;
import dev.sandy.cursedchant.core.ChantProgression;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ChantMenuScreen extends Screen {
    /**
     * Final snapshot, so every read in this screen sees the moves, unlock flags, mastery and level
     * as they were when it was built.
     */
    private final ChantNetwork.MenuData data;
    private final List<EditBox> boxes = new ArrayList<>();
    /**
     * Index into data.moves(), not a slot number. -1 means no unlocked move was found, and
     * selectedMove() treats any out-of-range value the same way.
     */
    private int selected = -1;
    /**
     * Index of the first move row drawn in the left list, clamped to moves minus visible rows by
     * both the wheel handler and the draw pass.
     */
    private int scroll = 0;
    private Button save;
    private Button micButton;
    private Button shakeButton;
    private Button close;
    private boolean microphone;
    private String feedback = "";
    /**
     * System.nanoTime() deadline for a pending save, or 0 when nothing is pending, so zero doubles
     * as the idle marker.
     */
    private long savingUntil;
    /**
     * Panel rectangle written by layout() and read by every hit test and draw.
     */
    private int x; private int y; private int w; private int h;
    /**
     * Column widths, the x where the profile column starts, and the opaque accent colour, also
     * written by layout().
     */
    private int leftWidth; private int middleWidth; private int rightStart; private int accent;

    public ChantMenuScreen(ChantNetwork.MenuData data) {
        super(Component.m_237113_("Chanting Innit"));
        this.data = data;
        this.microphone = data.mic();
        // Prefer the move whose slot matches the snapshot's selected slot, but only when that move
        // is unlocked.
        for (int i = 0; i < data.moves().size(); i++) if (data.moves().get(i).slot() == data.selected() && data.moves().get(i).unlocked()) { selected = i; break; }
        // Otherwise take the first unlocked move. If none is unlocked, selected stays -1 and the
        // chants column shows the unlock hint.
        if (selected < 0) for (int i = 0; i < data.moves().size(); i++) if (data.moves().get(i).unlocked()) { selected = i; break; }
    }

    /**
     * A null message becomes empty text, and finishSave ends any pending wait so the save button
     * can work again.
     */
    public void setFeedback(String message) { feedback = message == null ? "" : message; finishSave(); }

    private void finishSave() {
        savingUntil = 0L;
        ChantNetwork.MoveData move = selectedMove();
        // Re-enables save only for an unlocked move in an unlocked menu. The null check covers
        // calls that arrive before m_7856_ has created the button.
        if (save != null) save.f_93623_ = move != null && move.unlocked() && data.unlocked();
    }

    /**
     * Checks the pending deadline on each call. The subtraction form keeps the comparison right
     * even if nanoTime values are negative or wrap.
     */
    @Override public void m_86600_() {
        super.m_86600_();
        // Give up waiting once the save deadline has passed
        if (savingUntil != 0L && System.nanoTime() - savingUntil >= 0L) {
            finishSave();
            feedback = "No save response. Reopen K to check or try again.";
        }
    }

    /**
     * Overwrites the local toggle made by the mic button, relabels it if it exists, and replaces
     * the feedback text.
     */
    public void setMicrophoneState(boolean enabled) {
        microphone = enabled;
        if (micButton != null) micButton.m_93666_(micLabel());
        feedback = "Microphone " + (enabled ? "enabled" : "disabled");
    }

    private void layout() {
        // The 24-pixel margin wins over the 480 floor. A 1000-wide screen gives 870, capped at
        // 850, while a 400-wide screen gives 480 from the floor, then 376 from the margin.
        w = Math.min(f_96543_ - 24, Math.min(850, Math.max(480, (int)(f_96543_ * 0.87))));
        // A 300-tall screen gives 252, which is inside 250..480 and under 278, so h is 252.
        h = Math.min(f_96544_ - 22, Math.min(480, Math.max(250, (int)(f_96544_ * 0.84))));
        x = (f_96543_ - w) / 2;
        y = (f_96544_ - h) / 2;
        // The left list takes 24.5%, chants take 44.5% and the profile takes the rest. With w 850
        // that is 208, 378 and 264.
        leftWidth = (int)(w * 0.245);
        middleWidth = (int)(w * 0.445);
        rightStart = x + leftWidth + middleWidth;
        // Forces full alpha onto the configured colour, so an energyColor with a zero alpha byte
        // still draws visibly.
        accent = 0xff000000 | (data.energyColor() & 0x00ffffff);
    }

    /**
     * Compact mode uses smaller offsets and rows whenever the panel is under 430 tall or under 700
     * wide.
     */
    private boolean compact() { return h < 430 || w < 700; }
    private int listTop() { return y + (compact() ? 67 : 101); }
    private int listStride() { return compact() ? 26 : 38; }
    /**
     * Clamped to 2..8 rows. Compact with h 252 gives (252-103)/26 = 5, and full with h 480 gives
     * (480-159)/38 = 8.
     */
    private int rows() { return Math.max(2, Math.min(8, (h - (compact() ? 103 : 159)) / listStride())); }
    /**
     * Since h is at least min(250, height - 22), h drops below 245 only on screens under 267 tall.
     */
    private boolean tight() { return compact() && h < 245; }
    private int stageTop() { return y + (compact() ? (tight() ? 74 : 75) : 108); }
    /**
     * Full mode shares the leftover height among three stages, clamped to 48..68. For example, h
     * 480 gives (480-204)/3 = 92, which becomes 68.
     */
    private int stageStride() { return compact() ? (tight() ? 34 : 41) : Math.max(48, Math.min(68, (h - 204) / 3)); }

    /**
     * Clears boxes first so repeated calls don't stack stale fields, then lets refresh() fill them
     * from the selected move.
     */
    @Override protected void m_7856_() {
        layout();
        int rightX = x + leftWidth;
        int middleContent = middleWidth - 30;
        int fieldW = Math.max(90, middleContent - 12);
        boxes.clear();
        int firstY = stageTop(); int h2 = stageStride();
        for (int i = 0; i < 3; i++) {
            // Each field sits 15 or 18 pixels below its stage top, inside the card m_88315_ draws
            // from the same stageTop and stageStride.
            EditBox box = new EditBox(f_96547_, rightX + 16, firstY + i * h2 + (compact() ? 15 : 18), fieldW, tight() ? 12 : 18, Component.m_237113_("Chant " + (i + 1)));
            box.m_94182_(false);
            box.m_94199_(147);
            box.m_257771_(Component.m_237113_("Enter chant " + (i + 1) + "..."));
            boxes.add(m_142416_(box));
        }
        // SAVE and DONE split the column minus a 7-pixel gap. DONE takes the remainder, so an odd
        // width loses no pixel.
        int saveW = Math.max(1, (middleContent - 7) / 2);
        save = m_142416_(new ChantButton(rightX + 16, y + h - (compact() ? 43 : 77), saveW, 22, Component.m_237113_("SAVE CHANTS"), b -> save(), accent));
        close = m_142416_(new ChantButton(rightX + 23 + saveW, y + h - (compact() ? 43 : 77), Math.max(1, middleContent - 7 - saveW), 22, Component.m_237113_("DONE"), b -> m_7379_(), accent));
        int rightW = w - leftWidth - middleWidth;
        // Flips the local state at once and sends the request. setMicrophoneState can later
        // overwrite both the flag and the message.
        micButton = m_142416_(new ChantButton(rightStart + 12, y + h - (compact() ? 55 : 76), Math.max(1, rightW - 24), 22, micLabel(), b -> {
            microphone = !microphone; micButton.m_93666_(micLabel()); ChantNetwork.CHANNEL.sendToServer(new ChantNetwork.SetMicrophone(microphone)); feedback = "Updating microphone...";
        }, accent));
        shakeButton = m_142416_(new ChantButton(rightStart + 12, y + h - (compact() ? 29 : 51), Math.max(1, rightW - 24), 22, shakeLabel(), b -> {
            // Head motion lives only in ChantClient, so no packet is sent.
            ChantClient.setShakeEnabled(!ChantClient.shakeEnabled()); shakeButton.m_93666_(shakeLabel());
        }, accent));
        // Puts the selected row up to three rows from the top, so selected 5 starts the list at 2.
        // The draw pass clamps this to the maximum scroll.
        if (selected >= 0) scroll = Math.max(0, selected - 3);
        refresh();
    }

    private Component micLabel() { return Component.m_237113_("Voice: " + (microphone ? "ON" : "OFF")); }

    private Component shakeLabel() { return Component.m_237113_("Head motion: " + (ChantClient.shakeEnabled() ? "ON" : "OFF")); }

    private ChantNetwork.MoveData selectedMove() { return selected >= 0 && selected < data.moves().size() ? data.moves().get(selected) : null; }

    private void refresh() {
        ChantNetwork.MoveData move = selectedMove();
        // Because && short-circuits, a null move never reaches move.phrases() below.
        boolean canEdit = move != null && move.unlocked() && data.unlocked();
        // Stays off while a save is pending, even for an editable move.
        save.f_93623_ = canEdit && savingUntil == 0L;
        for (int i = 0; i < boxes.size(); i++) {
            EditBox b = boxes.get(i);
            // Stage i+1 accepts edits only when ChantProgression.canUse passes for the player's
            // mastery and level. A disallowed stage still shows its saved phrase.
            boolean stageAllowed = canEdit && ChantProgression.canUse(data.ceMastery(), data.playerLevel(), i + 1);
            // The second flag follows canEdit alone, so boxes for a locked or missing move are
            // emptied.
            b.m_94186_(stageAllowed); b.f_93624_ = canEdit; b.m_94144_(canEdit && i < move.phrases().size() ? move.phrases().get(i) : "");
        }
        // A locked move replaces any earlier feedback with its lock reason.
        if (!canEdit && move != null) feedback = move.lockReason();
    }

    private void save() {
        ChantNetwork.MoveData move = selectedMove();
        // Ignores presses while a save is pending or when the selection can't be edited.
        if (savingUntil != 0L || move == null || !move.unlocked() || !data.unlocked()) return;
        List<String> values = new ArrayList<>(); boolean gap = false;
        for (EditBox b : boxes) {
            String phrase = b.m_94155_().trim();
            // Trailing blanks are dropped, so a, blank, blank sends just a. A phrase after any
            // blank, as in blank then b, or a, blank, c, stops with the gap message and sends
            // nothing.
            if (phrase.isEmpty()) { gap = true; continue; }
            if (gap) { feedback = "Fill chants in order (no empty gaps)."; return; }
            values.add(phrase);
        }
        // The move is identified by slot and nativeId, together with the technique string from the
        // snapshot.
        ChantNetwork.CHANNEL.sendToServer(new ChantNetwork.SaveChants(move.slot(), move.nativeId(), data.technique(), values));
        // Wait up to three seconds for the server's answer
        savingUntil = System.nanoTime() + 3_000_000_000L; save.f_93623_ = false; feedback = "Saving chants...";
    }

    // Draws a small padlock icon
    private static void lock(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x + 3, y, x + 7, y + 2, c); g.m_280509_(x + 2, y + 2, x + 4, y + 6, c); g.m_280509_(x + 6, y + 2, x + 8, y + 6, c);
        // The body is drawn before the dark keyhole, so the hole paints over it.
        g.m_280509_(x, y + 5, x + 10, y + 12, c); g.m_280509_(x + 4, y + 7, x + 6, y + 10, 0xff080a14);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Left clicks inside the visible rows are consumed even on locked rows or empty rows past the
     * list's end, so they never reach the base handler.
     */
    @Override public boolean m_6375_(double mx, double my, int button) {
        int top = listTop();
        int rowHeight = listStride();
        int visible = rows();
        if (button == 0 && mx >= x + 12 && mx < x + leftWidth - 9 && my >= top && my < top + visible * rowHeight) {
            // With top 101, stride 38 and scroll 2, a click at y 180 gives (180-101)/38 = 2, so
            // index 4.
            int idx = scroll + (int)((my - top) / rowHeight);
            if (idx < data.moves().size() && data.moves().get(idx).unlocked()) { selected = idx; feedback = ""; refresh(); }
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    /**
     * Moves one row per event whatever the delta's size. A positive delta lowers scroll toward the
     * first move.
     */
    @Override public boolean m_6050_(double mx, double my, double delta) {
        if (mx >= x && mx < x + leftWidth && my >= listTop() - 5 && my < y + h - 26) {
            int visible = rows();
            // With 12 moves and 5 visible rows, scroll stops at 7 so the last row shows the last
            // move.
            int max = Math.max(0, data.moves().size() - visible);
            scroll = Math.max(0, Math.min(max, scroll - (int)Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    private void line(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        g.m_280509_(x1, y1, x2, y2, color);
    }

    private void smallText(GuiGraphics g, String text, int px, int py, int col, int maxWidth) {
        // The width passed to the font is never below 35, so very narrow columns still show a
        // fragment.
        String safe = f_96547_.m_92834_(text, Math.max(35, maxWidth));
        g.m_280056_(f_96547_, safe, px, py, col, false);
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float dt) {
        // Recomputes layout at draw time so painted geometry matches the current screen size.
        m_280273_(g); layout();
        int dark = 0xf2080914, dim = 0xffBBBCCB, subtle = 0x886E7189;

        // Fills the panel, then paints 2-pixel accent borders on all four sides.
        g.m_280509_(x, y, x + w, y + h, dark); g.m_280509_(x, y, x + w, y + 2, accent); g.m_280509_(x, y + h - 2, x + w, y + h, accent);
        g.m_280509_(x, y, x + 2, y + h, accent); g.m_280509_(x + w - 2, y, x + w, y + h, accent);
        // Vertical dividers sit at the left column's edge and at rightStart.
        g.m_280509_(x + leftWidth, y + 17, x + leftWidth + 1, y + h - 18, subtle); g.m_280509_(rightStart, y + 17, rightStart + 1, y + h - 18, subtle);
        g.m_280137_(f_96547_, "[ CHANTING INNIT ]", f_96543_ / 2, y + 7, accent);

        int headerY = y + 29; g.m_280056_(f_96547_, "ABILITIES", x + 18, headerY, 0xffEEEEF7, false);
        g.m_280056_(f_96547_, "CHANTS", x + leftWidth + 18, headerY, 0xffEEEEF7, false);
        g.m_280056_(f_96547_, "PROFILE", rightStart + 16, headerY, 0xffEEEEF7, false);
        int separator = y + (compact() ? 42 : 46);
        line(g, x + 13, separator, x + leftWidth - 14, separator + 1, subtle);
        line(g, x + leftWidth + 13, separator, rightStart - 14, separator + 1, subtle);
        line(g, rightStart + 12, separator, x + w - 13, separator + 1, subtle);
        if (!compact()) smallText(g, data.technique(), x + leftWidth + 18, y + 59, accent, middleWidth - 32);

        int listY = listTop(); int rowH = listStride(); int visible = rows(); int maxScroll = Math.max(0, data.moves().size() - visible);
        // Needed because the value set in m_7856_ can exceed the maximum: selected 9 of 10 moves
        // with 8 rows gives 6, which is clamped to 2.
        scroll = Math.min(scroll, maxScroll);
        for (int i = 0; i < visible && i + scroll < data.moves().size(); i++) {
            int index = i + scroll; int ry = listY + i * rowH; ChantNetwork.MoveData move = data.moves().get(index);
            // Only an unlocked selected row gets the highlight and accent bar.
            boolean active = index == selected && move.unlocked();
            int boxH = compact() ? 23 : 31;
            g.m_280509_(x + 14, ry, x + leftWidth - 14, ry + boxH, active ? 0xcc152038 : 0xaa121522);
            g.m_280509_(x + 14, ry, x + 16, ry + boxH, active ? accent : 0x66585E76);
            if (!move.unlocked()) lock(g, x + 21, ry + (compact() ? 5 : 9), 0xff8C91AA);
            // Locked rows start text at 37, clearing the 10-pixel padlock drawn at x + 21.
            int tx = x + (move.unlocked() ? 23 : 37);
            smallText(g, move.label(), tx, ry + (compact() ? 7 : 11), move.unlocked() ? (active ? accent : 0xffE6E7EF) : 0xff858899, x + leftWidth - 23 - tx);
        }
        if (maxScroll > 0) {
            // Shown only when the list overflows. Scroll 7, 5 visible rows and 12 moves read as
            // 8-12 / 12.
            String counter = (scroll + 1) + "-" + Math.min(data.moves().size(), scroll + visible) + " / " + data.moves().size();
            g.m_280137_(f_96547_, counter, x + leftWidth / 2, y + h - (compact() ? 16 : 43), dim);
        }

        ChantNetwork.MoveData move = selectedMove(); int cX = x + leftWidth;
        if (move != null) {
            // The label gets a status line under it: the lock reason for a locked move, or an
            // equip hint for one that isn't bound.
            smallText(g, move.label(), cX + 18, y + (compact() ? 48 : 82), 0xffF3F3FA, middleWidth - 36);
            if (!move.unlocked()) smallText(g, "LOCKED: " + move.lockReason(), cX + 18, y + (compact() ? 60 : 96), 0xffFFC48E, middleWidth - 40);
            else if (!move.bound()) smallText(g, "Equip in Chant mode to cast.", cX + 18, y + (compact() ? 60 : 96), 0xff9CB9DF, middleWidth - 40);
        } else smallText(g, "Unlock abilities in Cursed Fate to set chants.", cX + 18, y + (compact() ? 50 : 86), 0xffFFC48E, middleWidth - 36);

        int h2 = stageStride();
        for (int i = 0; i < 3; i++) {
            int ry = stageTop() + i * h2;
            int reqCe = ChantProgression.requiredCeMastery(i + 1);
            int reqLvl = ChantProgression.requiredLevel(i + 1);
            // Uses the same checks as stageAllowed in refresh(), so the card's colour matches
            // whether its box accepts edits.
            boolean unlocked = move != null && move.unlocked() && data.unlocked() && ChantProgression.canUse(data.ceMastery(), data.playerLevel(), i + 1);
            EditBox box = boxes.get(i);
            // Card frames use the box's own position, so they line up with where m_7856_ placed
            // it.
            int fieldX = box.m_252754_(); int fieldY = box.m_252907_(); int fieldW = box.m_5711_(); int fieldH = box.m_93694_();
            g.m_280509_(cX + 12, ry, cX + middleWidth - 13, ry + h2 - 3, unlocked ? 0xab1a2030 : 0x9a151927);
            g.m_280509_(cX + 12, ry, cX + 15, ry + h2 - 3, unlocked ? accent : 0xff51576D);
            // Strips trailing zeros without exponent notation, so 10.0 becomes 10 and 12.50
            // becomes 12.5.
            String bonus = BigDecimal.valueOf(ChantDamageConfig.bonusPercent(i + 1)).stripTrailingZeros().toPlainString();
            String stageLabel = "CHANT " + (i + 1) + (compact() ? " " : "    ") + "+" + bonus + "%";
            // A compact locked stage gets a narrower label, leaving room for the right-aligned
            // requirement text.
            smallText(g, stageLabel, cX + 19, ry + 3, unlocked ? accent : dim, compact() && !unlocked ? middleWidth - 132 : middleWidth - 54);
            int outline = unlocked && box.m_93696_() ? accent : 0xff555B70;
            g.m_280509_(fieldX - 3, fieldY - 3, fieldX + fieldW + 3, fieldY + fieldH + 3, outline);
            g.m_280509_(fieldX - 2, fieldY - 2, fieldX + fieldW + 2, fieldY + fieldH + 2, unlocked ? 0xff0a0f1c : 0xff12141d);
            if (!unlocked) lock(g, cX + middleWidth - 30, ry + 4, 0xff858CA4);
            // The level part appears only when the stage needs a level above 0.
            String requirements = "CE Mastery " + reqCe + (reqLvl > 0 ? "  /  Player Level " + reqLvl : "");
            if (compact()) {
                if (!unlocked) {
                    String requirement = "CE " + reqCe + (reqLvl > 0 ? "/Lv " + reqLvl : "");
                    int end = cX + middleWidth - 35;
                    // Right-aligns the requirement to end, but never starts left of the label
                    // column, so long text is cut rather than overlapping.
                    int start = Math.max(cX + 19, end - f_96547_.m_92895_(requirement));
                    smallText(g, requirement, start, ry + 3, 0xffA9AFC5, end - start);
                }
            } else smallText(g, requirements, cX + 21, ry + 43, unlocked ? 0xff9298B2 : 0xffD6B583, middleWidth - 56);
        }
        if (compact()) {
            if (move != null && move.unlocked() && move.bound()) smallText(g, "Chant in order. Expires after 5s.", cX + 18, y + 62, dim, middleWidth - 36);
        } else {
            smallText(g, "Unusual word? write: paramita | pair a meter", cX + 16, y + h - 117, dim, middleWidth - 28);
            smallText(g, "Text before | is displayed; speech uses words after |.", cX + 16, y + h - 104, dim, middleWidth - 28);
            smallText(g, "Chant in order. Idle expiry stays 5 seconds.", cX + 16, y + h - 91, dim, middleWidth - 28);
        }

        int rightW = w - leftWidth - middleWidth;
        Minecraft mc = Minecraft.m_91087_();
        // Falls back to the name Player when there is no local player, and the skin face is drawn
        // only when one exists.
        String username = mc.f_91074_ == null ? "Player" : mc.f_91074_.m_7755_().getString();
        g.m_280137_(f_96547_, username, rightStart + rightW / 2, y + (compact() ? 48 : 63), 0xffF6F6FC);
        if (mc.f_91074_ != null) {
            ResourceLocation skin = mc.f_91074_.m_108560_();
            int size = compact() ? 25 : 48;
            int faceX = rightStart + rightW / 2 - size / 2; int faceY = y + (compact() ? 62 : 89);
            // Face layer, then hat layer
            g.m_280411_(skin, faceX, faceY, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
            g.m_280411_(skin, faceX, faceY, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
        }
        smallText(g, "Technique: " + data.technique(), rightStart + 15, y + (compact() ? 99 : 167), 0xffE7E7F1, rightW - 29);
        smallText(g, "Grade: " + data.grade(), rightStart + 15, y + (compact() ? 117 : 193), 0xffE7E7F1, rightW - 29);

        // Blank feedback draws nothing. In full mode the text gets its own backing strip.
        if (!feedback.isBlank()) {
            int fy = compact() ? y + h - 15 : y + h - 47;
            if (!compact()) g.m_280509_(cX + 13, fy - 4, rightStart - 13, fy + 12, 0xef0b1420);
            smallText(g, feedback, cX + 18, fy, 0xffAEEFC5, middleWidth - 38);
        }
        // The base call comes after the panel so fields and buttons paint over it, and the tooltip
        // comes after so it sits on top.
        super.m_88315_(g, mx, my, dt);

        // This hover region, x + 14 to leftWidth - 14, is a little narrower than the click region
        // in m_6375_.
        if (mx >= x + 14 && mx < x + leftWidth - 14 && my >= listTop() && my < listTop() + visible * rowH) {
            int hover = scroll + (my - listTop()) / rowH;
            if (hover >= 0 && hover < data.moves().size()) {
                ChantNetwork.MoveData hovered = data.moves().get(hover);
                // A tooltip appears only for locked or unbound rows. Ordinary unlocked rows show
                // none.
                if (!hovered.unlocked()) g.m_280557_(f_96547_, Component.m_237113_("LOCKED: " + hovered.lockReason()), mx, my);
                else if (!hovered.bound()) g.m_280557_(f_96547_, Component.m_237113_("Unlocked; voice bonus needs a compatible native Chant binding"), mx, my);
            }
        }
    }
}
