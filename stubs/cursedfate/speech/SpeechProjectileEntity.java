// Stand-in for the cursed_fate_and_speech addon to cursedfate (no registry serves it): written from this mod's calls.
package cursedfate.speech;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

// The arrow a spoken command fires (plummet, twisted, crushed, die and their _plus forms).
public class SpeechProjectileEntity extends AbstractArrow {
    public SpeechProjectileEntity(EntityType<? extends SpeechProjectileEntity> type, Level level) {
        super(type, level);
    }
}
