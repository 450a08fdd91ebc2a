// Stand-in for Minecraft Forge 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

// Host side: what Forge's loader does for this stand-in game (mod construction, the mod event bus,
// @Mod.EventBusSubscriber registration and config loading).
public final class ModLoader {
    public static final IEventBus MOD_BUS = new EventBus();

    private ModLoader() {}

    // Runs the public no-argument constructor of a @Mod class with its mod id active.
    public static Object construct(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod");
        ModLoadingContext.get().activeModId = mod.value();
        try {
            return modClass.getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            ModLoadingContext.get().activeModId = null;
        }
    }

    // Registers each class's static @SubscribeEvent methods on the bus its @Mod.EventBusSubscriber
    // names; the game is an integrated client, so CLIENT subscribers are included.
    public static void subscribe(Class<?>... classes) {
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) throw new IllegalArgumentException(c + " has no @Mod.EventBusSubscriber");
            if (!Arrays.asList(sub.value()).contains(Dist.CLIENT)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : MinecraftForge.EVENT_BUS).register(c);
        }
    }

    // Loads every registered config from <CONFIGDIR>/<modid>-<type>.toml, writing defaults when absent.
    public static void loadConfigs() {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            try {
                config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
