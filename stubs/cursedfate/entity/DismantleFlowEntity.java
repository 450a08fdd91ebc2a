// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

// Dismantle thrown with flow.
public class DismantleFlowEntity extends AbstractArrow {
    public DismantleFlowEntity(EntityType<? extends DismantleFlowEntity> type, Level level) {
        super(type, level);
        m_36781_(10.0);
    }
}
