// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api;

// Wraps a game entity (a Minecraft Entity) for the voice chat API.
public class Entity {
    private final Object entity;

    public Entity(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }
}
