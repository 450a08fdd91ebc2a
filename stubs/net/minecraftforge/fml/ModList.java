// Stand-in for Minecraft Forge 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public final class ModList {
    private record Entry(String modId, String version, Path file) implements IModInfo, IModFileInfo, IModFile {
        public String getModId() { return modId; }
        public String getVersion() { return version; }
        public IModFile getFile() { return this; }
        public Path getFilePath() { return file; }
    }

    private static final ModList INSTANCE = new ModList();
    private final Map<String, Entry> mods = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    // Host side: records a loaded mod with its version and jar file.
    public synchronized void addMod(String modId, String version, Path file) {
        mods.put(modId, new Entry(modId, version, file));
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized IModFileInfo getModFileById(String modId) {
        return mods.get(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        Entry e = mods.get(modId);
        // Each call wraps the entry in a new ModContainer, unlike Forge, which returns the same
        // container the loader built for that mod.
        return e == null ? Optional.empty() : Optional.of(new ModContainer(e));
    }
}
