// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {
    // 48 kHz mono Opus with 960-sample (20 ms) frames.
    OpusEncoder createEncoder();

    OpusDecoder createDecoder();

    Entity fromEntity(Object entity);

    ServerLevel fromServerLevel(Object level);
}
