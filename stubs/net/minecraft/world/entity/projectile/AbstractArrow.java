// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public class AbstractArrow extends Projectile {
    public Pickup f_36705_ = Pickup.ALLOWED;
    private double baseDamage = 2.0;
    private boolean inGround;

    public enum Pickup { DISALLOWED, ALLOWED }

    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void m_36781_(double damage) { baseDamage = damage; }

    @Override
    public void tick() {
        if (inGround || m_20184_().m_82556_() == 0) {
            f_19797_++;
            return;
        }
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        BlockHitResult block = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this));
        if (block.m_6662_() == HitResult.Type.BLOCK) to = block.location();
        Entity owner = m_19749_();
        EntityHitResult hit = ProjectileUtil.m_37287_(this, from, to, m_20191_().m_82369_(m_20184_()).m_82400_(1.0),
                e -> e != owner && e instanceof LivingEntity && e.m_6084_(), Double.MAX_VALUE);
        if (hit != null && impact(hit)) return;
        super.tick();
        if (block.m_6662_() == HitResult.Type.BLOCK && !m_213877_()) {
            ProjectileImpactEvent event = new ProjectileImpactEvent(this, block);
            if (!MinecraftForge.EVENT_BUS.post(event)) {
                m_6034_(block.location().f_82479_, block.location().f_82480_, block.location().f_82481_);
                m_20256_(Vec3.f_82478_);
                inGround = true;
            }
        }
    }

    private boolean impact(EntityHitResult hit) {
        ProjectileImpactEvent event = new ProjectileImpactEvent(this, hit);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getImpactResult() == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY) return false;
        if (event.getImpactResult() != ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE) {
            // Critical arrows get no random bonus here, unlike Minecraft.
            float damage = (float) Math.ceil(m_20184_().m_82553_() * baseDamage);
            LivingEntity target = (LivingEntity) hit.m_82443_();
            target.m_6469_(m_269291_().arrow(this, m_19749_()), damage);
        }
        // The arrow is removed even when the target refuses the damage, whereas Minecraft bounces
        // it back at a tenth of its speed.
        m_146870_();
        return true;
    }
}
