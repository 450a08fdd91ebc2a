// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VolumeConfig {
    // Playback volume the local client set for a player, 1.0 by default.
    double getVolume(UUID player);
}
