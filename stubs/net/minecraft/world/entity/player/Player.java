// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.player;

import net.minecraftforge.event.TickEvent;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public class Player extends LivingEntity {
    public final InventoryMenu f_36095_ = new InventoryMenu();
    public AbstractContainerMenu f_36096_ = f_36095_;
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private GameType gameType = GameType.SURVIVAL;
    private int attackStrengthTicker;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    public GameProfile m_36316_() { return profile; }

    public Inventory m_150109_() { return inventory; }

    public Abilities m_150110_() { return abilities; }

    public FoodData m_36324_() { return foodData; }

    public boolean m_7500_() { return gameType == GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return gameType == GameType.SPECTATOR; }

    @Override
    public Component m_7755_() { return m_8077_() ? super.m_7755_() : Component.m_237113_(profile.getName()); }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : super.m_6844_(slot);
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.m_6836_(inventory.f_35977_, stack);
        else super.m_8061_(slot, stack);
    }

    @Override
    protected boolean isInvulnerableTo(DamageSource source) { return m_7500_() || m_5833_(); }

    /**
     * Only marks the player dead, whereas Minecraft's death handling also drops the inventory and
     * experience.
     */
    @Override
    protected void die(DamageSource source) { dead = true; }

    public boolean m_7099_(Player other) { return !m_7307_(other); }

    /**
     * The charge time is fixed at 5 ticks, Minecraft's value for attack speed 4, whereas Minecraft
     * derives it from the held item's attack speed.
     */
    public float m_36403_(float partialTick) {
        return Math.min(1.0F, (attackStrengthTicker + partialTick) / 5.0F);
    }

    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        // Base damage is fixed at 1 here, whereas Minecraft reads the attack damage attribute and
        // adds enchantment, critical-hit and knockback effects.
        float damage = 1.0F * (0.2F + m_36403_(0.5F) * m_36403_(0.5F) * 0.8F);
        attackStrengthTicker = 0;
        if (target instanceof LivingEntity living) living.m_6469_(m_269291_().playerAttack(this), damage);
    }

    public boolean m_182294_(boolean fullStack) {
        ItemStack held = inventory.getSelected();
        if (held.m_41619_()) return false;
        ItemStack dropped = held.m_255036_(fullStack ? held.m_41613_() : 1);
        held.m_41774_(dropped.m_41613_());
        if (held.m_41619_()) inventory.m_6836_(inventory.f_35977_, ItemStack.f_41583_);
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), dropped);
        Vec3 look = m_20154_().m_82490_(0.3);
        item.m_20256_(look);
        item.pickupDelay = 40;
        return m_9236_().m_7967_(item);
    }

    @Override
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.tick();
        attackStrengthTicker++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
