// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api;

public interface ServerConfig {
    double getDouble(String key, double defaultValue);
}
