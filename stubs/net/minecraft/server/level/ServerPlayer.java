// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkRegistry;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    public final List<Component> received = new ArrayList<>();
    private final MinecraftServer server;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer m_20194_() { return server; }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /**
     * Only records the message in received, where Minecraft sends it to the player's client.
     */
    public void m_213846_(Component message) { received.add(message); }

    @Override
    public boolean m_7099_(Player other) { return server.m_129799_() && super.m_7099_(other); }

    public ResourceKey<Level> m_8963_() { return respawnDimension; }

    public BlockPos m_8961_() { return respawnPosition; }

    public float m_8962_() { return respawnAngle; }

    public boolean m_8964_() { return respawnForced; }

    /**
     * sendMessage is ignored here; Minecraft sends a spawn-set message when the point changes, and
     * a null pos resets the dimension to the overworld.
     */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
    }

    @Override
    public void m_7720_(BlockPos bed) {
        m_9158_(m_9236_().m_46472_(), bed, m_146908_(), false, true);
        super.m_7720_(bed);
    }

    public void m_6145_(boolean wakeImmediately, boolean updateLevel) { m_5796_(); }

    // A player whose client is connected is moved by that client's movement packets, not by the server's tick.
    @Override
    public void travel() {
        if (!m_20148_().equals(NetworkRegistry.localClient)) super.travel();
    }
}
