// Stand-in for the voice chat mod (a host program no registry serves): its server and client part, written from this mod's calls.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.ServerConfig;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeConfig;
import de.maxhenkel.voicechat.api.audiochannel.ClientEntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The voice chat mod in one single-player game: loads plugins, runs the voice server on the game's
 * server, turns players' audio into Opus microphone packets, and plays what reaches the local client
 * into clientSpeaker.
 */
public final class VoicechatHost implements VoicechatServerApi {
    public static final int FRAME = 960;
    public static final long FRAME_NANOS = 20_000_000L;

    // Where the local client's audio ends up: kind is "voice" (another player's microphone, channel id =
    // that player's UUID), "static" or "entity" (a plugin's channel).
    public interface AudioSink {
        void play(String kind, UUID channelId, short[] pcm);
    }

    public volatile AudioSink clientSpeaker;
    public final Map<String, Double> config = new ConcurrentHashMap<>(Map.of("voice_distance", 48.0, "whisper_distance", 24.0));
    public final Client client = new Client();

    private final Map<Class<?>, List<Consumer<Event>>> listeners = new LinkedHashMap<>();
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, OpusDecoder> clientDecoders = new ConcurrentHashMap<>();
    private final EventRegistration registration = new EventRegistration() {
        @Override
        public <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener) {
            listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(event -> listener.accept(type.cast(event)));
        }
    };
    private volatile MinecraftServer server;
    private volatile UUID localPlayer;

    // Constructs each candidate carrying @ForgeVoicechatPlugin, then initializes it and lets it register
    // its events. Returns the ids of the plugins loaded.
    public List<String> loadPlugins(Class<?>... candidates) {
        List<String> ids = new ArrayList<>();
        for (Class<?> type : candidates) {
            if (!type.isAnnotationPresent(ForgeVoicechatPlugin.class) || !VoicechatPlugin.class.isAssignableFrom(type)) continue;
            VoicechatPlugin plugin;
            try {
                plugin = (VoicechatPlugin) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct voice chat plugin " + type.getName(), e);
            }
            plugin.initialize(this);
            plugin.registerEvents(registration);
            ids.add(plugin.getPluginId());
        }
        return ids;
    }

    // Hands the event to every listener registered for its class or a superclass; true when cancelled.
    public boolean post(Event event) {
        for (Map.Entry<Class<?>, List<Consumer<Event>>> entry : listeners.entrySet()) {
            if (entry.getKey().isInstance(event)) entry.getValue().forEach(listener -> listener.accept(event));
        }
        return event.isCancelled();
    }

    public void startServer(MinecraftServer server) {
        this.server = server;
        post(new VoicechatServerStartedEvent(this));
    }

    public void stopServer() {
        post(new VoicechatServerStoppedEvent());
        server = null;
        connections.clear();
    }

    // The local client (the player with this UUID) connects to voice chat.
    public void startClient(UUID localPlayer) {
        this.localPlayer = localPlayer;
        clientDecoders.clear();
        post(new ClientVoicechatInitializationEvent(client));
    }

    /**
     * The player talks: 48 kHz mono 16-bit audio, cut into 20 ms frames (the last one padded with
     * silence) and sent at the real-time pace of one frame per 20 ms, each one Opus packet posted as a
     * MicrophonePacketEvent on the player's connection. An uncancelled packet goes on to the local
     * client when it can hear the speaker. The local player's own frames first pass the client's
     * ClientSoundEvent. Returns the number of packets the server received.
     */
    public int speak(ServerPlayer player, short[] pcm, boolean whisper) {
        UUID id = player.m_20148_();
        Connection connection = getConnectionOf(id);
        boolean local = id.equals(localPlayer);
        if (connection == null || !connection.isConnected() || connection.isDisabled() || (local && client.muted)) return 0;
        int sent = 0;
        long start = System.nanoTime();
        if (local) client.talking = true;
        try (OpusEncoder encoder = createEncoder()) {
            for (int offset = 0, frame = 0; offset < pcm.length; offset += FRAME, frame++) {
                long wait = start + frame * FRAME_NANOS - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                short[] samples = Arrays.copyOfRange(pcm, offset, offset + FRAME);
                if (local && post(new ClientSoundEvent(samples))) continue;
                MicrophonePacket packet = new MicrophonePacket(encoder.encode(samples), whisper);
                sent++;
                if (!post(new MicrophonePacketEvent(connection, packet))) toLocalClient(player, packet);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (local) client.talking = false;
        }
        return sent;
    }

    // Proximity voice: within the (whisper) distance in the same level (this stand-in has no groups).
    private void toLocalClient(ServerPlayer sender, MicrophonePacket packet) {
        UUID senderId = sender.m_20148_(), listenerId = localPlayer;
        MinecraftServer current = server;
        if (listenerId == null || listenerId.equals(senderId) || current == null) return;
        ServerPlayer listener = current.m_6846_().m_11259_(listenerId);
        Connection to = getConnectionOf(listenerId);
        if (listener == null || to == null || !to.isConnected() || to.isDisabled()) return;
        double range = packet.isWhispering() ? getServerConfig().getDouble("whisper_distance", 24.0) : getVoiceChatDistance();
        if (listener.m_9236_() != sender.m_9236_() || listener.m_20270_(sender) > range) return;
        short[] pcm = clientDecoders.computeIfAbsent(senderId, k -> createDecoder()).decode(packet.getOpusEncodedData());
        ClientReceiveSoundEvent.EntitySound event = new ClientReceiveSoundEvent.EntitySound(client, senderId, senderId, pcm);
        if (!post(event)) play("voice", senderId, event.getRawAudio());
    }

    private void play(String kind, UUID channelId, short[] pcm) {
        AudioSink sink = clientSpeaker;
        if (sink != null) sink.play(kind, channelId, pcm);
    }

    // Every player on the server has a connection: connected, enabled and in no group.
    @Override
    public Connection getConnectionOf(UUID player) {
        MinecraftServer current = server;
        if (current == null || current.m_6846_().m_11259_(player) == null) {
            connections.remove(player);
            return null;
        }
        return connections.computeIfAbsent(player, Connection::new);
    }

    @Override
    public StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection) {
        return connection instanceof Connection c ? new StaticChannel(channelId, c.player) : null;
    }

    @Override
    public ServerConfig getServerConfig() {
        return (key, defaultValue) -> config.getOrDefault(key, defaultValue);
    }

    @Override
    public double getVoiceChatDistance() {
        return config.getOrDefault("voice_distance", 48.0);
    }

    @Override
    public OpusEncoder createEncoder() {
        return new ConcentusOpus.Encoder();
    }

    @Override
    public OpusDecoder createDecoder() {
        return new ConcentusOpus.Decoder();
    }

    @Override
    public Entity fromEntity(Object entity) {
        return new Entity(entity);
    }

    @Override
    public ServerLevel fromServerLevel(Object level) {
        return new ServerLevel(level);
    }

    public final class Connection implements VoicechatConnection {
        final UUID player;

        Connection(UUID player) {
            this.player = player;
        }

        @Override
        public boolean isConnected() {
            // Always true here, whereas the voice chat mod reports whether the player's voice
            // client is actually connected, so every online player counts as connected for
            // speak(), toLocalClient() and StaticChannel.send().
            return true;
        }

        @Override
        public boolean isDisabled() {
            // Always false here, whereas in the voice chat mod this reflects whether the player
            // has turned voice chat off.
            return false;
        }

        @Override
        public boolean isInGroup() {
            // Always false here, and Client.getGroup() is always null, whereas the voice chat mod
            // tracks the group a player has joined.
            return false;
        }

        @Override
        public de.maxhenkel.voicechat.api.ServerPlayer getPlayer() {
            MinecraftServer current = server;
            ServerPlayer online = current == null ? null : current.m_6846_().m_11259_(player);
            return online == null ? null : new de.maxhenkel.voicechat.api.ServerPlayer(online);
        }
    }

    // Sends Opus frames to one player; they play only on the local client, and only while the filter accepts.
    private final class StaticChannel implements StaticAudioChannel {
        private final UUID id;
        private final UUID target;
        private volatile Predicate<de.maxhenkel.voicechat.api.ServerPlayer> filter;
        private OpusDecoder decoder = createDecoder();

        StaticChannel(UUID id, UUID target) {
            this.id = id;
            this.target = target;
        }

        @Override
        public void setFilter(Predicate<de.maxhenkel.voicechat.api.ServerPlayer> filter) {
            this.filter = filter;
        }

        @Override
        public void send(byte[] opusFrame) {
            Connection connection = getConnectionOf(target);
            if (connection == null || !connection.isConnected() || connection.isDisabled() || !target.equals(localPlayer)) return;
            Predicate<de.maxhenkel.voicechat.api.ServerPlayer> accept = filter;
            if (accept != null && !accept.test(connection.getPlayer())) return;
            short[] pcm;
            synchronized (this) {
                pcm = decoder.decode(opusFrame);
            }
            play("static", id, pcm);
        }

        @Override
        public synchronized void flush() {
            decoder = createDecoder();
        }
    }

    private final class EntityChannel implements ClientEntityAudioChannel {
        private final UUID id;
        final Entity entity;
        float distance = 48.0f;
        boolean whispering;

        EntityChannel(UUID id, Entity entity) {
            this.id = id;
            this.entity = entity;
        }

        @Override
        public void setDistance(float distance) {
            this.distance = distance;
        }

        @Override
        public void setWhispering(boolean whispering) {
            this.whispering = whispering;
        }

        /**
         * The distance and whispering set on this channel are stored but never read, so the audio
         * reaches clientSpeaker at any range; the voice chat mod uses them to limit how far the
         * sound carries.
         */
        @Override
        public void play(short[] rawAudio) {
            VoicechatHost.this.play("entity", id, rawAudio);
        }
    }

    // The local client's voice chat, answering from its own state and the connections it knows of.
    public final class Client implements VoicechatClientApi {
        public volatile boolean muted;
        public volatile boolean pushToTalkKeyPressed;
        volatile boolean talking;
        public final Map<UUID, Double> volumes = new ConcurrentHashMap<>();

        @Override
        public boolean isDisabled() {
            return isDisabled(localPlayer);
        }

        @Override
        public boolean isDisconnected() {
            return isDisconnected(localPlayer);
        }

        @Override
        public boolean isDisabled(UUID player) {
            Connection connection = player == null ? null : getConnectionOf(player);
            return connection != null && connection.isDisabled();
        }

        @Override
        public boolean isDisconnected(UUID player) {
            Connection connection = player == null ? null : getConnectionOf(player);
            return connection == null || !connection.isConnected();
        }

        @Override
        public Group getGroup() {
            return null;
        }

        @Override
        public boolean isMuted() {
            return muted;
        }

        @Override
        public boolean isPushToTalkKeyPressed() {
            return pushToTalkKeyPressed;
        }

        @Override
        public boolean isTalking() {
            return talking;
        }

        @Override
        public VolumeConfig getVolumeConfig() {
            return player -> volumes.getOrDefault(player, 1.0);
        }

        @Override
        public ClientEntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
            return new EntityChannel(channelId, entity);
        }

        @Override
        public OpusEncoder createEncoder() {
            return VoicechatHost.this.createEncoder();
        }

        @Override
        public OpusDecoder createDecoder() {
            return VoicechatHost.this.createDecoder();
        }

        @Override
        public Entity fromEntity(Object entity) {
            return VoicechatHost.this.fromEntity(entity);
        }

        @Override
        public ServerLevel fromServerLevel(Object level) {
            return VoicechatHost.this.fromServerLevel(level);
        }
    }
}
