// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class MobEffects {
    public static final MobEffect f_19596_ = register("speed");
    public static final MobEffect f_19597_ = register("slowness");
    public static final MobEffect f_19600_ = register("strength");
    public static final MobEffect f_19604_ = register("nausea");
    public static final MobEffect f_19606_ = register("resistance");
    public static final MobEffect f_19610_ = register("blindness");
    public static final MobEffect f_19613_ = register("weakness");
    public static final MobEffect f_19614_ = register("poison");
    public static final MobEffect f_19620_ = register("levitation");

    private MobEffects() {}

    private static MobEffect register(String path) {
        // These effects carry no category or colour, unlike Minecraft's.
        MobEffect effect = new MobEffect();
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", path), effect);
        return effect;
    }
}
