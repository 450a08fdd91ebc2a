// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    boolean isConnected();

    boolean isDisabled();

    boolean isInGroup();

    // Null when the player has left.
    ServerPlayer getPlayer();
}
