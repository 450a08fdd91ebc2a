// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag m_129297_(String value) { return new StringTag(value); }

    public String value() { return value; }

    @Override
    public byte typeId() { return 8; }

    @Override
    public Tag copy() { return this; }

    @Override
    public String toString() { return '"' + value + '"'; }
}
