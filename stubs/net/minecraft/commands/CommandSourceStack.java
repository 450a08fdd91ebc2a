// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandSourceStack {
    private static final Logger LOGGER = LogManager.getLogger();

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permission;

    // Host side: a console source when entity is null (level 4); the single-player owner gets 4,
    // other entities 0.
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity) {
        // Operator levels are not consulted, unlike Minecraft.
        this(server, level, entity, entity == null ? 4
                : entity instanceof ServerPlayer p && server != null && server.m_7779_(p.m_36316_()) ? 4 : 0);
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permission) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permission = permission;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Entity m_81373_() {
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public boolean m_6761_(int level) {
        return permission >= level;
    }

    public CommandSourceStack m_81325_(int level) {
        return level == permission ? this : new CommandSourceStack(server, this.level, entity, level);
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; Minecraft also tells operators when it is set.
        deliver(message.get());
    }

    public void m_81352_(Component message) {
        // Sent as given; Minecraft turns failure messages red.
        deliver(message);
    }

    private void deliver(Component message) {
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
        else if (entity == null) LOGGER.info("[console] {}", message.getString());
    }
}
