// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public class ClientVoicechatInitializationEvent extends Event {
    private final VoicechatClientApi api;

    public ClientVoicechatInitializationEvent(VoicechatClientApi api) {
        this.api = api;
    }

    public VoicechatClientApi getVoicechat() {
        return api;
    }
}
