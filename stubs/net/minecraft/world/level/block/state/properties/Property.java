// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

public final class Property<T> {
    private final String name;

    public Property(String name) { this.name = name; }

    public String name() { return name; }

    @Override
    public String toString() { return name; }
}
