// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    private record Num(byte typeId, Number value) implements Tag {
        public Tag copy() { return this; }

        @Override
        public String toString() { return String.valueOf(value); }
    }

    private Number num(String key) {
        return tags.get(key) instanceof Num n ? n.value() : 0;
    }

    /**
     * A null tag is stored as given here, unlike Minecraft, whose put throws
     * IllegalArgumentException for a null value.
     */
    public void m_128365_(String key, Tag tag) { tags.put(key, tag); }

    public void m_128379_(String key, boolean value) { tags.put(key, new Num((byte) 1, value ? 1 : 0)); }

    public void m_128405_(String key, int value) { tags.put(key, new Num((byte) 3, value)); }

    public void m_128356_(String key, long value) { tags.put(key, new Num((byte) 4, value)); }

    public boolean m_128471_(String key) { return num(key).byteValue() != 0; }

    public int m_128451_(String key) { return num(key).intValue(); }

    public long m_128454_(String key) { return num(key).longValue(); }

    public double m_128459_(String key) { return num(key).doubleValue(); }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.value() : "";
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.get(0).typeId() == elementType)) return list;
        return new ListTag();
    }

    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.typeId() == type || type == 99 && tag instanceof Num);
    }

    public void m_128473_(String key) { tags.remove(key); }

    public CompoundTag m_6426_() { return copy(); }

    @Override
    public byte typeId() { return 10; }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    /**
     * Prints Java map form such as {a=5}, not the SNBT text Minecraft writes, such as {a:5} or
     * {b:1b}.
     */
    @Override
    public String toString() { return tags.toString(); }
}
