/*
 * Runs a fullscreen post-processing chain after the level is drawn while ChantClient reports an
 * impact or control-view effect, feeding it three uniforms read from ChantClient. The chain is
 * built lazily on the first active frame, resized when the target's dimensions change, and torn
 * down by reset on resource reload or logout. All of this shares static state, so the reset work
 * is queued through Minecraft.execute onto the client thread. A failure sets a latch that stops
 * further attempts until the next reset.
 */
package dev.sandy.cursedchant.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Chant-owned fullscreen screen-space post shader for the impact and control-view effects.
 */
@Mod.EventBusSubscriber(modid = "cursedfatevc", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ChantImpactPost {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Null whenever no chain exists; width and height then hold -1, so the next creation always
     * sizes it.
     */
    private static PostChain chain;
    private static int width = -1;
    private static int height = -1;
    /**
     * Set true only by the render handler's catch and cleared only by reset.
     */
    private static boolean failed = false;

    private ChantImpactPost() {
    }

    private static void closeChain() {
        // The field is cleared before close is attempted, so even if close throws, no chain is
        // left and the next frame can build a fresh one.
        PostChain old = chain;
        chain = null;
        width = height = -1;
        if (old == null) {
            return;
        }
        try {
            old.close();
        } catch (Exception ex) {
            LOGGER.warn("Could not close impact shader", ex);
        }
    }

    @Mod.EventBusSubscriber(
            modid = "cursedfatevc",
            bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class ReloadRegistration {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
        // Drop the shader and the cached font on resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                Minecraft.m_91087_().execute(ChantImpactPost::reset));
        }
    }

    /**
     * Clearing failed gives the shader a fresh attempt after a reload or logout, for example once
     * a broken shader file has been replaced.
     */
    private static void reset() {
        closeChain();
        NativePhotonChantFont.clear();
        failed = false;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { Minecraft.m_91087_().execute(ChantImpactPost::reset); }

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage is used, and nothing is built while both effects are off, so
        // a session that never triggers them never loads the shader.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || (!ChantClient.impactActive() && !ChantClient.controlViewActive())) return;
        if (failed) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Checked before the try, because the finally step uses the same object and would throw on
        // null.
        if (mc.f_91073_ == null || mc.m_91385_() == null) {
            return;
        }
        try {
            int w = mc.m_91385_().f_83915_;
            int h = mc.m_91385_().f_83916_;
            // Returning from inside the try still runs the finally step.
            if (w <= 0 || h <= 0) {
                return;
            }
            // Sizes the chain right after construction; the cached width and height let later
            // frames skip resizing until the target changes, e.g. from 1920x1080 to 1280x720.
            if (chain == null) {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(),
                        new ResourceLocation("cursedfatevc", "shaders/post/chant_impact.json"));
                chain.m_110025_(w, h);
                width = w;
                height = h;
            } else if (w != width || h != height) {
                chain.m_110025_(w, h);
                width = w;
                height = h;
            }
            // The list of passes is read reflectively from a private PostChain field. Only the
            // first pass receives uniforms, and each uniform is null-checked, so a shader
            // definition lacking one is tolerated.
            @SuppressWarnings("unchecked")
            java.util.List<PostPass> passes = (java.util.List<PostPass>) ObfuscationReflectionHelper
                    .getPrivateValue(PostChain.class, chain, "f_110009_");
            if (passes != null && !passes.isEmpty()) {
                EffectInstance effect = passes.get(0).m_110074_();
                var strength = effect.m_108952_("Strength");
                if (strength != null) {
                    strength.m_5985_(ChantClient.impactStrength());
                }
                var invert = effect.m_108952_("Invert");
                if (invert != null) {
                    // Booleans go in as 1f or 0f.
                    invert.m_5985_(ChantClient.impactInvert() ? 1f : 0f);
                }
                var controlled = effect.m_108952_("Controlled");
                if (controlled != null) {
                    controlled.m_5985_(ChantClient.controlViewActive() ? 1f : 0f);
                }
            }
            // Runs after the uniforms are set, so this frame uses the current values.
            chain.m_110023_(event.getPartialTick());
        } catch (Exception ex) {
            // Disable the optional shader after a failure instead of retrying every frame.
            failed = true;
            closeChain();
            LOGGER.warn("Optional impact post shader unavailable", ex);
        } finally {
            // Runs on every path through the try, including the zero-size return and the failure
            // path, passing true to the same object used for sizing.
            mc.m_91385_().m_83947_(true);
        }
    }

}
