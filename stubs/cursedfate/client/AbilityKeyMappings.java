// Stand-in for the cursedfate mod (no registry serves it): its ability keys on the client. Pressing a key
// sends its key message to the server (type 0), releasing it sends it again (type 1).
package cursedfate.client;

import com.mojang.blaze3d.platform.InputConstants;
import cursedfate.network.Ability1Message;
import cursedfate.network.Ability2Message;
import cursedfate.network.Ability3Message;
import cursedfate.network.Ability4Message;
import cursedfate.network.Ability5Message;
import cursedfate.network.Ability6Message;
import cursedfate.network.Ability7Message;
import cursedfate.network.AbilityUseForCombatType2Message;
import cursedfate.network.QuickAbility1Message;
import cursedfate.network.QuickAbility2Message;
import cursedfate.network.QuickAbility3Message;
import cursedfate.network.QuickAbility4Message;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AbilityKeyMappings {
    private interface KeyAction {
        void pressAction(Player entity, int type, int pressedms);
    }

    private static final String[] NAMES = {"ability_1", "ability_2", "ability_3", "ability_4", "ability_5",
            "ability_6", "ability_7", "quick_ability_1", "quick_ability_2", "quick_ability_3", "quick_ability_4",
            "use_ability"};
    private static final KeyAction[] ACTIONS = {Ability1Message::pressAction, Ability2Message::pressAction,
            Ability3Message::pressAction, Ability4Message::pressAction, Ability5Message::pressAction,
            Ability6Message::pressAction, Ability7Message::pressAction, QuickAbility1Message::pressAction,
            QuickAbility2Message::pressAction, QuickAbility3Message::pressAction, QuickAbility4Message::pressAction,
            AbilityUseForCombatType2Message::pressAction};
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("cursedfate", "keys"), () -> "1", "1"::equals, "1"::equals);

    private record KeyMessage(int key, int type) {
        void write(FriendlyByteBuf buf) {
            buf.writeByte(key);
            buf.writeByte(type);
        }

        static KeyMessage read(FriendlyByteBuf buf) {
            return new KeyMessage(buf.readByte(), buf.readByte());
        }

        void handle(Supplier<NetworkEvent.Context> context) {
            // Every press and release reaches pressAction with pressedms fixed at 0 here, while
            // the mod's own key messages carry how long the key was held when it is released.
            context.get().enqueueWork(() -> ACTIONS[key].pressAction(context.get().getSender(), type, 0));
            context.get().setPacketHandled(true);
        }
    }

    static {
        CHANNEL.registerMessage(0, KeyMessage.class, KeyMessage::write, KeyMessage::read, KeyMessage::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    private AbilityKeyMappings() {}

    // Unbound by default (-1), as the player binds them.
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        for (int i = 0; i < NAMES.length; i++) {
            int key = i;
            event.register(new KeyMapping("key.cursedfate." + NAMES[i], InputConstants.Type.KEYSYM, -1,
                    "key.categories.cursedfate") {
                @Override
                public void m_7249_(boolean down) {
                    if (down != m_90857_()) CHANNEL.sendToServer(new KeyMessage(key, down ? 0 : 1));
                    super.m_7249_(down);
                }
            });
        }
    }
}
