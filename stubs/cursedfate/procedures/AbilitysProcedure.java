// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.CursedfateMod;
import cursedfate.entity.DomainExpansionEntityEntity;
import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.MapVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

// Casts the ability in AbilityToCast from the slot in AbilityNumHeld.
public class AbilitysProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        PlayerVariables vars = CursedfateModVariables.of(entity);
        ChantUndoProcedure.execute(entity);
        int id = (int) vars.AbilityToCast;
        if (id <= 0 || !vars.CombatMode || disabled(entity)) return;
        if (id == 14) {
            CEAbilitiesProcedure.execute(world, x, y, z, entity);
        } else if (id == GoToInnateProcedure.domainId(vars.Technique)) {
            if (vars.InnateMastery >= 90 && !vars.DomainExpansionBool && world instanceof Level level
                    && cast(world, entity, vars, cost(vars) * 5, 1200)) {
                DomainExpansionEntityEntity.open(level, entity);
            }
        } else if (id == 51 || id == 69) {
            if (world instanceof Level level && cast(world, entity, vars, cost(vars), 200)) {
                if (id == 51) summon(level, entity, vars, CursedfateMod.RIKA, "RikaUUID");
                else summon(level, entity, vars, CursedfateMod.GARUDA_S, "GaurdaUUID");
            }
        } else if (id == 3 && "LimitLess".equals(vars.Technique) && !vars.MaximumOutput) {
            // Reversal Red is cast only at Maximum Output, as a charged cast.
        } else if (cast(world, entity, vars, cost(vars), 60)) {
            strike(world, entity, 5 + vars.InnateDamageBoost);
        }
    }

    static boolean disabled(Entity entity) {
        return entity instanceof LivingEntity living && living.m_21023_(CursedfateMod.ABILITY_DISABLE);
    }

    // Base energy cost of a technique at the current output.
    static double cost(PlayerVariables vars) {
        return vars.Output / 2.0 + 11.0;
    }

    // Spends the energy, starts the slot's cooldown and uses up a running chant; false when the
    // slot is cooling down or the energy does not cover the cost.
    static boolean cast(LevelAccessor world, Entity entity, PlayerVariables vars, double cost, double cooldown) {
        int slot = (int) vars.AbilityNumHeld;
        boolean bound = slot >= 1 && slot <= 22;
        if (bound && vars.number("abilitycooldown" + slot) > 0 || vars.CursedEnegry < cost) return false;
        vars.CursedEnegry -= cost;
        if (bound && !MapVariables.get(world).NoCooldown) vars.setNumber("abilitycooldown" + slot, cooldown);
        if (vars.Chant && vars.ChantNumber > 0) {
            vars.Focus = Math.max(0, vars.Focus - 1);
            vars.ChantNum += 1;
            ChantTextProcedure.execute(entity);
        }
        DamageValuesRegisterProcedure.execute(world, entity);
        vars.syncPlayerVariables(entity);
        return true;
    }

    // Hits the living entity the caster aims at within 16 blocks.
    static void strike(LevelAccessor world, Entity entity, double damage) {
        if (!(world instanceof Level level) || !(entity instanceof LivingEntity caster)) return;
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        LivingEntity best = null;
        double bestAim = 0.9;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(16.0),
                e -> e != caster && e.m_6084_())) {
            double aim = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eye).m_82541_().m_82526_(look);
            if (aim > bestAim && caster.m_142582_(e)) {
                best = e;
                bestAim = aim;
            }
        }
        if (best != null) best.m_6469_(new DamageSource(CursedfateMod.innate(level), caster), (float) damage);
    }

    // One summon per kind: the owner's field names the live summon.
    private static void summon(Level level, Entity owner, PlayerVariables vars,
                               EntityType<? extends TamableAnimal> type, String field) {
        String current = field.equals("RikaUUID") ? vars.RikaUUID : vars.GaurdaUUID;
        for (Entity e : level.allEntities()) {
            if (e.m_6084_() && e.m_20149_().equals(current)) return;
        }
        TamableAnimal summon = type.m_20615_(level);
        if (!(owner instanceof LivingEntity living)) return;
        summon.tame(living);
        summon.m_6034_(owner.m_20185_() + 1, owner.m_20186_(), owner.m_20189_());
        if (!level.m_7967_(summon)) return;
        if (field.equals("RikaUUID")) vars.RikaUUID = summon.m_20149_();
        else vars.GaurdaUUID = summon.m_20149_();
        vars.syncPlayerVariables(owner);
    }
}
