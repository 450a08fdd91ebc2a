// Example addon, not part of the mod: what another mod adds to use api/NativeChantIntegration, a technique
// "Tempest" whose move Gale (native ID 113) a staged chant boosts, cast on the addon's own two keys.
package example;

import com.mojang.blaze3d.platform.InputConstants;
import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import dev.sandy.cursedchant.api.NativeChantIntegration;
import dev.sandy.cursedchant.core.NativeCastInputPolicy.InputStyle;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ExampleAddon {
    static final String TECHNIQUE = "Tempest";
    static final int GALE = 113;
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("exampleaddon", "main"), () -> "1", "1"::equals, "1"::equals);
    // "cast" casts Gale as an addon cast; "effect" fires it as a native effect, boosted and paid in cursedfate's own values.
    static final KeyMapping CAST = key("cast", false);
    static final KeyMapping EFFECT = key("effect", true);
    private static boolean initialized;

    private ExampleAddon() {}

    // Called once at boot, as the addon's mod constructor would run.
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        NativeChantIntegration.registerInputStyles(TECHNIQUE, GALE, InputStyle.INSTANT, InputStyle.INSTANT);
        NativeChantIntegration.registerAddonCast(TECHNIQUE, GALE);
        CHANNEL.registerMessage(0, Use.class, Use::write, Use::read, Use::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ModLoader.MOD_BUS.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class, event -> {
            event.register(CAST);
            event.register(EFFECT);
        });
    }

    // Unbound by default (-1), as the player binds them; sends one Use to the server on the press edge.
    private static KeyMapping key(String name, boolean nativeEffect) {
        return new KeyMapping("key.exampleaddon." + name, InputConstants.Type.KEYSYM, -1, "key.categories.exampleaddon") {
            @Override
            public void m_7249_(boolean down) {
                if (down && !m_90857_()) CHANNEL.sendToServer(new Use(nativeEffect));
                super.m_7249_(down);
            }
        };
    }

    // The addon's one client-to-server message: a press of one of its keys.
    private record Use(boolean nativeEffect) {
        void write(FriendlyByteBuf buf) { buf.writeBoolean(nativeEffect); }

        static Use read(FriendlyByteBuf buf) { return new Use(buf.readBoolean()); }

        void handle(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            if (player != null) context.get().enqueueWork(() -> use(player, nativeEffect));
            context.get().setPacketHandled(true);
        }
    }

    // A chant arms only on the slot cursedfate holds (AbilityNumHeld), so Gale holds its slot while it goes off,
    // as cursedfate's own ability keys do.
    private static void use(ServerPlayer player, boolean nativeEffect) {
        PlayerVariables vars = CursedfateModVariables.of(player);
        int slot = slotOf(vars);
        if (!TECHNIQUE.equals(vars.Technique) || slot == 0) {
            tell(player, "Gale: equip it on a slot of the Tempest technique first");
            return;
        }
        vars.AbilityNumHeld = slot;
        vars.AbilityToCast = GALE;
        if (nativeEffect) {
            NativeChantIntegration.beforeEffect(player, player.m_284548_(), GALE);
            if (vars.CursedEnegry >= 10) {
                vars.CursedEnegry -= 10;
                hit(player, "Gale (native effect)", vars.ChantDamageBoost);
            } else {
                tell(player, "Gale: needs 10 cursed energy");
            }
            NativeChantIntegration.afterEffect(player, GALE);
        } else {
            NativeChantIntegration.beginAddonCast(player, player.m_284548_(), GALE);
            boolean applied = hit(player, "Gale", NativeChantIntegration.addonCastMultiplier(player, GALE));
            NativeChantIntegration.finishAddonCast(player, GALE, applied);
        }
        vars.AbilityNumHeld = 0;
        vars.AbilityToCast = 0;
        vars.syncPlayerVariables(player);
    }

    // The first slot Gale is equipped on, 0 if none.
    private static int slotOf(PlayerVariables vars) {
        for (int slot = 1; slot <= 22; slot++) if (vars.number("AbilityNum" + slot) == GALE) return slot;
        return 0;
    }

    // Hits the nearest living entity within 8 blocks for 5 times the multiplier.
    private static boolean hit(ServerPlayer player, String move, double multiplier) {
        LivingEntity target = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(8.0),
                e -> e != player && e.m_6084_()).stream().min(Comparator.comparingDouble(e -> e.m_20280_(player))).orElse(null);
        if (target == null) {
            tell(player, move + ": nothing within 8 blocks");
            return false;
        }
        float damage = (float) (5.0 * multiplier);
        target.m_6469_(player.m_269291_().m_269333_(player), damage);
        tell(player, String.format(Locale.ROOT, "%s hits %s for %.1f (chant x%.2f)", move,
                target.m_7755_().getString(), damage, multiplier));
        return true;
    }

    private static void tell(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_(text));
    }
}
