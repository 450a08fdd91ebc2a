// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.entity;

import cursedfate.procedures.NPCsCombatProcedure;
import cursedfate.procedures.ShinjukuShowdownSukunaMovesProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

// The Shinjuku showdown Sukuna NPC: fights through NPCsCombatProcedure every tick and uses a move every two seconds.
public class ShinjukuShowdownSukunaaEntity extends Monster {
    public ShinjukuShowdownSukunaaEntity(EntityType<? extends ShinjukuShowdownSukunaaEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (m_9236_().m_5776_() || !m_6084_()) return;
        NPCsCombatProcedure.execute(m_9236_(), m_20185_(), m_20186_(), m_20189_(), this);
        if (f_19797_ % 40 != 0) return;
        ShinjukuShowdownSukunaMovesProcedure.execute(m_9236_(), m_20185_(), m_20186_(), m_20189_(), this);
    }
}
