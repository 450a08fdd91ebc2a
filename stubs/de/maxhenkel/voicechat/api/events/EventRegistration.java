// Stand-in for the voice chat mod's plugin API (a host program no registry serves): written from this mod's calls.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener);
}
