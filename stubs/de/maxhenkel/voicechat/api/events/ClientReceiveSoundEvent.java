// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

import java.util.UUID;

// Decoded audio the client received on a channel, before it is played; listeners may replace it.
public class ClientReceiveSoundEvent extends Event {
    private final VoicechatClientApi api;
    private final UUID id;
    private short[] rawAudio;

    public ClientReceiveSoundEvent(VoicechatClientApi api, UUID id, short[] rawAudio) {
        this.api = api;
        this.id = id;
        this.rawAudio = rawAudio;
    }

    public VoicechatClientApi getVoicechat() {
        return api;
    }

    // The channel id; a player's own voice uses the player's UUID.
    public UUID getId() {
        return id;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }

    public void setRawAudio(short[] rawAudio) {
        this.rawAudio = rawAudio;
    }

    // Audio coming from an entity's position.
    public static class EntitySound extends ClientReceiveSoundEvent {
        private final UUID entityId;

        public EntitySound(VoicechatClientApi api, UUID id, UUID entityId, short[] rawAudio) {
            super(api, id, rawAudio);
            this.entityId = entityId;
        }

        public UUID getEntityId() {
            return entityId;
        }
    }
}
