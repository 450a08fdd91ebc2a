// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) { return this; }

    default VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }

    default VertexConsumer m_7421_(float u, float v) { return this; }

    default VertexConsumer m_86008_(int overlay) { return this; }

    default VertexConsumer m_85969_(int light) { return this; }

    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) { return this; }

    default void m_5752_() {}
}
