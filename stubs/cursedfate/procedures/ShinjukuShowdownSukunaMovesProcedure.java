// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.entity.DomainExpansionEntityEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

// The Sukuna NPC's move step: the domain when ready, or rolls pick a dash, a punch and one of
// Dismantle, Cleave, Spiderweb.
public class ShinjukuShowdownSukunaMovesProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Mob npc) || !(world instanceof Level level)) return;
        CompoundTag data = npc.getPersistentData();
        LivingEntity target = npc.m_5448_();
        if (target == null || !target.m_6084_() || data.m_128471_("NPCDomainExpansionBool")) return;
        if (NpcMoves.domainReady(world, npc, x, y, z)) {
            DomainExpansionEntityEntity.open(level, npc);
            return;
        }
        RandomSource random = npc.m_217043_();
        int dismantle = Mth.m_216271_(random, 1, 2);
        int dash = Mth.m_216271_(random, 1, 3);
        int cleave = Mth.m_216271_(random, 1, 2);
        int punch = Mth.m_216271_(random, 1, 3);
        int spiderweb = Mth.m_216271_(random, 1, 2);
        if (dash == 1) NpcMoves.dash(npc, target);
        if (punch == 1 && npc.m_20280_(target) <= 9.0) npc.m_7327_(target);
        if (dismantle == 1) {
            NpcMoves.hit(level, npc, target, 8, 0.3);
        } else if (cleave == 1) {
            NpcMoves.dash(npc, target);
            NpcMoves.hit(level, npc, target, 12, 0.3);
        } else if (spiderweb == 1) {
            for (LivingEntity e : level.m_6443_(LivingEntity.class, target.m_20191_().m_82400_(4.0),
                    e -> e != npc && e.m_6084_())) NpcMoves.hit(level, npc, e, 10, 0.5);
        }
    }
}
