// Stand-in for Minecraft Forge 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraftforge.registries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new MapRegistry<>(new ResourceLocation("minecraft", "pig"));
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new MapRegistry<>(null);
    public static final IForgeRegistry<Item> ITEMS = new MapRegistry<>(null);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = new MapRegistry<>(null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new MapRegistry<>(null);

    static {
        // The vanilla holders register their entries here from their own static initializers.
        for (String holder : new String[] { "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.item.Items", "net.minecraft.core.particles.ParticleTypes", "net.minecraft.sounds.SoundEvents" }) {
            try {
                Class.forName(holder, true, ForgeRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // Holder not part of the stand-in game.
            }
        }
    }

    private ForgeRegistries() {}
}
