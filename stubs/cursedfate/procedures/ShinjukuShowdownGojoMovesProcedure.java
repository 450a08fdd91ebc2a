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

// The Gojo NPC's move step: a charging Lapse Blue goes off after its wait; otherwise the domain
// when ready, or rolls pick a dash, a punch and one of Lapse Blue, Hollow Purple, Reversal Red.
public class ShinjukuShowdownGojoMovesProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Mob npc) || !(world instanceof Level level)) return;
        CompoundTag data = npc.getPersistentData();
        LivingEntity target = npc.m_5448_();
        int wait = (int) data.m_128459_("LapseBlueWait");
        if (wait > 0) {
            data.m_128405_("LapseBlueWait", wait - 1);
            if (wait == 1 && target != null && target.m_6084_()) NpcMoves.hit(level, npc, target, 8, -0.8);
            return;
        }
        if (target == null || !target.m_6084_() || data.m_128471_("NPCDomainExpansionBool")) return;
        if (NpcMoves.domainReady(world, npc, x, y, z)) {
            DomainExpansionEntityEntity.open(level, npc);
            return;
        }
        RandomSource random = npc.m_217043_();
        int blue = Mth.m_216271_(random, 1, 2);
        int dash = Mth.m_216271_(random, 1, 3);
        int punch = Mth.m_216271_(random, 1, 3);
        int purple = Mth.m_216271_(random, 1, 2);
        int red = Mth.m_216271_(random, 1, 2);
        if (dash == 1) NpcMoves.dash(npc, target);
        if (punch == 1 && npc.m_20280_(target) <= 9.0) npc.m_7327_(target);
        if (blue == 1) data.m_128405_("LapseBlueWait", 2);
        else if (purple == 1) NpcMoves.hit(level, npc, target, 20, 0.5);
        else if (red == 1) NpcMoves.hit(level, npc, target, 10, 1.5);
    }
}
