// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api;

// A voice chat group; the mod only asks whether the player is in one.
public final class Group {
}
