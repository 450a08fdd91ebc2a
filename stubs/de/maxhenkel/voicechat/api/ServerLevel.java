// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api;

// Wraps a game ServerLevel for the voice chat API.
public class ServerLevel {
    public ServerLevel(Object level) {
    }
}
