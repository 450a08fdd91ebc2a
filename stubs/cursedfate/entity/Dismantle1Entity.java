// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

// Shrine's Dismantle slash.
public class Dismantle1Entity extends AbstractArrow {
    public Dismantle1Entity(EntityType<? extends Dismantle1Entity> type, Level level) {
        super(type, level);
        m_36781_(8.0);
    }
}
