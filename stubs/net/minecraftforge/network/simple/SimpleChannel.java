// Stand-in for Minecraft Forge 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// In-memory channel of the integrated game: each send is encoded, decoded and handled by the other side.
public class SimpleChannel {
    private static final Logger LOGGER = LogManager.getLogger();

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final boolean versionsAccepted;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        this.name = name;
        // A rejected version turns every delivery into a silent no-op, whereas Forge checks these
        // predicates during the connection handshake.
        this.versionsAccepted = clientAccepts.test(version) && serverAccepts.test(version);
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255 || byIndex.containsKey(index)) throw new IllegalArgumentException("Bad or duplicate message index " + index + " on " + name);
        Message<M> m = new Message<>(index, messageType, encoder, decoder, handler, direction);
        byIndex.put(index, m);
        byType.put(messageType, m);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            if (player == null) continue;
            // A message for any player other than the local client is only recorded in dropped and
            // never sent, unlike Forge, which sends over each player's connection.
            if (!player.m_20148_().equals(NetworkRegistry.localClient)) {
                NetworkRegistry.dropped.add(message.getClass().getName());
                continue;
            }
            deliver(NetworkDirection.PLAY_TO_CLIENT, message, null);
        }
    }

    public <M> void sendToServer(M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = server == null || NetworkRegistry.localClient == null ? null
                : server.m_6846_().m_11259_(NetworkRegistry.localClient);
        if (sender == null) {
            LOGGER.warn("{}: no server connection for {}", name, message.getClass().getName());
            return;
        }
        deliver(NetworkDirection.PLAY_TO_SERVER, message, sender);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(NetworkDirection direction, M message, ServerPlayer sender) {
        if (!versionsAccepted) return;
        Message<M> out = (Message<M>) byType.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(out.index());
        out.encoder().accept(message, buf);
        try {
            Message<Object> in = (Message<Object>) byIndex.get(buf.readByte() & 0xFF);
            if (in.direction().isPresent() && in.direction().get() != direction) {
                LOGGER.error("{}: message {} refused in direction {}", name, in.type().getName(), direction);
                return;
            }
            Object decoded = in.decoder().apply(buf);
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
            // The handler runs at once on the sending thread, while Forge calls it on the
            // receiving side's network thread.
            in.handler().accept(decoded, () -> context);
            if (direction == NetworkDirection.PLAY_TO_CLIENT) NetworkRegistry.onClientHandled.accept(decoded);
        } catch (RuntimeException e) {
            LOGGER.error("{}: error handling {}", name, message.getClass().getName(), e);
        }
    }
}
