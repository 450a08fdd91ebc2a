// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

// Reads assets from the class path: /assets/<namespace>/<path>.
public class ResourceManager {
    public Optional<Resource> m_213713_(ResourceLocation location) {
        URL url = ResourceManager.class.getResource("/assets/" + location.m_135827_() + "/" + location.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    public Resource m_215593_(ResourceLocation location) throws java.io.FileNotFoundException {
        return m_213713_(location).orElseThrow(() -> new java.io.FileNotFoundException(location.toString()));
    }
}
