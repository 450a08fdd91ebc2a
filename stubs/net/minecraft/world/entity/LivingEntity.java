// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    private boolean baby;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private BlockPos sleepingPos;
    private boolean usingItem;
    protected boolean swinging;
    protected float yHeadRot;
    protected float yBodyRot;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = type.maxHealth();
        if (type.attackDamage() > 0) attributes.register(Attributes.f_22281_, type.attackDamage());
    }

    public AttributeMap m_21204_() { return attributes; }

    public double m_21133_(Attribute attribute) { return attributes.getValue(attribute); }

    public float m_21223_() { return health; }

    public float m_21233_() { return m_6095_().maxHealth(); }

    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }

    @Override
    public boolean m_6084_() { return super.m_6084_() && !dead && health > 0.0F; }

    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6084_() || isInvulnerableTo(source)) return false;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
        }
        // The full amount is taken on every call, with no armor, resistance or hurt cooldown, all
        // of which Minecraft's hurt applies.
        m_21153_(health - amount);
        if (health <= 0.0F) die(source);
        return true;
    }

    protected boolean isInvulnerableTo(DamageSource source) { return false; }

    /**
     * This removes the entity at once, with no drops or death event, whereas Minecraft keeps it
     * for a death animation first.
     */
    protected void die(DamageSource source) {
        if (dead) return;
        dead = true;
        m_146870_();
    }

    public LivingEntity m_21188_() { return lastHurtByMob; }

    public int m_21213_() { return lastHurtByMobTimestamp; }

    public boolean m_7292_(MobEffectInstance effect) {
        if (!m_6084_()) return false;
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old == null || effect.m_19564_() > old.m_19564_()
                || effect.m_19564_() == old.m_19564_() && effect.m_19557_() > old.m_19557_()) {
            effects.put(effect.m_19544_(), effect);
        }
        // This is true even when the old effect is kept, whereas Minecraft returns false when
        // nothing changes.
        return true;
    }

    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }

    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    public void m_21011_(InteractionHand hand, boolean updateSelf) { swinging = true; }

    public boolean m_6117_() { return usingItem; }

    public void m_5810_() { usingItem = false; }

    public boolean m_6162_() { return baby; }

    public boolean m_5803_() { return sleepingPos != null; }

    public void m_7720_(BlockPos bed) {
        sleepingPos = bed;
        m_6034_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.6875, bed.m_123343_() + 0.5);
        m_20334_(0, 0, 0);
    }

    public void m_5796_() { sleepingPos = null; }

    public void m_5616_(float yaw) { yHeadRot = yaw; }

    public void m_5618_(float yaw) { yBodyRot = yaw; }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        return m_9236_().m_45547_(new ClipContext(m_146892_(), other.m_146892_(),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    @Override
    public void tick() {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) return;
        super.tick();
        swinging = false;
        // Effects only count down here, so poison never does damage, unlike in Minecraft.
        effects.values().removeIf(effect -> !effect.tickDown());
        if (health <= 0.0F && !dead) die(m_269291_().m_269425_());
    }
}
