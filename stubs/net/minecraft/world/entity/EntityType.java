// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<ArmorStand> f_20529_ = new EntityType<>(id("armor_stand"), ArmorStand::new, 0.5F, 1.975F, 20.0F, 0.0F);
    public static final EntityType<AbstractArrow> f_20548_ = new EntityType<>(id("arrow"), AbstractArrow::new, 0.5F, 0.5F, 0.0F, 0.0F);
    /**
     * This is built as a plain AbstractArrow here, where Minecraft uses its SpectralArrow class.
     */
    public static final EntityType<AbstractArrow> f_20478_ = new EntityType<>(id("spectral_arrow"), AbstractArrow::new, 0.5F, 0.5F, 0.0F, 0.0F);
    /**
     * There is no factory, so creating an item entity from this type gives null here, whereas
     * Minecraft's item type builds one.
     */
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(id("item"), null, 0.25F, 0.25F, 0.0F, 0.0F);
    public static final EntityType<Player> PLAYER = new EntityType<>(id("player"), null, 0.6F, 1.8F, 20.0F, 1.0F);
    public static final EntityType<Monster> ZOMBIE = new EntityType<>(id("zombie"), Monster::new, 0.6F, 1.95F, 20.0F, 3.0F);
    public static final EntityType<Animal> COW = new EntityType<>(id("cow"), Animal::new, 0.9F, 1.4F, 10.0F, 0.0F);
    public static final EntityType<Animal> PIG = new EntityType<>(id("pig"), Animal::new, 0.9F, 0.9F, 10.0F, 0.0F);

    static {
        for (EntityType<?> type : List.of(f_20529_, f_20548_, f_20478_, ITEM, PLAYER, ZOMBIE, COW, PIG)) {
            ForgeRegistries.ENTITY_TYPES.register(type.id, type);
        }
    }

    private final ResourceLocation id;
    private final Factory<T> factory;
    private final float width;
    private final float height;
    private final float maxHealth;
    private final float attackDamage;

    public EntityType(ResourceLocation id, Factory<T> factory, float width, float height, float maxHealth, float attackDamage) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
    }

    private static ResourceLocation id(String path) { return new ResourceLocation("minecraft", path); }

    public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }

    public String m_20675_() { return "entity." + id.m_135827_() + "." + id.m_135815_(); }

    public ResourceLocation id() { return id; }

    public String displayName() {
        StringBuilder name = new StringBuilder();
        for (String word : id.m_135815_().split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    public float width() { return width; }

    public float height() { return height; }

    public float maxHealth() { return maxHealth; }

    public float attackDamage() { return attackDamage; }

    @Override
    public String toString() { return id.toString(); }
}
