// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Map<ResourceKey<T>, Holder<T>> entries = new LinkedHashMap<>();

    public Optional<Holder<T>> m_203636_(ResourceKey<T> key) {
        return Optional.ofNullable(entries.get(key));
    }

    public Holder<T> register(ResourceKey<T> key, T value) {
        Holder<T> holder = new Holder<>(key, value);
        entries.put(key, holder);
        return holder;
    }
}
