// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.CursedfateMod;
import cursedfate.network.CursedfateModVariables.MapVariables;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

// Moves shared by the Shinjuku showdown NPCs.
final class NpcMoves {
    private NpcMoves() {}

    // The NPC opens its domain once, when a player nearby already has one open or its health is
    // under 65%, unless the world disables NPC domains.
    static boolean domainReady(LevelAccessor world, Mob npc, double x, double y, double z) {
        return !MapVariables.get(world).DisableNPCDomains && !npc.getPersistentData().m_128471_("DomainUsed")
                && (ReturnPlayerInDomainProcedure.execute(world, x, y, z) || npc.m_21223_() < npc.m_21233_() * 0.65f);
    }

    // Damages the target and pushes it away from the NPC (a negative push pulls it in).
    static void hit(Level level, Mob npc, LivingEntity target, float damage, double push) {
        target.m_6469_(new DamageSource(CursedfateMod.innate(level), npc), damage);
        Vec3 away = target.m_20182_().m_82546_(npc.m_20182_());
        if (push != 0 && away.m_82556_() > 0) target.m_20256_(away.m_82541_().m_82490_(push));
    }

    // Appears 1.5 blocks in front of the target, on the NPC's side.
    static void dash(Mob npc, LivingEntity target) {
        Vec3 back = npc.m_20182_().m_82546_(target.m_20182_());
        if (back.m_82556_() <= 2.25) return;
        Vec3 spot = target.m_20182_().m_82549_(back.m_82541_().m_82490_(1.5));
        npc.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
    }
}
