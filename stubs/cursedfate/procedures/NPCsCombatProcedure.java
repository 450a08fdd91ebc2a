// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

// NPC tick: picks the nearest survival player within 32 blocks as target, faces it and strikes
// it once a second when within 3 blocks.
public class NPCsCombatProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Mob mob) || !(world instanceof Level level)) return;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) {
            Player nearest = null;
            for (Player p : level.m_6443_(Player.class, mob.m_20191_().m_82400_(32.0),
                    p -> p.m_6084_() && !p.m_7500_() && !p.m_5833_())) {
                if (nearest == null || mob.m_20280_(p) < mob.m_20280_(nearest)) nearest = p;
            }
            if (nearest != null) mob.m_6710_(nearest);
            return;
        }
        mob.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
        if (mob.m_20280_(target) <= 9.0 && mob.f_19797_ % 20 == 0) mob.m_7327_(target);
    }
}
