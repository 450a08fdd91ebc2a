// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

// Garuda, the Star Rage summon (cursedfate:garuda_s); its owner's GaurdaUUID names it.
public class GarudaSEntity extends TamableAnimal {
    public GarudaSEntity(EntityType<? extends GarudaSEntity> type, Level level) {
        super(type, level);
    }
}
