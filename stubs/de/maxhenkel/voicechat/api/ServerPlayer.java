// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api;

// Wraps a game ServerPlayer for the voice chat API.
public class ServerPlayer extends Entity {
    public ServerPlayer(Object player) {
        super(player);
    }

    public Object getPlayer() {
        return getEntity();
    }
}
