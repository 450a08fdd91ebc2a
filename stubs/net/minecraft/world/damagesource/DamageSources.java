// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Holder<DamageType> generic;
    private final Holder<DamageType> mobAttack;
    private final Holder<DamageType> playerAttack;
    private final Holder<DamageType> arrow;

    public DamageSources(RegistryAccess access) {
        Registry<DamageType> registry = access.m_175515_(Registries.f_268580_);
        generic = vanilla(registry, "generic");
        mobAttack = vanilla(registry, "mob_attack");
        playerAttack = vanilla(registry, "player_attack");
        arrow = vanilla(registry, "arrow");
    }

    private static Holder<DamageType> vanilla(Registry<DamageType> registry, String id) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", id));
        // Missing types are registered here with the id as their message id, whereas Minecraft
        // throws instead.
        return registry.m_203636_(key).orElseGet(() -> registry.register(key, new DamageType(id)));
    }

    public DamageSource m_269425_() { return new DamageSource(generic, null); }

    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource(mobAttack, mob); }

    public DamageSource playerAttack(Player player) { return new DamageSource(playerAttack, player); }

    /**
     * Keeps the owner, else the arrow; Minecraft keeps both, with the arrow as the direct entity.
     */
    public DamageSource arrow(Entity arrow, Entity owner) { return new DamageSource(this.arrow, owner == null ? arrow : owner); }
}
