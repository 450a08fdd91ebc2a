// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public net.minecraft.world.level.Level f_91073_;
    public final Options f_91066_ = new Options();
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    public final MouseHandler f_91067_ = new MouseHandler();
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new RenderTarget(window.m_85443_(), window.m_85444_());
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> pending = new ArrayDeque<>();
    // Host-side: whether the game window has focus.
    public boolean windowActive = true;
    // Host-side: listeners registered through RegisterClientReloadListenersEvent.
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();

    private Minecraft() {
        f_91067_.m_91601_();
    }

    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * Unlike Minecraft, a null screen stays null here instead of being swapped for a title or
     * death screen, and opening a screen does not release held key mappings.
     */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            f_91067_.m_91602_();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        } else {
            f_91067_.m_91601_();
        }
    }

    /**
     * This stub always queues the task until runPending is called, unlike Minecraft, which runs it
     * at once when called on the game thread outside another task.
     */
    public void execute(Runnable task) {
        pending.add(task);
    }

    // Host-side: run the tasks queued by execute, including ones they queue.
    public int runPending() {
        int ran = 0;
        for (Runnable task; (task = pending.poll()) != null; ran++) task.run();
        return ran;
    }

    public boolean m_91302_() { return windowActive; }

    public Window m_91268_() { return window; }

    public RenderTarget m_91385_() {
        mainRenderTarget.f_83915_ = window.m_85443_();
        mainRenderTarget.f_83916_ = window.m_85444_();
        return mainRenderTarget;
    }

    public TextureManager m_91097_() { return textureManager; }

    public ResourceManager m_91098_() { return resourceManager; }

    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    // Host-side: a resource reload, calling each registered listener.
    public void reloadResources() {
        for (PreparableReloadListener listener : reloadListeners) {
            if (listener instanceof ResourceManagerReloadListener simple) simple.m_6213_(resourceManager);
        }
    }
}
