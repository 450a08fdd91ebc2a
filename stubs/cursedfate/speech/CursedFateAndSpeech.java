// Stand-in for the cursed_fate_and_speech addon to cursedfate (no registry serves it): written from this mod's calls.
package cursedfate.speech;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

// The addon's registrations: its two effects, the fanged helmet and megaphone, and the four
// command arrows with their megaphone (_plus) forms. CursedfateMod.init() loads it.
public final class CursedFateAndSpeech {
    public static final String MODID = "cursed_fate_and_speech";
    public static final String VERSION = "1.3.0";

    public static final MobEffect SUPER_STUN = new MobEffect();
    public static final MobEffect TWISTED = new MobEffect();
    public static final Item FANGED_HELMET_HELMET = new Item();
    public static final Item FANGED_MEGAPHONE = new Item();

    private CursedFateAndSpeech() {}

    public static void register() {
        ForgeRegistries.MOB_EFFECTS.register(id("super_stun"), SUPER_STUN);
        ForgeRegistries.MOB_EFFECTS.register(id("twisted"), TWISTED);
        ForgeRegistries.ITEMS.register(id("fanged_helmet_helmet"), FANGED_HELMET_HELMET);
        ForgeRegistries.ITEMS.register(id("fanged_megaphone"), FANGED_MEGAPHONE);
        for (String name : new String[] {"plummet", "twisted", "crushed", "die"}) {
            for (String form : new String[] {"_projectile", "_projectile_plus"}) {
                ResourceLocation id = id(name + form);
                ForgeRegistries.ENTITY_TYPES.register(id,
                        new EntityType<>(id, SpeechProjectileEntity::new, 0.5F, 0.5F, 0.0F, 0.0F));
            }
        }
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }
}
