// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

// LimitLess's Hollow Purple.
public class HollowPurpleProjectileEntity extends AbstractArrow {
    public HollowPurpleProjectileEntity(EntityType<? extends HollowPurpleProjectileEntity> type, Level level) {
        super(type, level);
        m_36781_(20.0);
    }
}
