// Stand-in for Minecraft Forge 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    // Host side: the UUID of the player whose client is this game's local client (null = none).
    public static volatile UUID localClient;
    // Host side: told of every message the local client handled.
    public static volatile Consumer<Object> onClientHandled = message -> {};
    // Host side: class names of messages to players with no local client, which were dropped.
    public static final List<String> dropped = Collections.synchronizedList(new ArrayList<>());

    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        return new SimpleChannel(name, networkProtocolVersion.get(), clientAcceptedVersions, serverAcceptedVersions);
    }
}
