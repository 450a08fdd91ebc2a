// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class Entity {
    private static int nextId = 1;

    public int f_19797_;
    public boolean f_19864_;
    public boolean f_19862_;

    private final EntityType<?> type;
    protected Level level;
    private int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 motion = Vec3.f_82478_;
    private boolean removed;
    private int remainingFireTicks;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private Entity vehicle;
    private Component customName;
    private CompoundTag persistentData = new CompoundTag();
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();
    private final RandomSource random = new RandomSource();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int m_19879_() { return id; }

    // setId: the client gives its copy of an entity the id the server sent.
    public void m_20234_(int id) { this.id = id; }

    public UUID m_20148_() { return uuid; }

    public String m_20149_() { return uuid.toString(); }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    public MinecraftServer m_20194_() { return level instanceof ServerLevel server ? server.m_7654_() : null; }

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    public float m_20206_() { return type.height(); }

    /**
     * Eye height is 0.85 of the type's height for every entity here, players too, whereas
     * Minecraft gives a standing player 1.62.
     */
    public float m_20192_() { return type.height() * 0.85F; }

    public double m_20188_() { return y + m_20192_(); }

    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }

    public BlockPos m_20183_() { return BlockPos.m_274446_(m_20182_()); }

    public AABB m_20191_() {
        double w = type.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yaw) { yRot = yaw; }

    public void m_146926_(float pitch) { xRot = Math.max(-90.0F, Math.min(90.0F, pitch)); }

    public void m_19884_(double yaw, double pitch) {
        m_146922_(yRot + (float) yaw * 0.15F);
        m_146926_(xRot + (float) pitch * 0.15F);
    }

    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        Vec3 d = target.m_82546_(from);
        double horizontal = d.m_165924_();
        m_146926_((float) -Math.toDegrees(Math.atan2(d.f_82480_, horizontal)));
        m_146922_((float) Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0F);
    }

    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public Direction m_6350_() { return Direction.fromYaw(yRot); }

    public Vec3 m_20184_() { return motion; }

    public void m_20256_(Vec3 motion) { this.motion = motion; }

    public void m_20334_(double x, double y, double z) { this.motion = new Vec3(x, y, z); }

    public double m_20238_(Vec3 pos) { return m_20182_().m_82557_(pos); }

    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); }

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    public boolean m_6084_() { return !removed; }

    public boolean m_213877_() { return removed; }

    public void m_146870_() {
        removed = true;
        level.removeEntity(this);
    }

    /**
     * Without a custom name this is a literal English name built from the type id, whereas
     * Minecraft uses a translatable component of the description id.
     */
    public Component m_7755_() { return customName != null ? customName : Component.m_237113_(type.displayName()); }

    public boolean m_8077_() { return customName != null; }

    public int m_20094_() { return remainingFireTicks; }

    public void m_7311_(int ticks) { remainingFireTicks = ticks; }

    /**
     * This is worked out from the block below on each call, whereas in Minecraft it is a flag set
     * by collision during movement.
     */
    public boolean m_20096_() {
        BlockPos below = BlockPos.m_274446_(m_20182_().m_82520_(0, -0.01, 0));
        double height = level.m_8055_(below).m_60734_().collisionHeight();
        return height > 0 && y - (below.m_123342_() + height) < 0.01;
    }

    /**
     * Any fluid counts here, lava included, whereas Minecraft's check is for water only.
     */
    public boolean m_20069_() { return !level.m_6425_(m_20183_()).m_76178_(); }

    public boolean m_20068_() { return noGravity; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    public boolean m_6144_() { return shiftKeyDown; }

    public void m_20260_(boolean down) { shiftKeyDown = down; }

    /**
     * There are no teams here, so this is always false unless overridden.
     */
    public boolean m_7307_(Entity other) { return false; }

    public boolean m_5833_() { return false; }

    public float m_274421_() { return 0.6F; }

    public RandomSource m_217043_() { return random; }

    public DamageSources m_269291_() { return level.damageSources(); }

    public boolean m_20142_() { return sprinting; }

    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    /**
     * Nothing sets the vehicle, so this is always false here.
     */
    public boolean m_20159_() { return vehicle != null; }

    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        return level.m_7967_(item) ? item : null;
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(m_20194_(), level instanceof ServerLevel server ? server : null, this);
    }

    public CompoundTag getPersistentData() { return persistentData; }

    public <T> void attachCapability(Capability<T> cap, T value) { capabilities.put(cap, value); }

    // Host side: what Minecraft saves of a player on logout (Forge's persistent data, the capabilities)
    // and loads into the player object of that profile's next login.
    public void loadSavedData(Entity saved) {
        persistentData = saved.persistentData.copy();
        capabilities.putAll(saved.capabilities);
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        Object value = capabilities.get(cap);
        return value == null ? LazyOptional.empty() : LazyOptional.of(() -> (T) value);
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return getCapability(cap); }

    public void tick() {
        f_19797_++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        travel();
    }

    // Host side: one tick of motion, with gravity, the floor and friction.
    public void travel() {
        Vec3 v = motion;
        if (v.m_82556_() == 0 && (noGravity || m_20096_())) return;
        double nx = x + v.f_82479_, ny = y + v.f_82480_, nz = z + v.f_82481_;
        // Only the block at the new feet position is checked, so walls and ceilings never stop
        // motion, unlike Minecraft's collision.
        BlockPos feet = BlockPos.m_274446_(new Vec3(nx, ny, nz));
        double floor = feet.m_123342_() + level.m_8055_(feet).m_60734_().collisionHeight();
        boolean landed = v.f_82480_ <= 0 && level.m_8055_(feet).m_60734_().collisionHeight() > 0 && ny < floor;
        m_6034_(nx, landed ? floor : ny, nz);
        double vy = landed ? 0 : noGravity ? v.f_82480_ : v.f_82480_ - 0.08;
        double friction = landed || m_20096_() ? 0.6 : 0.98;
        motion = new Vec3(v.f_82479_ * friction, vy * 0.98, v.f_82481_ * friction);
    }
}
