// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

// Rika, the Cursed Partners summon (cursedfate:rika); its owner's RikaUUID names it.
public class RikaEntity extends TamableAnimal {
    public RikaEntity(EntityType<? extends RikaEntity> type, Level level) {
        super(type, level);
    }
}
