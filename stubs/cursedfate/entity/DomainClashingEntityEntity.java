// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

// Marks a domain opened against another one nearby (CurrentDomainOwner as on the domain); the
// clash lasts ten seconds.
public class DomainClashingEntityEntity extends Entity {
    public DomainClashingEntityEntity(EntityType<? extends DomainClashingEntityEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    @Override
    public void tick() {
        super.tick();
        if (f_19797_ > 200) m_146870_();
    }
}
