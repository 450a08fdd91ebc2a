// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform {
    private final String name;
    private final float[] values;

    public Uniform(String name, int count) {
        this.name = name;
        this.values = new float[Math.max(1, count)];
    }

    public String m_85599_() { return name; }

    @Override
    public void m_5985_(float value) { values[0] = value; }

    // Host-side: the value last set.
    public float value() { return values[0]; }
}
