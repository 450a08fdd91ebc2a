// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

// Shrine's world-cutting slash.
public class WorldCuttingSlashProjectileEntity extends AbstractArrow {
    public WorldCuttingSlashProjectileEntity(EntityType<? extends WorldCuttingSlashProjectileEntity> type,
                                             Level level) {
        super(type, level);
        m_36781_(40.0);
    }
}
