// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, Double> values = new HashMap<>();

    public boolean m_22171_(Attribute attribute) { return values.containsKey(attribute); }

    public void register(Attribute attribute, double value) { values.put(attribute, value); }

    public double getValue(Attribute attribute) { return values.getOrDefault(attribute, attribute.defaultValue()); }
}
