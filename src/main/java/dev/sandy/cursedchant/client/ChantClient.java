/*
 * Client-side state and Forge event handlers for the chant feature. Network handlers call the
 * public static setters (notices, accepted phrases, stage, impact, forced movement, resistance
 * prompts, overhead words), which store values with tick countdowns in shared static fields. The
 * client tick handler counts these down and expires them, and the render handlers draw HUD text,
 * overhead labels, camera roll and the resistance HUD from the same fields. While forced movement
 * holds a lease, the player's movement input is rewritten and the camera is held in third-person
 * back, then restored. Resistance prompts wait for their first HUD draw, report ready to the
 * server, then forward inputs with an increasing index; logout resets everything.
 */
package dev.sandy.cursedchant.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import dev.sandy.cursedchant.ChantClientConfig;
import dev.sandy.cursedchant.ChantNetwork;
import dev.sandy.cursedchant.core.SpeechResistance;
import dev.sandy.cursedchant.core.SpeechWalkPath;
import dev.sandy.cursedchant.voice.ChantVoicePlayback;
import dev.sandy.cursedchant.voice.ClientVoiceTransportProbe;
import dev.sandy.cursedchant.voice.LiveChantFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Holds no instances; all state is static and shared between the setters and the nested event
 * handler classes.
 */
public final class ChantClient {
    /**
     * Default K. Registered by KeyRegistration and polled once per client tick in onClientTick.
     */
    public static final KeyMapping OPEN_MENU = new KeyMapping(
            "key.cursedfatevc.menu",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_K,
            "key.categories.cursedfatevc");

    private ChantClient() {}

    /**
     * Holds at most three phrases from accepted; cleared by stage 0, expiry and logout.
     */
    private static final List<String> acceptedWords = new ArrayList<>();
    private static String liveSpeech = "";
    private static String speechText = "";
    private static int speechTicks;
    private static int recordingSeconds;
    /**
     * Tick lease for the recording indicator: every recordingState call with a positive value
     * renews it to 40, and when it runs out the tick handler also zeroes recordingSeconds.
     */
    private static int recordingLease;
    /**
     * Example: seconds = 75 shows "REC 1:15" for up to 40 ticks unless renewed; seconds = 0 hides
     * it at once.
     */
    public static void recordingState(int seconds) {
        recordingSeconds = seconds;
        recordingLease = seconds > 0 ? 40 : 0;
    }
    private static String curseText = "";
    private static int curseTicks;
    /**
     * Current forced movement; only acted on while movementLease is positive, and the lease is
     * counted down each client tick.
     */
    private static ChantNetwork.ForcedMovement forcedMovement;
    private static int movementLease;
    private static boolean forcedSprint;
    /**
     * Non-null only while the control view has taken over the camera; holds the camera type to
     * restore afterwards.
     */
    private static CameraType previousCamera;
    /**
     * The player instance the camera was taken over for, so a different player instance can be
     * detected.
     */
    private static LocalPlayer controlledPlayer;
    private static ChantNetwork.ResistancePrompt resistance;
    /**
     * Starts at -40 and only advances once resistanceRendered is true, which gives a 40-tick
     * lead-in after the first draw.
     */
    private static int resistanceElapsed;
    /**
     * Position of the next input sent to the server; inputs stop once it reaches the length of the
     * prompt's keys.
     */
    private static int resistanceIndex;
    /**
     * Elapsed value at the last sent input, passed to SpeechResistance.clientInputSpacing; it
     * starts at -100, below the first elapsed value of -40.
     */
    private static int resistanceLastKey;
    /**
     * Set on the first HUD draw while the prompt is playable; until then elapsed does not advance
     * and the prompt cannot time out.
     */
    private static boolean resistanceRendered;
    /**
     * True after updateCircleCursor called m_91602_ for a circle challenge, so that m_91601_ is
     * called exactly once when the challenge ends.
     */
    private static boolean circleCursor;

    /**
     * Shown for 50 ticks, and only while no resistance prompt is active.
     */
    public static void victimCurseNotice(String text) {
        curseText = text;
        curseTicks = 50;
    }

    /**
     * True only while a forced movement has a live lease, f_91073_ and the player are set, and
     * m_6084_ returns true for the player.
     */
    public static boolean controlViewActive() {
        Minecraft mc = Minecraft.m_91087_();
        return forcedMovement != null && movementLease > 0 && mc.f_91073_ != null
                && mc.f_91074_ != null && mc.f_91074_.m_6084_();
    }
    private static void updateControlView() {
        Minecraft mc = Minecraft.m_91087_();
        // A different player instance from the one taken over drops the forced movement, so the
        // else branch below restores the saved camera.
        if (controlledPlayer != null && controlledPlayer != mc.f_91074_) {
            forcedMovement = null;
            movementLease = 0;
            forcedSprint = false;
        }
        if (controlViewActive()) {
            // The camera is saved only on the first active call, so later calls cannot overwrite
            // it with the forced third-person view.
            if (previousCamera == null) {
                previousCamera = mc.f_91066_.m_92176_();
                controlledPlayer = mc.f_91074_;
            }
            // Drains pending clicks of f_92103_ so they are used up here instead of being acted on
            // later.
            while (mc.f_91066_.f_92103_.m_90859_()) {}
            // Reapplied on every tick and render frame, so any camera change made in between is
            // undone.
            if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            }
        } else if (previousCamera != null) {
            // Only turns sprint off when this code turned it on and the same player is still
            // present.
            if (forcedSprint && controlledPlayer == mc.f_91074_ && mc.f_91074_ != null) {
                mc.f_91074_.m_6858_(false);
            }
            forcedSprint = false;
            while (mc.f_91066_.f_92103_.m_90859_()) {}
            // Restores the saved camera and clears both markers, which ends the takeover until the
            // next active call.
            mc.f_91066_.m_92157_(previousCamera);
            previousCamera = null;
            controlledPlayer = null;
        }
    }
    /**
     * A zero-tick movement cancels at once; otherwise the lease equals its ticks, and the view is
     * updated immediately rather than waiting for the next tick.
     */
    public static void forcedMovement(ChantNetwork.ForcedMovement movement) {
        forcedMovement = movement.ticks() == 0 ? null : movement;
        movementLease = movement.ticks();
        updateControlView();
    }
    private static String resistanceWaiting = "";
    /**
     * Passes four flags to SpeechResistance.playable: world set, player present and m_6084_ true,
     * m_91302_, and whether f_91080_ is set.
     */
    private static boolean resistancePlayable() {
        Minecraft mc = Minecraft.m_91087_();
        return SpeechResistance.playable(mc.f_91073_ != null,
                mc.f_91074_ != null && mc.f_91074_.m_6084_(), mc.m_91302_(),
                mc.f_91080_ != null);
    }
    /**
     * Prompt kinds arrive as enum ordinals, so the int is compared against CIRCLES.ordinal().
     */
    private static boolean circleChallenge() {
        return resistance != null
                && resistance.kind() == SpeechResistance.Kind.CIRCLES.ordinal();
    }
    /**
     * Each of the three key mappings gets m_7249_(false) and has its queued clicks drained, so no
     * attack or use fires as cursor mode flips.
     */
    private static void clearCombatClicks(Minecraft mc) {
        for (KeyMapping key : new KeyMapping[] {mc.f_91066_.f_92096_, mc.f_91066_.f_92095_, mc.f_91066_.f_92097_}) {
            key.m_7249_(false);
            while (key.m_90859_()) {}
        }
    }
    /**
     * With f_91080_ set or no live player, only the flag is dropped and the mouse is left alone;
     * while m_91302_ is false (logged as UNFOCUSED) nothing changes.
     */
    private static void updateCircleCursor() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) {
            circleCursor = false;
            return;
        }
        if (!mc.m_91302_()) return;
        // While a circle challenge has been drawn, m_91602_ is called once, when m_91600_ reports
        // true. Once the challenge ends, m_91601_ is called once, guarded by the flag.
        if (circleChallenge() && resistanceRendered) {
            if (mc.f_91067_.m_91600_()) {
                clearCombatClicks(mc);
                mc.f_91067_.m_91602_();
                circleCursor = true;
            }
        } else if (circleCursor) {
            circleCursor = false;
            mc.f_91067_.m_91601_();
            clearCombatClicks(mc);
        }
    }
    /**
     * Clears the waiting reason too, so a later prompt logs its waiting reason again, and releases
     * any circle cursor mode.
     */
    private static void clearResistance() {
        resistance = null;
        resistanceWaiting = "";
        updateCircleCursor();
    }
    /**
     * Shown for 45 ticks as a jittering line near the top of the HUD.
     */
    public static void speechNotice(String text) {
        speechText = text;
        speechTicks = 45;
    }

    /**
     * Duration 0 is a cancel; it clears only the prompt with the same id, so a late cancel cannot
     * drop a newer prompt.
     */
    public static void resistancePrompt(ChantNetwork.ResistancePrompt prompt) {
        if (prompt.duration() == 0) {
            if (resistance != null && resistance.id().equals(prompt.id())) clearResistance();
            return;
        }
        // Range-checks the kind before indexing Kind.values(), and drops plans that
        // SpeechResistance.validPlan rejects.
        if (prompt.kind() < 0 || prompt.kind() >= SpeechResistance.Kind.values().length
                || !SpeechResistance.validPlan(new SpeechResistance.Plan(SpeechResistance.Kind.values()[prompt.kind()],
                        prompt.keys(), prompt.duration(), prompt.reveal(), prompt.interval(), prompt.window()))) return;
        // A resent prompt with the current id is ignored, so progress and elapsed time are not
        // reset.
        if (resistance != null && resistance.id().equals(prompt.id())) return;
        clearResistance();
        resistance = prompt;
        // Key inputs need elapsed to reach reveal and clicks need it at 0 or more, so inputs wait
        // at least 40 ticks after the first draw.
        resistanceElapsed = -40;
        resistanceIndex = 0;
        resistanceLastKey = -100;
        resistanceRendered = false;
        LogUtils.getLogger().info("SpeechFate: resistance prompt received kind={} duration={}", prompt.kind(), prompt.duration());
    }

    private static int liveSpeechTicks = 0;
    private static int chantTextTicks = 0;
    private static int chantColor = 0xE7E7F2;
    private static int liveSpeechColor = 0xE7E7F2;
    private static int shakeTicks = 0;
    private static boolean shakeEnabled = true;

    public static boolean shakeEnabled() { return shakeEnabled; }
    /**
     * Turning shake off also stops a roll that is running.
     */
    public static void setShakeEnabled(boolean value) {
        shakeEnabled = value;
        if (!value) shakeTicks = 0;
    }
    /**
     * Cuts to 72 characters and shows it in the default colour for 48 ticks.
     */
    public static void preview(String text) {
        liveSpeech = text.length() > 72 ? text.substring(0, 72) : text;
        liveSpeechColor = 0xE7E7F2;
        liveSpeechTicks = 48;
    }
    /**
     * Ignored at stage 0 or below, or with no phrases. Example: five phrases show the first three
     * centred, and the fifth becomes the live line in the chant colour for 35 ticks; the colour is
     * masked to 24 bits.
     */
    public static void accepted(List<String> phrases, int stage, int color) {
        if (stage <= 0 || phrases.isEmpty()) return;
        acceptedWords.clear();
        for (int i = 0; i < Math.min(3, phrases.size()); i++) acceptedWords.add(phrases.get(i));
        chantTextTicks = 108;
        chantColor = color & 0xFFFFFF;
        liveSpeech = phrases.get(phrases.size() - 1);
        liveSpeechColor = chantColor;
        liveSpeechTicks = 35;
        if (shakeEnabled) shakeTicks = 10;
    }

    /**
     * ttl is in client ticks; the tick handler rebuilds the record with ttl − 1 and removes it at
     * 0.
     */
    private record Overhead(String word, int color, int ttl) {}
    private static final Map<Integer, Overhead> overheadWords = new HashMap<>();

    /**
     * Blank phrases are ignored; others are cut to 72 characters, upper-cased with the root locale
     * so the result does not depend on the system language, and replace any label for the same
     * entity for 30 ticks.
     */
    public static void overhead(int entityId, String phrase, int color) {
        if (phrase == null || phrase.isBlank()) return;
        String trimmed = phrase.length() > 72 ? phrase.substring(0, 72) : phrase;
        String spoken = trimmed.toUpperCase(Locale.ROOT);
        overheadWords.put(entityId, new Overhead(spoken, color & 0xFFFFFF, 30));
    }

    private static final Map<Integer, Integer> headBobTicks = new HashMap<>();

    /**
     * Starts or restarts a 9-tick bob for the entity.
     */
    public static void headBob(int entityId) { headBobTicks.put(entityId, 9); }

    private static final float[] HEAD_BOB_ANGLES = {0f, -10f, -20f, -10f, 8f, 12f, 4f, 0f, 0f};

    /**
     * The index is 9 − ticks, clamped to the table: 9 ticks left gives 0, 7 ticks gives −20, and 1
     * tick gives the last entry 0.
     */
    public static float headBobOffset(int entityId) {
        Integer ticks = headBobTicks.get(entityId);
        if (ticks == null) return 0f;
        return HEAD_BOB_ANGLES[Math.min(HEAD_BOB_ANGLES.length - 1, Math.max(0, 9 - ticks))];
    }

    public static boolean impactActive() { return flashTicks > 0; }

    private static int flashTicks = 0;
    private static int stage = 0;
    private static int stageTimeout = 0;

    /**
     * Capped at 10 ticks, and never shortens a flash already running.
     */
    public static void showImpact(int ticks) { flashTicks = Math.max(flashTicks, Math.min(ticks, 10)); }
    /**
     * Full strength for flashTicks 6 to 10, then a linear fade: 3 ticks gives 0.5.
     */
    public static float impactStrength() { return flashTicks >= 6 ? 1f : Math.max(0f, flashTicks / 6f); }
    /**
     * Ticks 9 and 7 invert, giving two inverted frames alternating with normal ones early in a
     * 10-tick flash.
     */
    public static boolean impactInvert() { return flashTicks == 9 || flashTicks == 7; }

    /**
     * Clamped to 0..3 (5 becomes 3); a positive stage lasts 320 ticks unless renewed, and stage 0
     * also drops the chant words.
     */
    public static void showStage(int updated) {
        stage = Math.max(0, Math.min(3, updated));
        stageTimeout = stage > 0 ? 320 : 0;
        if (stage == 0) {
            acceptedWords.clear();
            chantTextTicks = 0;
        }
    }
    /**
     * Clears the chant words, the live line and the stage together.
     */
    public static void expired() {
        showStage(0);
        acceptedWords.clear();
        chantTextTicks = 0;
        liveSpeech = "";
        liveSpeechTicks = 0;
    }
    /**
     * Only delivered while a ChantMenuScreen is shown in f_91080_; otherwise the message is
     * dropped.
     */
    public static void menuFeedback(String message) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ChantMenuScreen menu) menu.setFeedback(message);
    }

    public static void microphoneState(boolean enabled) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ChantMenuScreen menu) menu.setMicrophoneState(enabled);
    }

    /**
     * Opens the menu only when a player is present; with none, the snapshot is discarded.
     */
    public static void receiveMenu(ChantNetwork.MenuData snapshot) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        mc.m_91152_(new ChantMenuScreen(snapshot));
    }

    /**
     * Mod-bus subscriber, needed because key mappings are registered through
     * RegisterKeyMappingsEvent.
     */
    @Mod.EventBusSubscriber(modid = "cursedfatevc", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class KeyRegistration {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent e) {
            e.register(OPEN_MENU);
        }
    }

    /**
     * Game-bus subscriber that handles ticking, input, rendering and logout for all of the shared
     * state above.
     */
    @Mod.EventBusSubscriber(modid = "cursedfatevc", value = Dist.CLIENT)
    public static final class KeyHandler {
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Resets every countdown and map, and clears the playback and filter. With
            // forcedMovement null, the final updateControlView restores the saved camera.
            expired(); flashTicks = 0; shakeTicks = 0; headBobTicks.clear(); overheadWords.clear(); stageTimeout = 0;
            resistance = null; circleCursor = false;
            speechTicks = 0; curseTicks = 0; curseText = "";
            forcedMovement = null; movementLease = 0; recordingState(0);
            ChantVoicePlayback.clear(); LiveChantFilter.clear();
            updateControlView();
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent e) {
            // Runs once per tick, at END only, so countdowns are not decremented twice.
            if (e.phase != TickEvent.Phase.END) return;
            ChantVoicePlayback.tick();
            ClientVoiceTransportProbe.tick();
            if (flashTicks > 0) flashTicks--;
            if (liveSpeechTicks > 0) liveSpeechTicks--;
            if (speechTicks > 0) speechTicks--;
            if (recordingLease > 0 && --recordingLease == 0) recordingSeconds = 0;
            if (curseTicks > 0) curseTicks--;
            // The lease ending clears the movement; the next check also drops it whenever the
            // player is missing or m_6084_ is false.
            if (movementLease > 0 && --movementLease == 0) forcedMovement = null;
            if (Minecraft.m_91087_().f_91074_ == null || !Minecraft.m_91087_().f_91074_.m_6084_()) {
                forcedMovement = null;
            }
            // Elapsed only increments when rendered, because of short-circuiting. Example: with
            // duration 100, elapsed runs from −40 and the prompt clears when it reaches 105, 145
            // ticks after the first draw.
            if (resistance != null && (Minecraft.m_91087_().f_91074_ == null
                    || !Minecraft.m_91087_().f_91074_.m_6084_()
                    || resistanceRendered
                    && ++resistanceElapsed > resistance.duration() + 4)) {
                clearResistance();
            }
            // The waiting reason is logged only when it changes, not every tick.
            if (resistance != null && !resistanceRendered) {
                Minecraft game = Minecraft.m_91087_();
                String waiting = game.f_91080_ != null ? "MENU"
                        : !game.m_91302_() ? "UNFOCUSED"
                        : game.f_91066_.f_92062_ ? "HUD_HIDDEN" : "WAITING_FOR_RENDER";
                if (!waiting.equals(resistanceWaiting)) {
                    resistanceWaiting = waiting;
                    LogUtils.getLogger().info("SpeechFate: resistance waiting reason={}", waiting);
                }
            }
            // Runs every tick after the lease and resistance updates, so cursor and camera follow
            // the state just changed.
            updateCircleCursor();
            updateControlView();
            if (chantTextTicks > 0) chantTextTicks--;
            if (shakeTicks > 0) shakeTicks--;
            // Counts bob timers down and removes finished ones, so headBobOffset returns 0 for
            // them.
            headBobTicks.replaceAll((entityId, ticks) -> Math.max(0, ticks - 1));
            headBobTicks.values().removeIf(ticks -> ticks <= 0);
            // The record is immutable, so each label is rebuilt with its ttl lowered by one.
            overheadWords.replaceAll((entityId, label) -> new Overhead(label.word(), label.color(), Math.max(0, label.ttl() - 1)));
            overheadWords.values().removeIf(label -> label.ttl() <= 0);
            // The stage also drops to 0 whenever the timeout is already 0.
            if (stageTimeout > 0) stageTimeout--;
            if (stageTimeout == 0) stage = 0;
            Minecraft mc = Minecraft.m_91087_();
            // Menu presses are polled only with a player and no screen. All queued presses are
            // drained, but a menu request is sent only while no resistance prompt is active.
            if (mc.f_91074_ == null || mc.f_91080_ != null) return;
            while (OPEN_MENU.m_90859_()) {
                if (resistance == null) {
                    ChantNetwork.CHANNEL.sendToServer(new ChantNetwork.RequestMenu());
                }
            }
        }

        @SubscribeEvent
        public static void onRenderTick(TickEvent.RenderTickEvent event) {
            // Repeats the camera forcing at the start of every frame, not only once per tick.
            if (event.phase == TickEvent.Phase.START) updateControlView();
        }

        @SubscribeEvent
        public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
            Minecraft mc = Minecraft.m_91087_();
            if (shakeEnabled && shakeTicks > 0 && mc.f_91074_ != null) {
                // Amplitude is 1.4 scaled by shakeTicks / 10 (5 ticks left gives at most 0.7), and
                // the phase runs 2.8 per tick on the remaining ticks, blended with the partial
                // tick for smooth motion.
                float remaining = shakeTicks / 10f;
                float phase = (float) ((shakeTicks - event.getPartialTick()) * 2.8);
                event.setRoll(event.getRoll() + (float) Math.sin(phase) * remaining * 1.4f);
            }
        }

        @SubscribeEvent
        public static void onPlayerRender(RenderPlayerEvent.Post event) {
            Player player = event.getEntity();
            // Labels are looked up by the m_19879_ value of the rendered player.
            Overhead entry = overheadWords.get(player.m_19879_());
            if (entry == null || entry.ttl() <= 0) return;

            Minecraft mc = Minecraft.m_91087_();
            PoseStack pose = event.getPoseStack();
            // Popped in finally, so the early return after the textured quad still leaves the pose
            // stack balanced.
            pose.m_85836_();
            try {
                // Moves above the player by m_20206_ + 0.62, then applies the m_253208_ rotation
                // from m_91290_.
                pose.m_85837_(0.0, player.m_20206_() + 0.62, 0.0);
                pose.m_252781_(mc.m_91290_().m_253208_());

                String phrase = entry.word();
                // A null result falls through to the plain font path below.
                var nativeText = NativePhotonChantFont.render(mc, phrase);
                if (nativeText != null) {
                    // Scales the texture to 0.21 units high, capped at 2.5 wide. Example: 800×32
                    // gives scale 0.00656 and width 5.25, so scale shrinks by 2.5/5.25 and the
                    // height becomes 0.1.
                    float scale = 0.21f / nativeText.height();
                    float worldWidth = nativeText.width() * scale;
                    if (worldWidth > 2.5f) scale *= 2.5f / worldWidth;
                    // Negative x and y scale flip the quad to read correctly once rotated.
                    pose.m_85841_(-scale, -scale, scale);
                    float left = -nativeText.width() / 2f;
                    float right = -left;
                    float down = nativeText.height();
                    VertexConsumer mesh = event.getMultiBufferSource()
                            .m_6299_(RenderType.m_110473_(nativeText.texture()));
                    Matrix4f matrix = pose.m_85850_().m_252922_();
                    Matrix3f normal = pose.m_85850_().m_252943_();
                    // The same packed light value the font fallback passes.
                    int light = 0x00F000F0;
                    int cr = (entry.color() >> 16) & 255;
                    int cg = (entry.color() >> 8) & 255;
                    int cb = entry.color() & 255;
                    // Four vertices in order bottom-left, bottom-right, top-right, top-left, with
                    // UV v = 1 at the bottom edge, tinted by the label colour.
                    mesh.m_252986_(matrix, left, down, 0f).m_6122_(cr, cg, cb, 255)
                            .m_7421_(0f, 1f).m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(light).m_252939_(normal, 0f, 0f, 1f).m_5752_();
                    mesh.m_252986_(matrix, right, down, 0f).m_6122_(cr, cg, cb, 255)
                            .m_7421_(1f, 1f).m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(light).m_252939_(normal, 0f, 0f, 1f).m_5752_();
                    mesh.m_252986_(matrix, right, 0f, 0f).m_6122_(cr, cg, cb, 255)
                            .m_7421_(1f, 0f).m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(light).m_252939_(normal, 0f, 0f, 1f).m_5752_();
                    mesh.m_252986_(matrix, left, 0f, 0f).m_6122_(cr, cg, cb, 255)
                            .m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(light).m_252939_(normal, 0f, 0f, 1f).m_5752_();
                    return;
                }
                // Fallback text is scaled by 0.025 and centred on its measured width, with the
                // label colour at full alpha.
                pose.m_85841_(-0.025f, -0.025f, 0.025f);
                float x = -mc.f_91062_.m_92895_(phrase) / 2f;
                mc.f_91062_.m_272077_(Component.m_237113_(phrase), x, 0, 0xFF000000 | entry.color(),
                        false, pose.m_85850_().m_252922_(), event.getMultiBufferSource(),
                        Font.DisplayMode.NORMAL, 0, 0x00F000F0);
            } finally {
                pose.m_85849_();
            }
        }

        @SubscribeEvent
        public static void onForcedMovement(MovementInputUpdateEvent event) {
            // Read once into a local so the checks and uses below see the same value.
            ChantNetwork.ForcedMovement movement = forcedMovement;
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (movement == null || movementLease <= 0 || player == null
                    || event.getEntity() != player) return;
            // Turns only for a look vector with squared length above 0.001, by at most 35 per
            // update after wrapping. Example: yaw 0 and wanted 90 step through 35 and 70, then
            // reach 90.
            if (movement.lookX() * movement.lookX()
                    + movement.lookZ() * movement.lookZ() > 0.001f) {
                float wanted = SpeechWalkPath.yaw(movement.lookX(), movement.lookZ());
                float turn = Mth.m_14036_(Mth.m_14177_(wanted - player.m_146908_()), -35f, 35f);
                player.m_146922_(player.m_146908_() + turn);
                player.m_5616_(player.m_146908_());
                player.m_5618_(player.m_146908_());
            }
            // Rotates the world-space (x, z) movement into forward and left relative to the
            // current yaw; at yaw 0, forward = z and left = x.
            double yaw = Math.toRadians(player.m_146908_());
            float forward = (float) (-Math.sin(yaw) * movement.x() + Math.cos(yaw) * movement.z());
            float left = (float) (Math.cos(yaw) * movement.x() + Math.sin(yaw) * movement.z());
            Input input = event.getInput();
            input.f_108567_ = forward;
            input.f_108566_ = left;
            // The direction flags use a 0.01 dead zone, so tiny components from rounding do not
            // press keys.
            input.f_108568_ = forward > 0.01f;
            input.f_108569_ = forward < -0.01f;
            input.f_108570_ = left > 0.01f;
            input.f_108571_ = left < -0.01f;
            input.f_108572_ = movement.jump();
            input.f_108573_ = movement.crouch();
            // Sprints only when moving mostly forward (above 0.8) and not crouching. The
            // player-state flags must also be false, and either m_38702_ must be above 6 or
            // f_35936_ must be set.
            boolean sprint = movement.sprint() && forward > 0.8f && !movement.crouch()
                    && !player.m_6117_() && !player.m_20159_() && !player.f_19862_
                    && (player.m_36324_().m_38702_() > 6 || player.m_150110_().f_35936_);
            // forcedSprint records that this code started the sprint, so it only ever stops a
            // sprint it started.
            if (sprint && !player.m_20142_()) {
                player.m_6858_(true);
                forcedSprint = true;
            } else if (!sprint && forcedSprint) {
                player.m_6858_(false);
                forcedSprint = false;
            }
        }

        @SubscribeEvent
        public static void onControlledInteraction(InputEvent.InteractionKeyMappingTriggered event) {
            // Attack, use and pick actions are cancelled without a hand swing during resistance or
            // forced movement.
            if (resistance != null
                    || forcedMovement != null && movementLease > 0) {
                event.setSwingHand(false);
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onResistanceMouse(InputEvent.MouseButton.Pre event) {
            Minecraft mc = Minecraft.m_91087_();
            // During a circle challenge with no screen, every mouse button event is cancelled;
            // only left presses that pass the checks below are sent.
            if (!circleChallenge() || mc.f_91080_ != null || mc.f_91074_ == null) return;
            event.setCanceled(true);
            if (event.getButton() != InputConstants.MOUSE_BUTTON_LEFT
                    || event.getAction() != InputConstants.PRESS || !resistanceRendered
                    || resistanceElapsed < 0 || resistanceIndex >= resistance.keys().length()
                    || !SpeechResistance.clientInputSpacing(SpeechResistance.Kind.CIRCLES,
                    resistanceLastKey, resistanceElapsed) || !resistancePlayable()) return;
            // Converts the raw cursor into HUD logical coordinates; Integer.MIN_VALUE from
            // logicalMouse drops the click without using up an index.
            Window window = mc.m_91268_(); int w = window.m_85445_(); int h = window.m_85446_();
            double scale = SpeechResistance.hudScale(w, h);
            int x = SpeechResistance.logicalMouse(mc.f_91067_.m_91589_(), window.m_85443_(), w, scale);
            int y = SpeechResistance.logicalMouse(mc.f_91067_.m_91594_(), window.m_85444_(), h, scale);
            if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) return;
            ChantNetwork.CHANNEL.sendToServer(new ChantNetwork.ResistanceClick(resistance.id(), resistanceIndex, x, y));
            // The index and spacing mark advance only after a send, so rejected input never skips
            // a position.
            resistanceIndex++; resistanceLastKey = resistanceElapsed;
        }

        @SubscribeEvent
        public static void onResistanceKey(InputEvent.Key event) {
            // Key challenges are every kind except circles, and only while
            // SpeechResistance.playable agrees.
            if (resistance == null || circleChallenge() || !resistancePlayable()) return;
            if (!resistanceRendered || event.getAction() != InputConstants.PRESS || resistanceElapsed < resistance.reveal()
                    || resistanceIndex >= resistance.keys().length()
                    || !SpeechResistance.clientInputSpacing(SpeechResistance.Kind.values()[resistance.kind()],
                            resistanceLastKey, resistanceElapsed)) return;
            // Only W, A, S and D count; other keys are ignored and the event is not cancelled.
            char key = switch (event.getKey()) {
                case InputConstants.KEY_W -> 'W'; case InputConstants.KEY_A -> 'A';
                case InputConstants.KEY_S -> 'S'; case InputConstants.KEY_D -> 'D'; default -> 0;
            };
            if (key == 0) return;
            ChantNetwork.CHANNEL.sendToServer(new ChantNetwork.ResistanceKey(resistance.id(), resistanceIndex, key));
            resistanceIndex++; resistanceLastKey = resistanceElapsed;
        }

        @SubscribeEvent
        public static void onResistanceScreen(ScreenEvent.Render.Post event) {
            // While a prompt is waiting behind a screen, a banner asks the player to close it; it
            // stops once the prompt has been drawn.
            if (resistance == null || resistanceRendered) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) return;
            GuiGraphics gfx = event.getGuiGraphics();
            gfx.m_280137_(mc.f_91062_, "CURSED SPEECH - CLOSE MENU TO RESIST",
                    gfx.m_280182_() / 2, 12, 0xFFFFFF);
        }

        @SubscribeEvent
        public static void onGuiOverlay(RenderGuiEvent.Post event) {
            GuiGraphics gfx = event.getGuiGraphics();
            int w = gfx.m_280182_(), h = gfx.m_280206_();
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;
            // REC shows only while both the seconds and the 40-tick lease are positive.
            if (recordingSeconds > 0 && recordingLease > 0) {
                String rec = String.format(Locale.ROOT, "REC %d:%02d",
                        recordingSeconds / 60, recordingSeconds % 60);
                gfx.m_280056_(mc.f_91062_, rec, w - mc.f_91062_.m_92895_(rec) - 8, 8, 0xFF6268, true);
            }
            // The first draw while playable marks the prompt rendered, switches the cursor mode
            // and sends ResistanceReady; elapsed starts counting from the next tick.
            if (resistance != null && SpeechResistance.renderable(mc.f_91073_ != null,
                    mc.f_91074_.m_6084_(), mc.f_91080_ != null)) {
                ResistanceHud.render(gfx, mc.f_91062_, resistance, resistanceElapsed,
                        resistanceIndex, event.getPartialTick());
                if (!resistanceRendered && resistancePlayable()) {
                    resistanceRendered = true;
                    updateCircleCursor();
                    ChantNetwork.CHANNEL.sendToServer(new ChantNetwork.ResistanceReady(resistance.id()));
                    LogUtils.getLogger().info("SpeechFate: resistance prompt rendered");
                }
            }
            // Hidden during resistance. Scale fits the text into the width minus 20, capped at 2:
            // width 400 and text 95 gives 380/95 = 4, capped to 2.
            if (resistance == null && curseTicks > 0 && !curseText.isBlank()) {
                PoseStack pose = gfx.m_280168_();
                pose.m_85836_();
                float scale = Math.min(2f, (w - 20f) / Math.max(1, mc.f_91062_.m_92895_(curseText)));
                pose.m_252880_(w / 2f, h / 2f - 24, 0);
                pose.m_85841_(scale, scale, 1f);
                // The phase runs on the remaining ticks, blended with the partial tick, for a
                // small circular wobble.
                float phase = (curseTicks - event.getPartialTick()) * 2.3f;
                gfx.m_280056_(mc.f_91062_, curseText, (int) (-mc.f_91062_.m_92895_(curseText) / 2f + Math.sin(phase) * 2),
                        (int) (Math.cos(phase * 1.3) * 1.4), 0xFFFF6268, true);
                pose.m_85849_();
            }
            if (speechTicks > 0 && !speechText.isBlank()) {
                // Horizontal jitter of up to ±2 pixels around the centred position.
                int dx = (int) (Math.sin((speechTicks - event.getPartialTick()) * 1.8) * 2);
                gfx.m_280056_(mc.f_91062_, speechText, (w - mc.f_91062_.m_92895_(speechText)) / 2 + dx, 16,
                        0xFF6268, false);
            }
            // Long lines are cut to 49 characters plus "...": a 60-character line shows as 52
            // characters.
            if (ChantClientConfig.showRecognizedSpeech() && liveSpeechTicks > 0 && !liveSpeech.isBlank()) {
                String display = liveSpeech;
                if (display.length() > 52) display = display.substring(0, 49) + "...";
                gfx.m_280056_(mc.f_91062_, display, 10, 24, liveSpeechColor, false);
            }

            // At 2× scale the screen centre is (w/4, h/4). One word sits there; more words start
            // 7.5 above it at 7.5 spacing, so three words centre on the middle one.
            if (chantTextTicks > 0 && !acceptedWords.isEmpty()) {
                PoseStack pose = gfx.m_280168_();
                pose.m_85836_();
                pose.m_85841_(2f, 2f, 1f);
                float cx = w / 4f, cy = h / 4f;
                int count = acceptedWords.size();
                for (int i = 0; i < count; i++) {
                    String word = acceptedWords.get(i);
                    float y = count == 1 ? cy : cy - 7.5f + i * 7.5f;
                    gfx.m_280056_(mc.f_91062_, word, (int) (cx - mc.f_91062_.m_92895_(word) / 2f), (int) y, chantColor, false);
                }
                pose.m_85849_();
            }

        }
    }
}
