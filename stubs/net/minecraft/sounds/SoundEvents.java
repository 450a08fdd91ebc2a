// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class SoundEvents {
    public static final SoundEvent f_11738_ = register("block.beacon.deactivate");
    public static final SoundEvent f_11739_ = register("block.beacon.power_select");
    public static final SoundEvent f_11880_ = register("block.glass.break");
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_12312_ = register("entity.player.attack.knockback");
    public static final SoundEvent f_12323_ = register("entity.player.hurt");
    public static final SoundEvent f_144050_ = register("block.amethyst_block.chime");
    public static final SoundEvent f_144243_ = register("block.amethyst_cluster.hit");

    private SoundEvents() {}

    /**
     * Registers into ForgeRegistries.SOUND_EVENTS, where Minecraft registers its sounds in its
     * built-in sound event registry.
     */
    private static SoundEvent register(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        SoundEvent sound = new SoundEvent(id);
        ForgeRegistries.SOUND_EVENTS.register(id, sound);
        return sound;
    }
}
