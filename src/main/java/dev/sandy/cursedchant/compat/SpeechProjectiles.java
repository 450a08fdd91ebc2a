/*
 * Finds arrows flying at a caster and either holds them in place or ends them. freeze records
 * ordinary arrows of the two listed entity types in the static FROZEN map by UUID with a game-time
 * deadline, switches off their gravity and zeroes their velocity; listed cursedfate projectiles
 * are passed to m_146870_ instead. tick must run for each level to keep holding them and to
 * release entries whose arrow or caster lapses. Persistent-data markers let joined restore gravity
 * for a marked arrow that appears without a FROZEN entry.
 */
package dev.sandy.cursedchant.compat;

import dev.sandy.cursedchant.ChantProfiles;
import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.Vec3;

final class SpeechProjectiles {
    /**
     * gravity keeps the arrow's previous m_20068_ flag for release, until is the game-time
     * deadline, and typed records whether typedSource() held at freeze so tick skips the mic
     * check.
     */
    private record Frozen(ServerPlayer caster, AbstractArrow arrow,
            boolean gravity, long until, boolean typed) {}
    /**
     * One map shared by every level and caster, keyed by arrow UUID, and freeze never lets it
     * exceed 32 entries.
     */
    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();
    private static final String MARKER = "SpeechFateFrozenArrow";
    private static final String OLD_GRAVITY = "SpeechFateArrowNoGravity";
    /**
     * Matched against the full class name from getName, not the simple name.
     */
    private static final Set<String> CURSED_CLASSES = Set.of(
            "cursedfate.entity.Dismantle1Entity",
            "cursedfate.entity.DismantleFlowEntity",
            "cursedfate.entity.HollowPurpleProjectileEntity",
            "cursedfate.entity.ReversalRedProjectileEntity",
            "cursedfate.entity.FurnaceOpenProjectileEntity",
            "cursedfate.entity.WorldCuttingSlashProjectileEntity");

    private static boolean ordinary(AbstractArrow arrow) {
        return arrow.m_6095_() == EntityType.f_20548_ || arrow.m_6095_() == EntityType.f_20478_;
    }

    /**
     * Ordinary arrows weigh 1; others are weighed by simple class name: WorldCutting 8,
     * HollowPurple or Furnace 5, anything else 2. Example: ReversalRedProjectileEntity weighs 2.
     */
    static double weight(AbstractArrow arrow) {
        if (ordinary(arrow)) return 1.0;
        String name = arrow.getClass().getSimpleName();
        return name.contains("WorldCutting") ? 8.0
                : name.contains("HollowPurple") || name.contains("Furnace") ? 5.0 : 2.0;
    }

    /**
     * Returns at most the 8 nearest arrows within range that pass every check, nearest first.
     */
    static List<AbstractArrow> incoming(ServerPlayer caster, double range) {
        return caster.m_284548_().m_6443_(AbstractArrow.class,
                        caster.m_20191_().m_82400_(range), arrow -> {
                    if (arrow instanceof ThrownTrident
                            || (!ordinary(arrow) && !CURSED_CLASSES.contains(
                                    arrow.getClass().getName()))
                            || arrow.m_19749_() == caster
                            || FROZEN.containsKey(arrow.m_20148_())
                            || !arrow.m_6084_()
                            || arrow.m_20280_(caster) > range * range) return false;
                    Entity owner = arrow.m_19749_();
                    // Unowned arrows, dead owners and owners for which m_7307_ holds are skipped.
                    // A player owner must pass valid when the source is typed, and otherwise the
                    // m_7099_, server, mic and speech-listener checks.
                    if (owner == null || !owner.m_6084_() || caster.m_7307_(owner)) return false;
                    if (owner instanceof ServerPlayer player) {
                        if (CursedSpeechCompat.typedSource()) {
                            if (!CursedSpeechCompat.valid(caster, player, true)) return false;
                        } else if (!caster.m_7099_(player) || !caster.m_20194_().m_129799_()
                                || !ChantProfiles.micEnabled(player)
                                || !CursedFateVoicePlugin.speechListener(caster, player)) return false;
                    }
                    // Squared speed must exceed 0.04 (over 0.2 blocks per tick), and the cosine
                    // between velocity and the direction to the caster's mid-height must exceed
                    // 0.55, roughly within 57 degrees.
                    Vec3 velocity = arrow.m_20184_();
                    Vec3 towards = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.5, 0.0)
                            .m_82546_(arrow.m_20182_());
                    return velocity.m_82556_() > 0.04
                            && velocity.m_82541_().m_82526_(towards.m_82541_()) > 0.55;
                }).stream().sorted(Comparator.comparingDouble(caster::m_20280_))
                .limit(8).toList();
    }

    /**
     * Returns false for unlisted non-ordinary arrows, when 32 arrows are already held, or when
     * this arrow is already held. The markers are written before the map entry, so a marked arrow
     * can still be restored by joined.
     */
    static boolean freeze(ServerPlayer caster, AbstractArrow arrow, int ticks) {
        if (!ordinary(arrow)) {
            if (!CURSED_CLASSES.contains(arrow.getClass().getName())) return false;
            arrow.m_146870_(); return true;
        }
        if (FROZEN.size() >= 32 || FROZEN.containsKey(arrow.m_20148_())) return false;
        arrow.getPersistentData().m_128379_(MARKER, true);
        arrow.getPersistentData().m_128379_(OLD_GRAVITY, arrow.m_20068_());
        FROZEN.put(arrow.m_20148_(), new Frozen(caster, arrow, arrow.m_20068_(),
                caster.m_284548_().m_46467_() + ticks, CursedSpeechCompat.typedSource()));
        arrow.m_20242_(true); arrow.m_20256_(Vec3.f_82478_); arrow.f_19864_ = true;
        return true;
    }

    /**
     * Entries in other levels are skipped and left for that level's own tick. Velocity is zeroed
     * again every tick to hold the arrow still.
     */
    static void tick(ServerLevel level) {
        Iterator<Frozen> it = FROZEN.values().iterator();
        while (it.hasNext()) {
            Frozen entry = it.next();
            if (entry.arrow().m_9236_() != level) continue;
            if (!entry.arrow().m_6084_() || !entry.caster().m_6084_()
                    || entry.caster().m_9236_() != level
                    || !CursedSpeechCompat.enabled(entry.caster())
                    || (!entry.typed() && !ChantProfiles.micEnabled(entry.caster()))
                    || level.m_46467_() >= entry.until()) {
                release(entry); it.remove(); continue;
            }
            entry.arrow().m_20256_(Vec3.f_82478_);
        }
    }

    /**
     * Markers and gravity are restored even for dead arrows; live ones get a small downward
     * velocity of 0.05 so they drop rather than hang.
     */
    private static void release(Frozen entry) {
        entry.arrow().getPersistentData().m_128473_(MARKER);
        entry.arrow().getPersistentData().m_128473_(OLD_GRAVITY);
        entry.arrow().m_20242_(entry.gravity());
        if (!entry.arrow().m_6084_()) return;
        entry.arrow().m_20334_(0.0, -0.05, 0.0); entry.arrow().f_19864_ = true;
    }

    /**
     * Handles only arrows that still carry the marker but have no FROZEN entry, restoring the
     * stored gravity flag and dropping them the same way release does.
     */
    static void joined(Entity entity) {
        if (!(entity instanceof AbstractArrow arrow)
                || !arrow.getPersistentData().m_128471_(MARKER)
                || FROZEN.containsKey(arrow.m_20148_())) return;
        arrow.m_20242_(arrow.getPersistentData().m_128471_(OLD_GRAVITY));
        arrow.getPersistentData().m_128473_(MARKER);
        arrow.getPersistentData().m_128473_(OLD_GRAVITY);
        arrow.m_20334_(0.0, -0.05, 0.0);
    }

    static boolean frozen(Entity entity) { return FROZEN.containsKey(entity.m_20148_()); }

    /**
     * Releases and removes only the entries whose caster has the given UUID.
     */
    static void clear(UUID player) {
        FROZEN.values().removeIf(entry -> {
            if (!entry.caster().m_20148_().equals(player)) return false;
            release(entry); return true;
        });
    }

    static void clearAll() {
        FROZEN.values().forEach(SpeechProjectiles::release); FROZEN.clear();
    }
}
