// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.ClientEntityAudioChannel;

import java.util.UUID;

public interface VoicechatClientApi extends VoicechatApi {
    boolean isDisabled();

    boolean isDisconnected();

    // What this client knows of another player's voice chat state.
    boolean isDisabled(UUID player);

    boolean isDisconnected(UUID player);

    // Null when the local player is in no group.
    Group getGroup();

    boolean isMuted();

    boolean isPushToTalkKeyPressed();

    boolean isTalking();

    VolumeConfig getVolumeConfig();

    ClientEntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);
}
