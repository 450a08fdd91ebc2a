// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

// Loads the post chain json and its passes' programs; processing draws nothing.
public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final String name;
    private final List<PostPass> f_110009_ = new ArrayList<>();
    private int screenWidth;
    private int screenHeight;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation location)
            throws IOException {
        this.screenTarget = screenTarget;
        this.name = location.toString();
        this.screenWidth = screenTarget.f_83915_;
        this.screenHeight = screenTarget.f_83916_;
        try (Reader reader = new InputStreamReader(resources.m_215593_(location).m_215507_(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("passes")) {
                for (JsonElement pass : json.getAsJsonArray("passes")) {
                    // Only each pass's program name is read; Minecraft also reads its targets and
                    // uniform overrides.
                    f_110009_.add(new PostPass(resources, pass.getAsJsonObject().get("name").getAsString()));
                }
            }
        } catch (RuntimeException ex) {
            close();
            throw new IOException("Invalid post chain " + name, ex);
        }
    }

    public void m_110025_(int width, int height) {
        screenWidth = width;
        // Only the size is stored; Minecraft also resizes its targets.
        screenHeight = height;
    }

    /**
     * Runs no pass, unlike Minecraft.
     */
    public void m_110023_(float partialTick) {}

    @Override
    public void close() {
        for (PostPass pass : f_110009_) pass.close();
        f_110009_.clear();
    }
}
