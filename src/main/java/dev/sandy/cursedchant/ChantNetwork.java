/*
 * Defines the single mod network channel, registers every chant message, and handles each one on
 * arrival. Server-bound handlers follow one pattern: on the network thread they check the sender,
 * rate or budget limits and field ranges, then queue the real work onto the main thread, where
 * they re-check that the player is still connected. Client-bound handlers check ranges and queue
 * client calls into ChantClient, LiveChantFilter or ChantVoicePlayback. Per-player throttle maps
 * and pending microphone toggles are shared static state, cleared through forgetRequests. Every
 * reader consumes fields in exactly the order its writer emits them, with count and length limits
 * so a malformed payload fails the read.
 */
package dev.sandy.cursedchant;

import dev.sandy.cursedchant.client.ChantClient;
import dev.sandy.cursedchant.compat.CursedSpeechCompat;
import dev.sandy.cursedchant.core.SpeechResistance;
import dev.sandy.cursedchant.voice.ChantVoicePlayback;
import dev.sandy.cursedchant.voice.LiveChantFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ChantNetwork {
    /**
     * A peer is accepted only when it reports exactly this string, on both client and server. The
     * message ids and field layouts registered below are part of that contract.
     */
    private static final String PROTOCOL = "17";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("cursedfatevc", "main"), () -> PROTOCOL,
        PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Holds one speech-input budget per player UUID. ResistanceReady, ResistanceClick and
     * ResistanceKey all draw from this one budget.
     */
    private static final Map<UUID, SpeechResistance.InputBudget> SPEECH_INPUT_REQUESTS = new ConcurrentHashMap<>();
    /**
     * Each map keeps the System.nanoTime of the last accepted request per player, for
     * allowRequest. Menu, save and mic-enable requests are throttled separately, so one kind never
     * blocks another.
     */
    private static final Map<UUID, Long> MENU_REQUESTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> SAVE_REQUESTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> MIC_ENABLE_REQUESTS = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, so every access is wrapped in synchronized (MIC_PENDING). The
     * network-thread handler and the queued main-thread task both touch it.
     */
    private static final Map<UUID, PendingMicrophone> MIC_PENDING = new HashMap<>();
    // Coalesces microphone toggles that arrive before the queued server work runs; a disable is never lost.
    private static final class PendingMicrophone {
        final ServerPlayer player;
        boolean enabled;
        /**
         * This flag is sticky: once any disable arrives it stays true, even if a later enable
         * overwrites enabled. For example, enable, then disable, then enable before the task runs
         * leaves enabled=true and disableRequested=true. The task then turns the mic off first and
         * only afterwards tries to turn it on.
         */
        boolean disableRequested;
        PendingMicrophone(ServerPlayer player, boolean enabled) {
            this.player = player;
            update(enabled);
        }
        void update(boolean enabled) {
            this.enabled = enabled;
            if (!enabled) disableRequested = true;
        }
    }
    private ChantNetwork() {}

    // Allows at most one request per player every 150 ms.
    private static boolean allowRequest(ServerPlayer player, Map<UUID, Long> requests) {
        if (player == null) return false;
        UUID id = player.m_20148_();
        long now = System.nanoTime();
        // The lock makes the read-compare-write one atomic step. With the ConcurrentHashMap alone,
        // two packets racing could both see the old time and both pass.
        synchronized (requests) {
            Long last = requests.get(id);
            // A rejected request does not refresh the stored time, so the window counts from the
            // last accepted one. Requests at 0 ms, 100 ms and 160 ms give accept, reject, accept,
            // because 160 - 0 >= 150.
            if (last != null && now - last < 150_000_000L) return false;
            requests.put(id, now);
            return true;
        }
    }
    /**
     * Creates the budget on first use for the player's UUID. Whether the input is allowed is
     * decided entirely by SpeechResistance.InputBudget.allow with the current nanosecond time.
     */
    private static boolean allowSpeechInput(ServerPlayer player) {
        return SPEECH_INPUT_REQUESTS.computeIfAbsent(player.m_20148_(), id -> new SpeechResistance.InputBudget())
            .allow(System.nanoTime());
    }
    /**
     * Drops all throttle and pending-microphone state kept for this UUID. A microphone task
     * already queued then finds its entry gone in the remove(id, pending) check and does nothing.
     */
    static void forgetRequests(UUID id) {
        SPEECH_INPUT_REQUESTS.remove(id);
        MENU_REQUESTS.remove(id);
        SAVE_REQUESTS.remove(id);
        MIC_ENABLE_REQUESTS.remove(id);
        synchronized (MIC_PENDING) {
            MIC_PENDING.remove(id);
        }
    }
    /**
     * True only when the lookup by this player's UUID returns this very object, compared by
     * identity. A held ServerPlayer that no longer matches the current entry for its UUID fails,
     * as does null.
     */
    private static boolean connected(ServerPlayer player) {
        return player != null && player.m_284548_().m_7654_().m_6846_()
            .m_11259_(player.m_20148_()) == player;
    }
    /**
     * Runs before any list is built, so a negative or huge count in a bad payload throws right
     * away. This keeps the ArrayList in ChantEcho from being sized from an unchecked number.
     */
    private static int readCount(FriendlyByteBuf buffer, int limit) {
        int count = buffer.m_130242_();
        if (count < 0 || count > limit) throw new IllegalArgumentException("Invalid list size: " + count);
        return count;
    }
    /**
     * Ids 0 to 22 must stay unique and identical on both sides. Each direction restriction makes a
     * message arriving the other way be refused by the channel rather than handled.
     */
    public static void init() {
        CHANNEL.registerMessage(0, RequestMenu.class, RequestMenu::write, RequestMenu::read, RequestMenu::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, MenuData.class, MenuData::write, MenuData::read, MenuData::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, SaveChants.class, SaveChants::write, SaveChants::read, SaveChants::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(3, ImpactFlash.class, ImpactFlash::write, ImpactFlash::read, ImpactFlash::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(4, ChargeStage.class, ChargeStage::write, ChargeStage::read, ChargeStage::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(5, VoicePreview.class, VoicePreview::write, VoicePreview::read, VoicePreview::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(6, ChantAccepted.class, ChantAccepted::write, ChantAccepted::read,
            ChantAccepted::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(7, SetMicrophone.class, SetMicrophone::write, SetMicrophone::read,
            SetMicrophone::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(8, ChantExpired.class, ChantExpired::write, ChantExpired::read, ChantExpired::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(9, RemoteHeadBob.class, RemoteHeadBob::write, RemoteHeadBob::read,
            RemoteHeadBob::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(10, RemoteChantLabel.class, RemoteChantLabel::write, RemoteChantLabel::read,
            RemoteChantLabel::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(11, MenuFeedback.class, MenuFeedback::write, MenuFeedback::read, MenuFeedback::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(12, MicrophoneState.class, MicrophoneState::write, MicrophoneState::read,
            MicrophoneState::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(13, SpeechNotice.class, SpeechNotice::write, SpeechNotice::read, SpeechNotice::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(14, ResistancePrompt.class, ResistancePrompt::write, ResistancePrompt::read,
            ResistancePrompt::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(15, ResistanceKey.class, ResistanceKey::write, ResistanceKey::read,
            ResistanceKey::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(16, ForcedMovement.class, ForcedMovement::write, ForcedMovement::read,
            ForcedMovement::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(17, VictimCurseNotice.class, VictimCurseNotice::write, VictimCurseNotice::read,
            VictimCurseNotice::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(18, ResistanceReady.class, ResistanceReady::write, ResistanceReady::read,
            ResistanceReady::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(19, ResistanceClick.class, ResistanceClick::write, ResistanceClick::read,
            ResistanceClick::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(20, RecordingState.class, RecordingState::write, RecordingState::read,
            RecordingState::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(21, ChantEcho.class, ChantEcho::write, ChantEcho::read, ChantEcho::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(22, ChantFilterState.class, ChantFilterState::write, ChantFilterState::read,
            ChantFilterState::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
    public record ChantFilterState(UUID source, int stage) {
        static ChantFilterState read(FriendlyByteBuf b) { return new ChantFilterState(b.m_130259_(), b.m_130242_()); }
        void write(FriendlyByteBuf b) { b.m_130077_(source); b.m_130130_(stage); }
        /**
         * A stage outside 0 to 3 is dropped without effect, but the packet is still marked
         * handled. The queued call runs only on a client distribution.
         */
        static void handle(ChantFilterState m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            if (m.stage() >= 0 && m.stage() <= 3) c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LiveChantFilter.state(m.source(), m.stage())));
            c.setPacketHandled(true);
        }
    }
    public record ChantEcho(UUID source, float range, boolean whisper, int stage, List<byte[]> frames) {
        static ChantEcho read(FriendlyByteBuf b) {
            UUID source = b.m_130259_();
            float range = b.readFloat();
            boolean whisper = b.readBoolean();
            int stage = b.m_130242_();
            // Example of the limits: at most 150 frames and 96,000 bytes in total. 150 frames of
            // 640 bytes reach exactly 96,000 and pass, and one more byte anywhere fails. Each
            // single frame is also read with a 1,275 limit.
            int count = readCount(b, 150), bytes = 0;
            ArrayList<byte[]> frames = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                byte[] frame = b.m_130101_(1_275);
                // bytes is summed before the comparison, so the running total includes the current
                // frame. An empty frame is rejected as well as an oversized total.
                if (frame.length == 0 || (bytes += frame.length) > 96_000) throw new IllegalArgumentException("Invalid chant audio");
                frames.add(frame);
            }
            return new ChantEcho(source, range, whisper, stage, frames);
        }
        void write(FriendlyByteBuf b) {
            b.m_130077_(source); b.writeFloat(range); b.writeBoolean(whisper); b.m_130130_(stage);
            b.m_130130_(frames.size());
            for (byte[] frame : frames) b.m_130087_(frame);
        }
        static void handle(ChantEcho m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // Unlike ChantFilterState, stage 0 is refused here, so only stages 1 to 3 play. The
            // range must be finite and in (0, 128], and there must be at least one frame.
            if (Float.isFinite(m.range()) && m.range() > 0 && m.range() <= 128f && m.stage() >= 1
                && m.stage() <= 3 && !m.frames().isEmpty()) c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChantVoicePlayback.accept(m)));
            c.setPacketHandled(true);
        }
    }
    public record RecordingState(int seconds) {
        static RecordingState read(FriendlyByteBuf b) { return new RecordingState(b.m_130242_()); }
        void write(FriendlyByteBuf b) { b.m_130130_(seconds); }
        static void handle(RecordingState m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // Accepts 0 to 120 seconds inclusive; any other value is ignored.
            if (m.seconds() >= 0 && m.seconds() <= 120) c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChantClient.recordingState(m.seconds())));
            c.setPacketHandled(true);
        }
    }
    public record ForcedMovement(float x, float z, float lookX, float lookZ,
                                 boolean jump, boolean crouch, boolean sprint, int ticks) {
        static ForcedMovement read(FriendlyByteBuf b) {
            return new ForcedMovement(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                b.readBoolean(), b.readBoolean(), b.readBoolean(), b.m_130242_());
        }
        void write(FriendlyByteBuf b) {
            b.writeFloat(x); b.writeFloat(z); b.writeFloat(lookX); b.writeFloat(lookZ);
            b.writeBoolean(jump); b.writeBoolean(crouch); b.writeBoolean(sprint); b.m_130130_(ticks);
        }
        static void handle(ForcedMovement m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // All four direction values must be finite and within -1 to 1, and ticks within 0 to
            // 12, or nothing is queued. The finiteness checks come first because NaN would fail
            // the abs comparisons only by accident.
            if (Float.isFinite(m.x()) && Float.isFinite(m.z()) && Float.isFinite(m.lookX()) && Float.isFinite(m.lookZ())
                && Math.abs(m.x()) <= 1 && Math.abs(m.z()) <= 1 && Math.abs(m.lookX()) <= 1
                && Math.abs(m.lookZ()) <= 1 && m.ticks() >= 0 && m.ticks() <= 12)
                c.enqueueWork(() -> ChantClient.forcedMovement(m));
            c.setPacketHandled(true);
        }
    }
    public record VictimCurseNotice(String text) {
        /**
         * The 96 here must match the limit in write; a longer text fails on one side or the other.
         * The handler passes the text on with no further checks.
         */
        static VictimCurseNotice read(FriendlyByteBuf b) { return new VictimCurseNotice(b.m_130136_(96)); }
        void write(FriendlyByteBuf b) { b.m_130072_(text, 96); }
        static void handle(VictimCurseNotice m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> ChantClient.victimCurseNotice(m.text())); c.setPacketHandled(true);
        }
    }
    public record SpeechNotice(String text) {
        static SpeechNotice read(FriendlyByteBuf b) { return new SpeechNotice(b.m_130136_(96)); }
        void write(FriendlyByteBuf b) { b.m_130072_(text, 96); }
        static void handle(SpeechNotice m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> ChantClient.speechNotice(m.text())); c.setPacketHandled(true);
        }
    }
    public record ResistancePrompt(UUID id, String phrase, int kind, String keys, int duration,
        int reveal, int interval, int window) {
        static ResistancePrompt read(FriendlyByteBuf b) {
            // Arguments are evaluated left to right, so this order must mirror write exactly: id,
            // phrase, kind, keys, duration, reveal, interval, window. The keys string is limited
            // to 4.
            return new ResistancePrompt(b.m_130259_(), b.m_130136_(96), b.m_130242_(), b.m_130136_(4),
                b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_());
        }
        void write(FriendlyByteBuf b) {
            b.m_130077_(id); b.m_130072_(phrase, 96); b.m_130130_(kind); b.m_130072_(keys, 4);
            b.m_130130_(duration); b.m_130130_(reveal); b.m_130130_(interval); b.m_130130_(window);
        }
        static void handle(ResistancePrompt m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> ChantClient.resistancePrompt(m)); c.setPacketHandled(true);
        }
    }
    public record ResistanceReady(UUID id) {
        static ResistanceReady read(FriendlyByteBuf b) { return new ResistanceReady(b.m_130259_()); }
        void write(FriendlyByteBuf b) { b.m_130077_(id); }
        static void handle(ResistanceReady m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get(); ServerPlayer p = c.getSender();
            // The sender check and budget draw happen on the network thread. The connected check
            // is repeated inside the queued task because the player may leave before the main
            // thread runs it.
            if (p != null && allowSpeechInput(p)) c.enqueueWork(() -> { if (connected(p)) CursedSpeechCompat.resistanceReady(p, m.id()); });
            c.setPacketHandled(true);
        }
    }
    public record ResistanceClick(UUID id, int index, int x, int y) {
        static ResistanceClick read(FriendlyByteBuf b) { return new ResistanceClick(b.m_130259_(), b.m_130242_(), b.readInt(), b.readInt()); }
        void write(FriendlyByteBuf b) { b.m_130077_(id); b.m_130130_(index); b.writeInt(x); b.writeInt(y); }
        static void handle(ResistanceClick m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get(); ServerPlayer p = c.getSender();
            // The index test comes before allowSpeechInput, and && short-circuits. An out-of-range
            // index therefore never spends the player's budget. The x and y values are passed on
            // unchecked.
            if (p != null && m.index() >= 0 && m.index() < 4 && allowSpeechInput(p))
                c.enqueueWork(() -> { if (connected(p)) CursedSpeechCompat.resistClick(p, m.id(), m.index(), m.x(), m.y()); });
            c.setPacketHandled(true);
        }
    }
    public record ResistanceKey(UUID id, int index, char key) {
        static ResistanceKey read(FriendlyByteBuf b) { return new ResistanceKey(b.m_130259_(), b.m_130242_(), b.readChar()); }
        void write(FriendlyByteBuf b) { b.m_130077_(id); b.m_130130_(index); b.writeChar(key); }
        static void handle(ResistanceKey m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get(); ServerPlayer p = c.getSender();
            // Only an index of 0 to 3 and a key that is one of the characters W, A, S or D reach
            // the budget. Anything else is dropped without spending it.
            if (p != null && m.index() >= 0 && m.index() < 4 && "WASD".indexOf(m.key()) >= 0 && allowSpeechInput(p))
                c.enqueueWork(() -> { if (connected(p)) CursedSpeechCompat.resist(p, m.id(), m.index(), m.key()); });
            c.setPacketHandled(true);
        }
    }
    public static void sendMenu(ServerPlayer p) {
        // Builds one MoveData per menu entry and sends the whole menu to this player only. Locked
        // entries get an empty phrase list, so editablePhrases is called only for unlocked slots.
        CursedFateBridge.State state = CursedFateBridge.read(p); List<MoveData> moves = new ArrayList<>();
        for (CursedFateBridge.MenuEntry e : CursedFateBridge.menuEntries(p)) {
            CursedFateBridge.Move m = e.move();
            moves.add(new MoveData(m.slot(), m.nativeId(), m.label(),
                e.unlocked() ? ChantProfiles.editablePhrases(p, m.slot()) : List.of(), e.unlocked(), e.bound(), e.lockReason()));
        }
        // ceMastery and playerLevel are narrowed to int by the casts, which drop any fraction. For
        // example, 40.9 is sent as 40.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
            new MenuData(state.chantUnlocked(), state.battle(), state.focus(), ChantProfiles.selected(p),
                ChantProfiles.micEnabled(p), CursedFateBridge.energyColor(p), state.technique(),
                CursedFateBridge.gradeName(p), (int) CursedFateBridge.ceMastery(p),
                (int) CursedFateBridge.playerLevel(p), moves));
    }
    public record MoveData(int slot, int nativeId, String label, List<String> phrases,
                           boolean unlocked, boolean bound, String lockReason) {
        /**
         * Up to 3 phrases of at most 147 each. The label limit is 160 and the lockReason limit is
         * 128, the same values write uses.
         */
        public static MoveData read(FriendlyByteBuf b) {
            int slot = b.m_130242_(), nativeId = b.m_130242_();
            String label = b.m_130136_(160);
            int n = readCount(b, 3);
            List<String> phrases = new ArrayList<>();
            for (int i = 0; i < n; i++) phrases.add(b.m_130136_(147));
            // The two readBoolean calls and the final string read run in argument order, which
            // matches write: unlocked, bound, then lockReason.
            return new MoveData(slot, nativeId, label, phrases, b.readBoolean(), b.readBoolean(), b.m_130136_(128));
        }
        public void write(FriendlyByteBuf b) {
            b.m_130130_(slot); b.m_130130_(nativeId); b.m_130072_(label, 160);
            b.m_130130_(phrases.size());
            for (String s : phrases) b.m_130072_(s, 147);
            b.writeBoolean(unlocked); b.writeBoolean(bound); b.m_130072_(lockReason, 128);
        }
    }
    public record RequestMenu() {
        public static RequestMenu read(FriendlyByteBuf b) { return new RequestMenu(); }
        public void write(FriendlyByteBuf b) {}
        public static void handle(RequestMenu msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get(); ServerPlayer player = c.getSender();
            // allowRequest returns false for a null sender, so no separate null check is needed.
            // The packet is still marked handled when throttled.
            if (allowRequest(player, MENU_REQUESTS)) c.enqueueWork(() -> { if (connected(player)) sendMenu(player); });
            c.setPacketHandled(true);
        }
    }
    public record MenuData(boolean unlocked, boolean battle, int focus, int selected, boolean mic,
                           int energyColor, String technique, String grade, int ceMastery,
                           int playerLevel, List<MoveData> moves) {
        public static MenuData read(FriendlyByteBuf b) {
            boolean unlocked = b.readBoolean(), battle = b.readBoolean();
            int focus = b.m_130242_(), selected = b.m_130242_(); boolean mic = b.readBoolean();
            int ceColor = b.readInt(); String technique = b.m_130136_(96), grade = b.m_130136_(64);
            // At most 80 moves; each one is read through MoveData.read in the same order
            // MenuData.write wrote them.
            int ceMastery = b.m_130242_(), playerLevel = b.m_130242_(); int n = readCount(b, 80);
            List<MoveData> moves = new ArrayList<>();
            for (int i = 0; i < n; i++) moves.add(MoveData.read(b));
            return new MenuData(unlocked, battle, focus, selected, mic, ceColor, technique, grade,
                ceMastery, playerLevel, List.copyOf(moves));
        }
        public void write(FriendlyByteBuf b) {
            b.writeBoolean(unlocked); b.writeBoolean(battle); b.m_130130_(focus);
            b.m_130130_(selected); b.writeBoolean(mic); b.writeInt(energyColor);
            b.m_130072_(technique, 96); b.m_130072_(grade, 64); b.m_130130_(ceMastery);
            b.m_130130_(playerLevel); b.m_130130_(moves.size());
            for (MoveData m : moves) m.write(b);
        }
        public static void handle(MenuData msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The client-side check runs inside the queued task, so ChantClient.receiveMenu is
            // reached only when the message arrived on a client.
            c.enqueueWork(() -> { if (c.getDirection().getReceptionSide().isClient()) ChantClient.receiveMenu(msg); });
            c.setPacketHandled(true);
        }
    }
    public record ImpactFlash(int ticks) {
        public static ImpactFlash read(FriendlyByteBuf b) {
            // The flash length is clamped on read, not rejected: 25 becomes 10, and -3 becomes 0.
            return new ImpactFlash(Math.min(10, Math.max(0, b.m_130242_())));
        }
        public void write(FriendlyByteBuf b) { b.m_130130_(ticks); }
        public static void handle(ImpactFlash msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> { if (c.getDirection().getReceptionSide().isClient()) ChantClient.showImpact(msg.ticks()); });
            c.setPacketHandled(true);
        }
    }
    public record RemoteHeadBob(int entityId) {
        public static RemoteHeadBob read(FriendlyByteBuf b) { return new RemoteHeadBob(b.m_130242_()); }
        public void write(FriendlyByteBuf b) { b.m_130130_(entityId); }
        public static void handle(RemoteHeadBob m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> { if (c.getDirection().getReceptionSide().isClient()) ChantClient.headBob(m.entityId()); });
            c.setPacketHandled(true);
        }
    }
    public record RemoteChantLabel(int entityId, String phrase, int color) {
        public static RemoteChantLabel read(FriendlyByteBuf b) {
            return new RemoteChantLabel(b.m_130242_(), b.m_130136_(72), b.readInt());
        }
        public void write(FriendlyByteBuf b) { b.m_130130_(entityId); b.m_130072_(phrase, 72); b.writeInt(color); }
        public static void handle(RemoteChantLabel m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> { if (c.getDirection().getReceptionSide().isClient()) ChantClient.overhead(m.entityId(), m.phrase(), m.color()); });
            c.setPacketHandled(true);
        }
    }
    public record ChantExpired() {
        public static ChantExpired read(FriendlyByteBuf b) { return new ChantExpired(); }
        public void write(FriendlyByteBuf b) {}
        public static void handle(ChantExpired m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> { if (c.getDirection().getReceptionSide().isClient()) ChantClient.expired(); });
            c.setPacketHandled(true);
        }
    }
    public record ChargeStage(int slot, int stage) {
        public static ChargeStage read(FriendlyByteBuf b) {
            // The stage is clamped to 0 to 3 on read. The slot is carried on the wire, but the
            // handler passes only the stage to ChantClient.
            return new ChargeStage(b.m_130242_(), Math.min(3, Math.max(0, b.m_130242_())));
        }
        public void write(FriendlyByteBuf b) { b.m_130130_(slot); b.m_130130_(stage); }
        public static void handle(ChargeStage msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> { if (c.getDirection().getReceptionSide().isClient()) ChantClient.showStage(msg.stage()); });
            c.setPacketHandled(true);
        }
    }
    public record VoicePreview(String partial) {
        public static VoicePreview read(FriendlyByteBuf b) { return new VoicePreview(b.m_130136_(80)); }
        public void write(FriendlyByteBuf b) { b.m_130072_(partial, 80); }
        public static void handle(VoicePreview m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> { if (c.getDirection().getReceptionSide().isClient()) ChantClient.preview(m.partial()); });
            c.setPacketHandled(true);
        }
    }
    public record ChantAccepted(List<String> phrases, int stage, int color) {
        public static ChantAccepted read(FriendlyByteBuf b) {
            // At most 3 phrases of length 72, followed by a stage clamped to 0 to 3 and a raw int
            // color, in the order write emits them.
            int n = readCount(b, 3); List<String> phrases = new ArrayList<>();
            for (int i = 0; i < n; i++) phrases.add(b.m_130136_(72));
            return new ChantAccepted(List.copyOf(phrases), Math.min(3, Math.max(0, b.m_130242_())), b.readInt());
        }
        public void write(FriendlyByteBuf b) {
            b.m_130130_(phrases.size());
            for (String s : phrases) b.m_130072_(s, 72);
            b.m_130130_(stage); b.writeInt(color);
        }
        public static void handle(ChantAccepted m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> { if (c.getDirection().getReceptionSide().isClient()) ChantClient.accepted(m.phrases(), m.stage(), m.color()); });
            c.setPacketHandled(true);
        }
    }
    public record MenuFeedback(String message) {
        public static MenuFeedback read(FriendlyByteBuf b) { return new MenuFeedback(b.m_130136_(160)); }
        public void write(FriendlyByteBuf b) { b.m_130072_(message, 160); }
        public static void handle(MenuFeedback msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get(); c.enqueueWork(() ->
                { if (c.getDirection().getReceptionSide().isClient()) ChantClient.menuFeedback(msg.message()); });
            c.setPacketHandled(true);
        }
    }
    /**
     * Sends one MenuFeedback to this player only. Messages longer than the 160 limit cannot be
     * written.
     */
    private static void feedback(ServerPlayer player, String value) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MenuFeedback(value));
    }
    public record SetMicrophone(boolean enabled) {
        public static SetMicrophone read(FriendlyByteBuf b) { return new SetMicrophone(b.readBoolean()); }
        public void write(FriendlyByteBuf b) { b.writeBoolean(enabled); }
        public static void handle(SetMicrophone m, Supplier<NetworkEvent.Context> ctx) {
            // The packet is marked handled before any early return, so every path below, including
            // the coalesced one, leaves it handled.
            NetworkEvent.Context c = ctx.get(); ServerPlayer player = c.getSender(); c.setPacketHandled(true);
            if (player == null) return;
            UUID id = player.m_20148_(); PendingMicrophone pending;
            synchronized (MIC_PENDING) {
                PendingMicrophone previous = MIC_PENDING.get(id);
                // A toggle for the same player object that is still waiting is folded into the
                // existing entry, and no second task is queued. Many rapid toggles thus cost one
                // main-thread task.
                if (previous != null && previous.player == player) { previous.update(m.enabled()); return; }
                // A new entry is created when none exists or when the waiting one belongs to a
                // different ServerPlayer object with this UUID. The older task then fails its
                // remove(id, pending) check.
                MIC_PENDING.put(id, pending = new PendingMicrophone(player, m.enabled()));
            }
            c.enqueueWork(() -> {
                // Removing by both key and value claims this exact entry. If forgetRequests
                // cleared it, or a newer entry replaced it, the task stops without touching the
                // profile.
                synchronized (MIC_PENDING) { if (!MIC_PENDING.remove(id, pending)) return; }
                if (!connected(player)) return;
                // The disable is applied before the enable attempt. A disable that arrived in the
                // middle of a burst therefore always takes effect, even when the last toggle was
                // an enable.
                if (pending.disableRequested) ChantProfiles.setMic(player, false);
                // Only enabling is throttled, using its own 150 ms window. A throttled or refused
                // enable still falls through to report the current state.
                if (pending.enabled && !ChantProfiles.micEnabled(player)
                    && allowRequest(player, MIC_ENABLE_REQUESTS)) {
                    CursedFateBridge.State state = CursedFateBridge.read(player);
                    if (state.ready() && state.chantUnlocked()) ChantProfiles.setMic(player, true);
                }
                // Always reports the profile's actual microphone value after the changes, not the
                // requested one. The client therefore corrects itself when an enable was refused.
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new MicrophoneState(ChantProfiles.micEnabled(player)));
            });
        }
    }
    public record MicrophoneState(boolean enabled) {
        public static MicrophoneState read(FriendlyByteBuf b) { return new MicrophoneState(b.readBoolean()); }
        public void write(FriendlyByteBuf b) { b.writeBoolean(enabled); }
        public static void handle(MicrophoneState msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get(); c.enqueueWork(() ->
                { if (c.getDirection().getReceptionSide().isClient()) ChantClient.microphoneState(msg.enabled()); });
            c.setPacketHandled(true);
        }
    }
    public record SaveChants(int slot, int nativeId, String technique, List<String> phrases) {
        public static SaveChants read(FriendlyByteBuf b) {
            int slot = b.m_130242_(), nativeId = b.m_130242_();
            // The technique limit is 96 and phrases are capped at 3 of length 147, matching the
            // limits of MoveData. The phrase list is copied into an immutable list.
            String technique = b.m_130136_(96); int n = readCount(b, 3); List<String> phrases = new ArrayList<>();
            for (int i = 0; i < n; i++) phrases.add(b.m_130136_(147));
            return new SaveChants(slot, nativeId, technique, List.copyOf(phrases));
        }
        public void write(FriendlyByteBuf b) {
            b.m_130130_(slot); b.m_130130_(nativeId); b.m_130072_(technique, 96);
            b.m_130130_(phrases.size()); for (String s : phrases) b.m_130072_(s, 147);
        }
        public static void handle(SaveChants msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get(); ServerPlayer player = c.getSender();
            // Covers both a null sender and a save sent within 150 ms of the last accepted one.
            // Neither queues any work.
            if (!allowRequest(player, SAVE_REQUESTS)) { c.setPacketHandled(true); return; }
            c.enqueueWork(() -> {
                if (!connected(player)) return;
                CursedFateBridge.State nativeState = CursedFateBridge.read(player);
                // Both conditions must hold before anything is saved; otherwise the player only
                // gets a feedback message.
                if (!nativeState.ready() || !nativeState.chantUnlocked()) {
                    feedback(player, "Unlock first chant: CE Mastery 40."); return;
                }
                // The save is accepted only if the player's technique still equals the one the
                // client sent, and a current menu move has the same slot and nativeId. An editor
                // opened before the ability changed is refused instead of writing phrases to a
                // different move.
                boolean sameMove = nativeState.technique().equals(msg.technique())
                    && CursedFateBridge.menuMoves(player).stream().anyMatch(move ->
                        move.slot() == msg.slot() && move.nativeId() == msg.nativeId());
                if (!sameMove || msg.phrases.size() > 3) {
                    feedback(player, "Ability changed or locked. Reopen K to refresh before saving."); return;
                }
                try {
                    ChantProfiles.set(player, msg.slot, msg.phrases);
                    // The menu is re-sent before the feedback message, so the client already has
                    // the refreshed data when the message arrives.
                    ChantProfiles.choose(player, msg.slot); sendMenu(player);
                    feedback(player, CursedFateBridge.editorOnlySlot(msg.slot())
                        ? "Saved. Equip the ability with native Chant to cast."
                        : "Chants saved for this ability.");
                } catch (IllegalArgumentException e) {
                    feedback(player, "Invalid chant: " + e.getMessage());
                }
            });
            c.setPacketHandled(true);
        }
    }
}
