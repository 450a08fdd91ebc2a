// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ParticleTypes {
    public static final SimpleParticleType f_123747_ = register("flash", new SimpleParticleType());
    public static final SimpleParticleType f_123759_ = register("cloud", new SimpleParticleType());
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>());
    public static final SimpleParticleType f_123809_ = register("enchanted_hit", new SimpleParticleType());
    public static final SimpleParticleType f_123813_ = register("explosion", new SimpleParticleType());

    private ParticleTypes() {}

    /**
     * Each type is registered into ForgeRegistries.PARTICLE_TYPES here, whereas Minecraft
     * registers its particle types in its built-in particle registry.
     */
    private static <T extends ParticleType<?>> T register(String path, T type) {
        ForgeRegistries.PARTICLE_TYPES.register(new ResourceLocation("minecraft", path), type);
        return type;
    }
}
