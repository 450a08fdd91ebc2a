// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.procedures;

import cursedfate.CursedfateMod;
import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.MapVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

// Cursed-energy abilities: ability 14 cast while crouching raises or drops the simple domain.
public class CEAbilitiesProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        PlayerVariables vars = CursedfateModVariables.of(entity);
        int slot = (int) vars.AbilityNumHeld;
        boolean bound = slot >= 1 && slot <= 22;
        if ((int) vars.AbilityToCast != 14 || !entity.m_6144_()
                || bound && vars.number("abilitycooldown" + slot) > 0) return;
        if (vars.SimpleDomainTry) {
            endSimpleDomain(vars);
        } else {
            if (vars.CursedEnegry < 20) return;
            vars.CursedEnegry -= 20;
            vars.SimpleDomainTry = true;
            vars.SimpleDomain = true;
            keepSimpleDomain(entity);
        }
        if (bound) {
            vars.setNumber("AbilityToggleNum" + slot, vars.SimpleDomainTry ? 1 : 0);
            if (!MapVariables.get(world).NoCooldown) vars.setNumber("abilitycooldown" + slot, 40);
        }
        vars.syncPlayerVariables(entity);
    }

    // The simple_domain effect is renewed every tick while the domain is up and runs out right
    // after it drops.
    static void keepSimpleDomain(Entity entity) {
        if (entity instanceof LivingEntity living) {
            living.m_7292_(new MobEffectInstance(CursedfateMod.SIMPLE_DOMAIN, 2, 0, false, false, true));
        }
    }

    static void endSimpleDomain(PlayerVariables vars) {
        vars.SimpleDomainTry = false;
        vars.SimpleDomain = false;
    }
}
