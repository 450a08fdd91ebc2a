// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

// Shrine's Divine Flame (Furnace, Open) arrow.
public class FurnaceOpenProjectileEntity extends AbstractArrow {
    public FurnaceOpenProjectileEntity(EntityType<? extends FurnaceOpenProjectileEntity> type, Level level) {
        super(type, level);
        m_36781_(16.0);
    }
}
