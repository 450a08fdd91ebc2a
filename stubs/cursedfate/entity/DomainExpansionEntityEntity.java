// Stand-in for the cursedfate mod (no registry serves it): written from this mod's reflective calls.
package cursedfate.entity;

import cursedfate.CursedfateMod;
import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

// An open domain expansion: it stands where its owner (CurrentDomainOwner, a UUID) opened it,
// strikes everyone else within 20 blocks once a second and closes after 20 seconds or when
// the owner is gone.
public class DomainExpansionEntityEntity extends Entity {
    private int age;

    public DomainExpansionEntityEntity(EntityType<? extends DomainExpansionEntityEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public static void open(Level level, Entity owner) {
        DomainExpansionEntityEntity domain = CursedfateMod.DOMAIN_EXPANSION_ENTITY.m_20615_(level);
        domain.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        domain.getPersistentData().m_128365_("CurrentDomainOwner", StringTag.m_129297_(owner.m_20149_()));
        boolean clash = !level.m_6443_(DomainExpansionEntityEntity.class, domain.m_20191_().m_82400_(30.0),
                Entity::m_6084_).isEmpty();
        if (!level.m_7967_(domain)) return;
        mark(owner, true);
        if (clash) {
            DomainClashingEntityEntity clashing = CursedfateMod.DOMAIN_CLASHING_ENTITY.m_20615_(level);
            clashing.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
            clashing.getPersistentData().m_128365_("CurrentDomainOwner", StringTag.m_129297_(owner.m_20149_()));
            level.m_7967_(clashing);
        }
    }

    @Override
    public void tick() {
        super.tick();
        Entity owner = owner();
        if (owner == null || !owner.m_6084_() || ++age > 400) {
            if (owner != null) mark(owner, false);
            m_146870_();
            return;
        }
        if (age % 20 != 0) return;
        for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(20.0),
                e -> e != owner && e.m_6084_())) {
            victim.m_6469_(new DamageSource(CursedfateMod.innate(m_9236_()), owner), 4.0F);
        }
    }

    private Entity owner() {
        String id = getPersistentData().m_128461_("CurrentDomainOwner");
        for (Entity e : m_9236_().allEntities()) if (e.m_20149_().equals(id)) return e;
        return null;
    }

    private static void mark(Entity owner, boolean open) {
        if (owner instanceof Player) {
            PlayerVariables vars = CursedfateModVariables.of(owner);
            vars.DomainExpansionBool = open;
            vars.DomainExpansionActive = open;
            vars.syncPlayerVariables(owner);
        } else {
            CompoundTag data = owner.getPersistentData();
            data.m_128379_("NPCDomainExpansionBool", open);
            if (open) data.m_128379_("DomainUsed", true);
        }
    }
}
