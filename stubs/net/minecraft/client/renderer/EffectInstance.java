// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

// Reads the program json and keeps its uniforms; nothing is compiled or drawn.
public class EffectInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public EffectInstance(ResourceManager resources, String name) throws IOException {
        this.name = name;
        int colon = name.indexOf(':');
        ResourceLocation file = colon < 0
                ? new ResourceLocation("minecraft", "shaders/program/" + name + ".json")
                : new ResourceLocation(name.substring(0, colon), "shaders/program/" + name.substring(colon + 1) + ".json");
        try (Reader reader = new InputStreamReader(resources.m_215593_(file).m_215507_(), StandardCharsets.UTF_8)) {
            // Bad json escapes unchecked here; Minecraft wraps any failure in an IOException
            // naming the file.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("uniforms")) {
                for (JsonElement element : json.getAsJsonArray("uniforms")) {
                    JsonObject uniform = element.getAsJsonObject();
                    String uniformName = uniform.get("name").getAsString();
                    int count = uniform.has("count") ? uniform.get("count").getAsInt() : 1;
                    // Only name and count are kept; Minecraft also reads each uniform's type and
                    // values.
                    uniforms.put(uniformName, new Uniform(uniformName, count));
                }
            }
        }
    }

    public AbstractUniform m_108952_(String name) {
        Uniform uniform = uniforms.get(name);
        return uniform == null ? DUMMY_UNIFORM : uniform;
    }

    @Override
    public void close() {}
}
