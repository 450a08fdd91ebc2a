// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client.player;

// The client's copy of another player, made when the server tells the client that player was added nearby.
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(net.minecraft.world.level.Level level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
    }
}
