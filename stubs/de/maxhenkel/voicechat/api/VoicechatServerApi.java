// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    // Null when the player is not on the server.
    VoicechatConnection getConnectionOf(UUID player);

    StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection);

    ServerConfig getServerConfig();

    double getVoiceChatDistance();
}
