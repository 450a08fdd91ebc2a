/*
 * Runs when Forge constructs the mod. It registers the server and client config specs, sets up the
 * packet channel, and registers the static handlers of ChantProfiles, ChantServerEvents and
 * ChantCommands on the Forge event bus.
 */
package dev.sandy.cursedchant;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(CursedFateVoiceMod.MOD_ID)
/** Main Forge entrypoint that connects the addon's logic and packet channel. */
public final class CursedFateVoiceMod {
    public static final String MOD_ID = "cursedfatevc";
    private static final Logger LOGGER = LogManager.getLogger();

    public CursedFateVoiceMod() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ChantDamageConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ChantClientConfig.SPEC);
        // The channel is set up before the handlers are registered, so handlers such as
        // clearAndNotify can send packets once events start arriving.
        ChantNetwork.init();
        MinecraftForge.EVENT_BUS.register(ChantProfiles.class);
        MinecraftForge.EVENT_BUS.register(ChantServerEvents.class);
        MinecraftForge.EVENT_BUS.register(ChantCommands.class);
        LOGGER.info("SpeechFate loaded");
    }
}
