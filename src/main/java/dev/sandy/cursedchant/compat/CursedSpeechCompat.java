/*
 * Runs the server side of curse commands. spoken and typed take parsed
 * CursedSpeechCommands.Command values, resolve targets around the caster and charge cursed energy
 * through a per-command Cast. Each target then gets an instant effect, a tagged arrow, a lasting
 * control over a mob or player, or a timed resistance challenge if it is a player. All running
 * state sits in static maps keyed by UUID; tick and tickLevel advance it, and leave, releaseOwned
 * and clear tear it down. Thread-locals carry a cast's typed origin and the player whose input is
 * being forced. Public event hooks keep mob targeting and projectile spawn and impact consistent
 * with those maps.
 */
package dev.sandy.cursedchant.compat;

import com.mojang.logging.LogUtils;

import dev.sandy.cursedchant.ChantDamageConfig;
import dev.sandy.cursedchant.ChantNetwork;
import dev.sandy.cursedchant.ChantProfiles;
import dev.sandy.cursedchant.CursedFateBridge;
import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.CursedSpeechCommands;
import dev.sandy.cursedchant.core.SpeechResistance;
import dev.sandy.cursedchant.core.SpeechTargeting;
import dev.sandy.cursedchant.core.VoiceRules;
import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static members and is never instantiated. The four collections read by muted are
 * concurrent collections. Every other map is a plain HashMap that the tick, event and cast methods
 * change directly.
 */
public final class CursedSpeechCompat {
    private CursedSpeechCompat() {
    }

    /**
     * One remembered crosshair hit: the entity's UUID and the game tick it was seen. rememberLook
     * keeps at most three per caster, newest first. accidentalTarget and referenceTarget ignore
     * entries older than 60 ticks or stamped in the future.
     */
    private record Look(UUID id, long tick) {
    }

    /**
     * Cooldown key for one caster and one command tier, so all commands of the same tier share a
     * cooldown. The stored value is a game-time tick written by beginCast. dismissSummons always
     * builds this key with tier 5 for RETURN.
     */
    private record CastKey(UUID caster, int tier) {
    }

    /**
     * A forced attack by a Mob, stored in ATTACKS under the actor's UUID. previous is what the
     * actor targeted when the attack began; releaseAttack restores it if it is still alive.
     * expires is wall-clock milliseconds: Long.MAX_VALUE for a single plain attack, 30 seconds
     * ahead for hunts and multi-victim sequences. remaining queues further victims, which
     * tickLevel pulls from when the current victim stops qualifying.
     */
    private static final class AttackControl {
        private final Mob actor;
        private final LivingEntity previous;
        private final ServerPlayer caster;
        private final long expires;
        private final double range;
        private final SpeechMobGoal goal;
        private final boolean typed;
        private final boolean hunt;
        private final ArrayDeque<LivingEntity> remaining;

        AttackControl(Mob actor, LivingEntity previous, ServerPlayer caster, long expires, double range,
                      SpeechMobGoal goal, boolean typed, boolean hunt, ArrayDeque<LivingEntity> remaining) {
            this.actor = actor;
            this.previous = previous;
            this.caster = caster;
            this.expires = expires;
            this.range = range;
            this.goal = goal;
            this.typed = typed;
            this.hunt = hunt;
            this.remaining = remaining;
        }

        Mob actor() { return actor; }
        LivingEntity previous() { return previous; }
        ServerPlayer caster() { return caster; }
        long expires() { return expires; }
        double range() { return range; }
        SpeechMobGoal goal() { return goal; }
        boolean typed() { return typed; }
        boolean hunt() { return hunt; }
        ArrayDeque<LivingEntity> remaining() { return remaining; }
        /**
         * The victim is read live from the goal, not stored. After goal.retarget, every range and
         * eligibility check on this AttackControl therefore sees the new victim.
         */
        LivingEntity victim() { return goal.desiredTarget(); }
    }

    /**
     * One pending resistance prompt for a player, kept in CHALLENGES under the target's UUID, so a
     * player faces at most one at a time. readyAt stays -1 until the client acknowledges
     * rendering. index counts accepted inputs and must reach the plan's key count for the player
     * to resist. lastInput holds the elapsed tick of the previous input for the spacing rule.
     * appliedControl is non-null when the effect was applied before the prompt opened.
     */
    private static final class Challenge {
        final UUID id = UUID.randomUUID();
        final ServerPlayer target;
        final ShotBatch batch;
        final SpeechResistance.Plan plan;
        final long start;
        long readyAt = -1L;
        long lastSent;
        final double ratio;
        final double range;
        final boolean megaphone;
        final short[] clip;
        final Control appliedControl;
        final boolean retryRound;
        int index;
        long lastInput = -10L;
        Challenge(ServerPlayer target, ShotBatch batch, double ratio,
                  double range, boolean megaphone, short[] clip,
                  Control appliedControl, boolean retryRound) {
            this.target = target;
            this.batch = batch;
            this.ratio = ratio;
            this.range = range;
            this.megaphone = megaphone;
            this.clip = clip;
            this.appliedControl = appliedControl;
            this.retryRound = retryRound;
            // The plan is fixed here from the ratio and a fresh Random. sendPrompt resends this
            // same plan, so repeated prompts before the acknowledgement all describe one
            // challenge.
            plan = SpeechResistance.create(ratio, new Random(target.m_217043_().m_188505_()));
            // Challenge timing counts game ticks from the target's level. Controls, echoes and
            // immunity use System.currentTimeMillis instead.
            start = target.m_284548_().m_46467_();
            lastSent = start;
        }
    }

    /**
     * A deferred second challenge for a control that survived a failed one. due is a game tick
     * from SpeechResistance.retryAt. tickResistanceRetry discards the entry once CONTROLS no
     * longer holds this exact Control instance.
     */
    private record ResistanceRetry(Control control, ShotBatch batch, double ratio,
                                   boolean megaphone, short[] clip, long due) {}

    /**
     * Plays the caster's recorded clip to the victim through the voice plugin. With repeat and a
     * control, it lasts as long as that same Control stays in CONTROLS; otherwise it ends at
     * expires, a wall-clock time in milliseconds. next starts at 0, so the first tick that sees
     * the echo opens the channel at once.
     */
    private static final class VictimEcho {
        final ServerPlayer caster;
        final ServerPlayer target;
        final short[] clip;
        final long expires;
        final boolean repeat;
        final Control control;
        long next;
        AutoCloseable channel;
        VictimEcho(ServerPlayer caster, ServerPlayer target, short[] clip,
                   long expires, boolean repeat, Control control) {
            this.caster = caster;
            this.target = target;
            this.clip = clip;
            this.expires = expires;
            this.repeat = repeat;
            this.control = control;
        }

        /**
         * May be called repeatedly: it nulls the channel and swallows close failures, so the
         * removeIf loops in leave, clear and releaseOwned always run to the end.
         */
        void close() {
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception ignored) {
                }
            }
            channel = null;
        }
    }

    /**
     * Immunity key for one entity against one action. IMMUNE maps it to a wall-clock expiry: 750
     * ms after most successful effects, 2,500 ms after a won challenge. spoken drops targets whose
     * entry has not yet expired.
     */
    private record EffectKey(UUID entity, CursedSpeechCommands.Action action) {
    }

    /**
     * Context that one command shares across all its targets, deferred challenges and arrows.
     * affected is a running total that keeps growing as challenges are lost and arrows land later,
     * so each HUD update shows the batch total rather than a count for one event.
     */
    private static final class ShotBatch {
        final ServerPlayer caster;
        final CursedSpeechCommands.Command command;
        final Consumer<String> diagnostic;
        final short[] clip;
        final Map<LivingEntity, List<LivingEntity>> attackPlans;
        final boolean typed;
        int affected;
        ShotBatch(ServerPlayer caster, CursedSpeechCommands.Command command, short[] clip,
                  Map<LivingEntity, List<LivingEntity>> attackPlans,
                  Consumer<String> diagnostic) {
            this.caster = caster;
            this.command = command;
            this.clip = clip;
            // Map.copyOf takes an unmodifiable snapshot, so later edits to the caller's plan map
            // cannot change what challengeValid and finishChallenge see. It also rejects null keys
            // and values.
            this.attackPlans = Map.copyOf(attackPlans);
            this.diagnostic = diagnostic;
            // Captures whether the cast was typed or voiced. finishChallenge, tickLevel and
            // projectileImpact run later, outside withSource, and use this flag instead of the
            // thread-local.
            typed = typedSource();
        }
    }

    /**
     * An arrow in flight with its resolved target. expires is 2.5 seconds after launch in
     * wall-clock time. tickLevel discards the shot after that, or when the target stops
     * qualifying; projectileImpact consumes it on a hit.
     */
    private record Shot(AbstractArrow arrow, LivingEntity target, ShotBatch batch,
                        double ratio, double range, boolean megaphone, long expires) {
    }

    /**
     * A lasting control over a target, stored in CONTROLS under the target's UUID. startDistance
     * is the horizontal distance to the caster at the start, used by movementFinished. maxDistance
     * is the cast range that upkeep and tickLevel keep enforcing. goal exists only for Mob targets
     * and navigation only for player targets. startedAt is the caster's f_19797_ at the start,
     * which guardThreat compares with the caster's m_21213_ value.
     */
    private record Control(LivingEntity target, ServerPlayer caster, CursedSpeechCommands.Action action,
                           long expires, double startDistance, double maxDistance, SpeechMobGoal goal,
                           SpeechDestination destination, SpeechBuildTask build, SpeechWorkTask work,
                           SpeechPlayerNavigation navigation, int startedAt, boolean typed) {
    }

    /**
     * Persistent-data flag written on every launched arrow. projectileJoin cancels any tagged
     * arrow whose UUID is not in SHOTS, and projectileImpact applies curses only through tagged
     * arrows.
     */
    private static final String SHOT_TAG = "SpeechFateScopedProjectile";
    /**
     * Casters seen with no cursed energy. blackout and tick add them; tick removes them once
     * energy is positive again. muted treats membership as silence.
     */
    private static final Set<UUID> EXHAUSTED = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock end of each caster's 20-second blackout; tick deletes the entry once that time
     * has passed.
     */
    private static final Map<UUID, Long> BLACKOUT = new ConcurrentHashMap<>();
    /**
     * Energy recorded after the last upkeep charge, one entry per caster that owns or has just
     * started a control. This entry is what makes tick release owned controls when the caster
     * becomes ineligible.
     */
    private static final Map<UUID, Double> UPKEEP_ENERGY = new HashMap<>();
    /**
     * Casters currently carrying the ability_disable effect. tick refreshes this on each enabled
     * pass, and backlash also sets it directly.
     */
    private static final Set<UUID> THROAT_BLOCKED = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock time of each caster's last accepted utterance. spoken and customVoice reject
     * anything within 650 ms of it.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Up to three recent look targets per caster, filled every fourth tick by rememberLook.
     */
    private static final Map<UUID, ArrayDeque<Look>> RECENT_LOOKS = new HashMap<>();
    /**
     * Game-tick expiry per caster and tier, swept every 10 player ticks.
     */
    private static final Map<CastKey, Long> COOLDOWNS = new HashMap<>();
    /**
     * Forced mob attacks keyed by actor UUID. startControl and forceAttack each clear the entity's
     * entry in the other map, so an entity is normally held by only one of ATTACKS and CONTROLS.
     */
    private static final Map<UUID, AttackControl> ATTACKS = new HashMap<>();
    /**
     * Lasting controls keyed by target UUID, one per target; a new control on a target releases
     * the old one first.
     */
    private static final Map<UUID, Control> CONTROLS = new HashMap<>();
    /**
     * Wall-clock end of a MUTE effect per player. tick removes it early when m_6084_ fails, the
     * player is in a simple domain, or multiplayer speech is switched off.
     */
    private static final Map<UUID, Long> VICTIM_MUTE = new ConcurrentHashMap<>();
    /**
     * Pending resistance challenges keyed by target UUID.
     */
    private static final Map<UUID, Challenge> CHALLENGES = new HashMap<>();
    /**
     * Scheduled retry challenges keyed by target UUID.
     */
    private static final Map<UUID, ResistanceRetry> RETRIES = new HashMap<>();
    /**
     * Voice echoes keyed by victim UUID; starting a new echo closes the previous one for that
     * victim.
     */
    private static final Map<UUID, VictimEcho> ECHOES = new HashMap<>();
    /**
     * Immunity expiries per entity and action, swept every 10 player ticks.
     */
    private static final Map<EffectKey, Long> IMMUNE = new HashMap<>();
    /**
     * Arrows in flight keyed by arrow UUID; launch and spoken cap the map at 32 entries.
     */
    private static final Map<UUID, Shot> SHOTS = new HashMap<>();
    /**
     * True only while a withSource(true, ...) block runs on this thread.
     */
    private static final ThreadLocal<Boolean> TYPED = new ThreadLocal<>();

    /**
     * An absent value counts as a voice cast, so code running outside withSource is always treated
     * as voice.
     */
    static boolean typedSource() {
        return Boolean.TRUE.equals(TYPED.get());
    }

    /**
     * Saves and restores the previous value instead of clearing it. A nested call, such as
     * finishChallenge inside a cast, therefore does not change the outer cast's source. The entry
     * is removed when there was no previous value.
     */
    private static void withSource(boolean typed, Runnable action) {
        Boolean previous = TYPED.get();
        TYPED.set(typed);
        try {
            action.run();
        } finally {
            if (previous == null) {
                TYPED.remove();
            } else {
                TYPED.set(previous);
            }
        }
    }

    /**
     * The feature is off when there is no server. If m_6982_ or m_6992_ holds, or m_7779_ fails
     * for the player's profile, it also needs ChantDamageConfig.speechMultiplayer(). The companion
     * mod container must then report exactly the expected version; a missing container counts as
     * incompatible. Last, CursedFateBridge.speechTechnique must hold for this player.
     */
    public static boolean enabled(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null ||
                ((server.m_6982_() || server.m_6992_() ||
                        !server.m_7779_(player.m_36316_())) && !ChantDamageConfig.speechMultiplayer()))
            return false;
        boolean compatible = ModList.get().getModContainerById("cursed_fate_and_speech")
                .map(c -> "1.3.0".equals(c.getModInfo().getVersion().toString())).orElse(false);
        return compatible && CursedFateBridge.speechTechnique(player);
    }

    /**
     * Silenced by any of four sources: an unexpired blackout, an empty energy pool, a throat block
     * or an unexpired victim mute. Missing timed entries default to 0 and so never mute.
     */
    public static boolean muted(UUID player) {
        return BLACKOUT.getOrDefault(player, 0L) > System.currentTimeMillis()
                || EXHAUSTED.contains(player) || THROAT_BLOCKED.contains(player)
                || VICTIM_MUTE.getOrDefault(player, 0L) > System.currentTimeMillis();
    }

    /**
     * Forgets one UUID everywhere it appears as caster, target, actor or victim. Before their
     * entries go, challenges clear the client prompt, echoes close their channel, and attacks and
     * controls are released. No mob keeps a forced target and no player keeps forced movement.
     */
    public static void leave(UUID id) {
        SpeechProjectiles.clear(id);
        RECENT_LOOKS.remove(id);
        VICTIM_MUTE.remove(id);
        CHALLENGES.values().removeIf(c -> {
            if (!c.target.m_20148_().equals(id) && !c.batch.caster.m_20148_().equals(id)) {
                return false;
            }
            clearPrompt(c);
            return true;
        });
        ECHOES.values().removeIf(e -> {
            if (!e.caster.m_20148_().equals(id) && !e.target.m_20148_().equals(id)) {
                return false;
            }
            e.close();
            return true;
        });
        EXHAUSTED.remove(id);
        BLACKOUT.remove(id);
        UPKEEP_ENERGY.remove(id);
        THROAT_BLOCKED.remove(id);
        LAST.remove(id);
        // IMMUNE is purged by the affected entity and COOLDOWNS by the caster, matching how each
        // key is built.
        IMMUNE.keySet().removeIf(k -> k.entity().equals(id));
        COOLDOWNS.keySet().removeIf(k -> k.caster().equals(id));
        ATTACKS.values().removeIf(a -> {
            if (!a.caster().m_20148_().equals(id) && !a.actor().m_20148_().equals(id)
                    && !a.victim().m_20148_().equals(id)) {
                return false;
            }
            releaseAttack(a);
            return true;
        });
        CONTROLS.values().removeIf(c -> {
            if (!c.target().m_20148_().equals(id) && !c.caster().m_20148_().equals(id)) {
                return false;
            }
            releaseControl(c);
            return true;
        });
        SHOTS.values().removeIf(s -> {
            if (!s.batch().caster.m_20148_().equals(id) && !s.target().m_20148_().equals(id)) {
                return false;
            }
            s.arrow().m_146870_();
            return true;
        });
    }

    /**
     * Resets everything at once. CHALLENGES, RETRIES and ECHOES are emptied first, so the later
     * releaseControl calls find no linked challenge or echo. They only detach goals, stop work and
     * clear forced movement.
     */
    public static void clear() {
        SpeechProjectiles.clearAll();
        RECENT_LOOKS.clear();
        VICTIM_MUTE.clear();
        CHALLENGES.clear();
        RETRIES.clear();
        ECHOES.values().forEach(VictimEcho::close);
        ECHOES.clear();
        EXHAUSTED.clear();
        BLACKOUT.clear();
        UPKEEP_ENERGY.clear();
        THROAT_BLOCKED.clear();
        LAST.clear();
        IMMUNE.clear();
        CONTROLS.values().forEach(CursedSpeechCompat::releaseControl);
        CONTROLS.clear();
        COOLDOWNS.clear();
        ATTACKS.values().forEach(CursedSpeechCompat::releaseAttack);
        ATTACKS.clear();
        SHOTS.values().forEach(s -> s.arrow().m_146870_());
        SHOTS.clear();
    }

    /**
     * Matches the item's registry key string exactly within the companion namespace. An
     * unregistered item has a null key and never matches.
     */
    private static boolean item(ItemStack stack, String id) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && key.toString().equals("cursed_fate_and_speech:" + id);
    }

    /**
     * Checks only the head slot; the result is passed to castPower as the collar flag.
     */
    private static boolean collarClosed(ServerPlayer player) {
        return item(player.m_6844_(EquipmentSlot.HEAD), "fanged_helmet_helmet");
    }

    /**
     * Locale.ROOT keeps the upper-casing the same whatever the server's default locale is.
     */
    private static void hud(ServerPlayer player, String text) {
        ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ChantNetwork.SpeechNotice(text.toUpperCase(Locale.ROOT)));
    }

    /**
     * The phrase is upper-cased before being cut to 96 characters, so the limit applies to the
     * text exactly as sent.
     */
    private static void victimNotice(ServerPlayer player, CursedSpeechCommands.Command command) {
        String phrase = command.phrase().toUpperCase(Locale.ROOT);
        if (phrase.length() > 96) {
            phrase = phrase.substring(0, 96);
        }
        ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ChantNetwork.VictimCurseNotice(phrase));
    }

    /**
     * A player's strength from three bridge statistics. It is used both for the player's casting
     * power and when the player is a target.
     */
    private static double casterStrength(ServerPlayer player) {
        return SpeechResistance.casterStrength(CursedFateBridge.playerLevel(player),
                CursedFateBridge.ceMastery(player), CursedFateBridge.innateMastery(player));
    }

    /**
     * Passes the amplifier of the MobEffects.f_19606_ effect, or -1 when the entity has none, so
     * potionStrength can tell absence apart from amplifier 0.
     */
    private static double withResistance(LivingEntity entity, double base) {
        MobEffectInstance resistance = entity.m_21124_(MobEffects.f_19606_);
        return SpeechResistance.potionStrength(base, resistance == null ? -1 : resistance.m_19564_());
    }

    /**
     * Players resist with their caster strength; other entities use 1.5 times m_21233_(), floored
     * at 10. A value of 20 gives 30, while 4 gives 6 and is raised to 10. withResistance then
     * adjusts either result.
     */
    private static double strainStrength(LivingEntity entity) {
        return withResistance(entity, entity instanceof ServerPlayer player
                ? casterStrength(player)
                : Math.max(10.0D, entity.m_21233_() * 1.5D));
    }

    /**
     * The megaphone counts in either hand, and the flag changes cast power, range and projectile
     * type.
     */
    private static boolean hasMegaphone(ServerPlayer player) {
        return item(player.m_21205_(), "fanged_megaphone")
                || item(player.m_21206_(), "fanged_megaphone");
    }

    /**
     * Recomputed from live stats on every call. Upkeep, curseRejection and retries therefore see
     * changes in output, flow, collar or megaphone at once, unlike Cast.power, which is fixed when
     * the command starts.
     */
    private static double currentPower(ServerPlayer caster) {
        return SpeechResistance.castPower(casterStrength(caster),
                CursedFateBridge.nativeOutput(caster),
                CursedFateBridge.maximumOutputActive(caster),
                CursedFateBridge.speechFlow(caster), collarClosed(caster), hasMegaphone(caster));
    }

    private static boolean curseAllowed(ServerPlayer caster, LivingEntity target,
                                        CursedSpeechCommands.Action action, double range) {
        return curseRejection(caster, target, action, range) == null;
    }

    /**
     * Checks run cheapest first and return the first failure. The simple-domain case is handled
     * before controlBlocked, so that call always gets false for domain protection. Upkeep, attack
     * stop checks and retries call this each time, so a caster losing output or power mid-control,
     * or a target entering a simple domain, ends the control.
     */
    private static String curseRejection(ServerPlayer caster, LivingEntity target,
                                         CursedSpeechCommands.Action action, double range) {
        if (caster.m_9236_() != target.m_9236_()) {
            return "DIFFERENT_DIMENSION";
        }
        if (!SpeechResistance.outputAllows(action, CursedFateBridge.nativeOutput(caster))) {
            return "OUTPUT_TOO_LOW";
        }
        if (CursedFateBridge.insideSimpleDomain(target)) {
            return "SIMPLE_DOMAIN";
        }
        double power = currentPower(caster);
        double targetStrength = strainStrength(target);
        double distance = caster.m_20270_(target);
        if (SpeechResistance.controlBlocked(action,
                SpeechResistance.effectiveOpponent(power, targetStrength, distance, range), false)) {
            return "OVERWHELMING_RESISTANCE";
        }
        double ratio = SpeechResistance.castRatio(power, targetStrength, distance, range);
        return SpeechResistance.automaticResist(ratio) ? "RESISTED" : null;
    }

    /**
     * Adds reserves to the base strain strength: players gain 2% of positive energy, and mobs with
     * Attributes.f_22281_ gain three times its value. A player with strain strength 40 and 500
     * energy gives 40 + 10 = 50. Negative energy adds nothing.
     */
    private static double upkeepStrength(LivingEntity entity) {
        double strength = strainStrength(entity);
        if (entity instanceof ServerPlayer player) {
            // Players also count their remaining cursed energy reserves.
            strength += Math.max(0.0D, CursedFateBridge.nativeEnergy(player)) * 0.02D;
        } else if (entity.m_21204_().m_22171_(Attributes.f_22281_)) {
            strength += Math.max(0.0D, entity.m_21133_(Attributes.f_22281_)) * 3.0D;
        }
        return strength;
    }

    /**
     * A pending challenge also counts as control, so a player facing a prompt cannot cast, send
     * typed commands or use blocked manual input.
     */
    public static boolean controlled(ServerPlayer player) {
        return CONTROLS.containsKey(player.m_20148_()) || CHALLENGES.containsKey(player.m_20148_());
    }

    /**
     * A movement control's owner is reported before a challenge's owner. The result is "none" when
     * neither exists.
     */
    public static String controlOwner(ServerPlayer player) {
        Control movement = CONTROLS.get(player.m_20148_());
        if (movement != null) return movement.caster().m_36316_().getName();
        Challenge challenge = CHALLENGES.get(player.m_20148_());
        return challenge == null ? "none" : challenge.batch.caster.m_36316_().getName();
    }

    /**
     * The player whose input this code is currently driving on this thread. manualInputBlocked
     * lets exactly that player through while the forced step runs.
     */
    private static final ThreadLocal<ServerPlayer> FORCED_ACTION = new ThreadLocal<>();

    public static boolean manualInputBlocked(ServerPlayer player) {
        return controlled(player) && FORCED_ACTION.get() != player;
    }

    /**
     * Uses the same save-and-restore pattern as withSource, so a nested forced action restores the
     * outer player afterwards.
     */
    private static <T> T forcedAction(ServerPlayer player, Supplier<T> action) {
        ServerPlayer previous = FORCED_ACTION.get();
        FORCED_ACTION.set(player);
        try {
            return action.get();
        } finally {
            if (previous == null) {
                FORCED_ACTION.remove();
            } else {
                FORCED_ACTION.set(previous);
            }
        }
    }

    /**
     * Returns false at once when the text is not a release phrase, so callers can keep handling
     * it. The self or empty address frees the caller from controls placed on them. Any other
     * address frees entities the caller controls, resolved only among those entities and within 48
     * blocks.
     */
    public static boolean releaseSpeech(ServerPlayer caster, String typed) {
        String address = CursedSpeechCommands.releaseAddress(typed);
        if (address == null) {
            return false;
        }
        boolean released = false;
        UUID caller = caster.m_20148_();
        if (address.equals("self") || address.isEmpty()) {
            // Computed before stopControl removes anything, so it reports whether the caller was
            // held at all.
            released = CONTROLS.containsKey(caller) || ATTACKS.containsKey(caller)
                    || VICTIM_MUTE.containsKey(caller);
            stopControl(caller);
            if (released) {
                CursedFateBridge.cancelDirectedSpeechAttack(caster);
            }
            AttackControl attack = ATTACKS.remove(caller);
            if (attack != null) {
                releaseAttack(attack);
            }
            VICTIM_MUTE.remove(caller);
            Challenge challenge = CHALLENGES.get(caller);
            if (challenge != null) {
                // Finished without verification, which takes the cancellation path and also stops
                // any control applied before the prompt.
                finishChallenge(challenge, false, false);
                released = true;
            }
            // A bare release or "stop being controlled" also drops every control this caster owns.
            if (address.isEmpty() || ChantEngine.normalize(typed).equals("stop being controlled")) {
                released |= releaseOwned(caster);
            }
        } else {
            List<LivingEntity> targets;
            // Candidates are the caster's controlled targets and attack actors in the same
            // dimension, without duplicates. Gaze decides among them. With exactly one candidate
            // and no gaze hit, that one is released; with two or more and nothing looked at,
            // nothing is released.
            if (address.equals("you")) {
                ArrayList<LivingEntity> controlled = new ArrayList<>();
                for (Control control : CONTROLS.values()) {
                    if (control.caster() == caster
                            && control.target().m_9236_() == caster.m_9236_()) {
                        controlled.add(control.target());
                    }
                }
                for (AttackControl attack : ATTACKS.values()) {
                    if (attack.caster() == caster && attack.actor().m_9236_() == caster.m_9236_()
                            && !controlled.contains(attack.actor())) {
                        controlled.add(attack.actor());
                    }
                }
                LivingEntity target = referenceTarget(caster, 48.0D, controlled);
                if (target == null && controlled.size() == 1) {
                    target = controlled.get(0);
                }
                targets = target == null ? List.of() : List.of(target);
            } else {
                ArrayList<LivingEntity> controlled = new ArrayList<>();
                for (Control control : CONTROLS.values()) {
                    if (control.caster() == caster
                            && control.target().m_9236_() == caster.m_9236_()) {
                        controlled.add(control.target());
                    }
                }
                for (AttackControl attack : ATTACKS.values()) {
                    if (attack.caster() == caster && attack.actor().m_9236_() == caster.m_9236_()
                            && !controlled.contains(attack.actor())) {
                        controlled.add(attack.actor());
                    }
                }
                // Names only resolve among entities this caster controls.
                targets = namedTargets(caster, 48.0D, controlled, address, false);
            }
            // Clears both maps for each resolved entity, since it may be held by either a movement
            // control or an attack.
            for (LivingEntity target : targets) {
                stopControl(target.m_20148_());
                AttackControl attack = ATTACKS.remove(target.m_20148_());
                if (attack != null) {
                    releaseAttack(attack);
                }
                released = true;
            }
        }
        // A caster without the feature gets no HUD message, though the call still returns false.
        if (released) {
            hud(caster, "CONTROL RELEASED");
        } else if (enabled(caster)) {
            hud(caster, "NO MATCHING CONTROL");
        }
        return released;
    }

    /**
     * Drops every control, attack, challenge and arrow this caster owns. Challenges are removed
     * directly, not through finishChallenge: nothing is applied, no retry is scheduled, no
     * diagnostic is sent, and their echoes are closed here. Removing UPKEEP_ENERGY stops tick from
     * calling this again for an ineligible caster. Returns true if anything was removed.
     */
    private static boolean releaseOwned(ServerPlayer caster) {
        boolean movement = CONTROLS.values().removeIf(c -> {
            if (c.caster() != caster) return false;
            releaseControl(c);
            return true;
        });
        boolean attack = ATTACKS.values().removeIf(c -> {
            if (c.caster() != caster) return false;
            releaseAttack(c);
            return true;
        });
        boolean challenge = CHALLENGES.values().removeIf(c -> {
            if (c.batch.caster != caster) return false;
            clearPrompt(c);
            VictimEcho echo = ECHOES.remove(c.target.m_20148_());
            if (echo != null) echo.close();
            return true;
        });
        boolean projectile = SHOTS.values().removeIf(s -> {
            if (s.batch().caster != caster) return false;
            s.arrow().m_146870_();
            return true;
        });
        UPKEEP_ENERGY.remove(caster.m_20148_());
        return movement || attack || challenge || projectile;
    }

    /**
     * The first call starts a 20-second timer. If m_6084_ holds, it also halves current health and
     * applies MobEffects.f_19610_ and amplifier-4 MobEffects.f_19597_ for 100 ticks each. Later
     * calls inside the window only repeat the release and the exhausted flag, so the penalty never
     * stacks.
     */
    private static void blackout(ServerPlayer player) {
        UUID id = player.m_20148_();
        long now = System.currentTimeMillis();
        if (BLACKOUT.getOrDefault(id, 0L) > now) {
            // Out-of-energy can be observed repeatedly during one empty tick.
            // The timer owns recovery; repeated observations must not erase it.
            releaseOwned(player);
            EXHAUSTED.add(id);
            return;
        }
        BLACKOUT.put(id, now + 20_000L);
        releaseOwned(player);
        EXHAUSTED.add(id);
        if (player.m_6084_()) {
            player.m_21153_(player.m_21223_() * 0.5F);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 4));
        }
        hud(player, "CURSED ENERGY BLACKOUT - 20 SECONDS");
    }

    /**
     * Runs every 10 ticks from tick. Each still-valid control and attack this caster owns adds
     * factor × controlDrain(power, upkeepStrength(target)). factor is outputFraction(output),
     * times 1.5 under speech flow; power includes 2% of positive energy. Entries that fail
     * validity are skipped because tickLevel ends them. With nothing left to pay, the baseline is
     * dropped.
     */
    private static void drainControls(ServerPlayer player) {
        double cost = 0.0D;
        double power = currentPower(player)
                + Math.max(0.0D, CursedFateBridge.nativeEnergy(player)) * 0.02D;
        double upkeepOutputFactor = SpeechResistance.outputFraction(CursedFateBridge.nativeOutput(player))
                * (CursedFateBridge.speechFlow(player) ? 1.5D : 1.0D);
        for (Control control : CONTROLS.values()) {
            if (control.caster() != player || !valid(player, control.target(), control.typed())
                    || !curseAllowed(player, control.target(), control.action(), control.maxDistance())
                    || player.m_20280_(control.target()) > control.maxDistance() * control.maxDistance()) {
                continue;
            }
            cost += upkeepOutputFactor * CursedSpeechCommands.controlDrain(power, upkeepStrength(control.target()));
        }
        for (AttackControl attack : ATTACKS.values()) {
            if (attack.caster() == player && curseAllowed(player, attack.actor(),
                    CursedSpeechCommands.Action.ATTACK, attack.range())
                    && validAttack(player, attack.actor(), attack.victim(), attack.range(), attack.typed())) {
                cost += upkeepOutputFactor
                        * CursedSpeechCommands.controlDrain(power, upkeepStrength(attack.actor()));
            }
        }
        if (cost <= 0.0D) {
            UPKEEP_ENERGY.remove(player.m_20148_());
            return;
        }
        double energy = CursedFateBridge.nativeEnergy(player);
        // An empty pool while controls still cost something blacks the caster out, which also
        // releases everything the caster owns.
        if (energy <= 0.0D) {
            blackout(player);
            return;
        }
        // Without a stored baseline, the current energy is used, so the first charge after a
        // control starts compares the energy with itself.
        double previous = UPKEEP_ENERGY.getOrDefault(player.m_20148_(), energy);
        double charge = CursedSpeechCommands.upkeepCharge(energy, previous, cost);
        // A refused payment releases everything owned, without a blackout. A zero or negative
        // charge skips payment but still refreshes the baseline.
        if (charge > 0.0D && !CursedFateBridge.spendSpeechEnergy(player, charge)) {
            LogUtils.getLogger().warn(
                    "SpeechFate: UPKEEP_PAYMENT_FAILED cost={} CE={}", charge, energy);
            releaseOwned(player);
            return;
        }
        // The baseline is read back after spending, so other energy changes between calls show up
        // in the next upkeepCharge.
        double remaining = CursedFateBridge.nativeEnergy(player);
        UPKEEP_ENERGY.put(player.m_20148_(), remaining);
        // cost is per call, and calls come every 10 ticks, two per second at the normal 20 ticks a
        // second; hence cost * 2 in the log. Because this code only runs on ticks divisible by 10,
        // the log fires on ticks divisible by 100.
        if (player.f_19797_ % 100 == 0) {
            LogUtils.getLogger().info(
                    "SpeechFate: CONTROL_UPKEEP caster={} costPerSecond={} charge={} CE={} HP={}",
                    player.m_36316_().getName(), cost * 2.0D, charge, remaining, player.m_21223_());
        }
        if (remaining <= 0.0D) {
            blackout(player);
        }
    }

    /**
     * Per-player step, called every tick. The order matters. Expired timers are cleared first so
     * muted sees fresh state. The challenge and retry advance, input is cancelled for controlled
     * players and the echo is updated. Only then does an ineligible player leave, before upkeep,
     * look tracking, energy and throat checks.
     */
    public static void tick(ServerPlayer player) {
        UUID id = player.m_20148_();
        long now = System.currentTimeMillis();
        // Returning null from computeIfPresent deletes the expired entry.
        BLACKOUT.computeIfPresent(id, (k, stored) -> stored <= now ? null : stored);
        // A mute also ends early when m_6084_ fails, the player stands in a simple domain, or
        // multiplayer speech is turned off.
        if (!player.m_6084_() || CursedFateBridge.insideSimpleDomain(player)
                || !ChantDamageConfig.speechMultiplayer()
                || VICTIM_MUTE.getOrDefault(id, 0L) <= now) {
            VICTIM_MUTE.remove(id);
        }
        Challenge challenge = CHALLENGES.get(id);
        // Before the client acknowledges, the challenge is cancelled once readyExpired holds, and
        // its prompt is resent on the resendReady schedule until then. After acknowledgement,
        // running four ticks past the plan's duration counts as a failed resistance with
        // verification, so an unanswered prompt lets the curse through.
        if (challenge != null) {
            if (!challengeValid(challenge)) {
                finishChallenge(challenge, false, false);
            } else {
                long tick = player.m_284548_().m_46467_();
                if (challenge.readyAt < 0L && SpeechResistance.readyExpired(challenge.start, tick)) {
                    challenge.batch.diagnostic.accept(challenge.batch.command.action() + " CHALLENGE_NOT_RENDERED");
                    finishChallenge(challenge, false, false);
                } else if (challenge.readyAt < 0L && SpeechResistance.resendReady(challenge.lastSent, tick)) {
                    sendPrompt(challenge);
                    challenge.lastSent = tick;
                } else if (challenge.readyAt >= 0L && SpeechResistance.elapsed(challenge.readyAt, tick)
                        > challenge.plan.duration() + 4) {
                    challenge.batch.diagnostic.accept(challenge.batch.command.action()
                            + " CHALLENGE_TIMEOUT index=" + challenge.index);
                    finishChallenge(challenge, false, true);
                }
            }
        }
        tickResistanceRetry(player);
        if (controlled(player)) {
            // Each tick, a controlled player has m_5810_ called when m_6117_ holds, and any held
            // manual input is cancelled, so actions stay with the control.
            if (player.m_6117_()) player.m_5810_();
            CursedFateBridge.cancelManualHeldInput(player);
        }
        VictimEcho echo = ECHOES.get(id);
        if (echo != null) {
            // Example: a repeating echo tied to control A keeps playing past expires while
            // CONTROLS still maps this player to A. Once A is replaced or gone, the middle
            // condition closes it. A one-shot echo with no control ends at expires.
            boolean continuing = echo.repeat && echo.control != null
                    && CONTROLS.get(id) == echo.control;
            if ((!continuing && now >= echo.expires)
                    || (echo.control != null && !continuing)
                    || !valid(echo.caster, echo.target)) {
                echo.close();
                ECHOES.remove(id);
            }
            else if (now >= echo.next) {
                // The previous channel is always closed first. A non-repeating echo opens a
                // channel only on its first pass, while next is still 0. The next pass is
                // max(2,000, clip.length / 48 + 1,600) ms away: a 96,000-element clip waits 3,600
                // ms, and a 9,600-element clip computes 1,800 ms, raised to 2,000.
                echo.close();
                if (echo.repeat || echo.next == 0L) {
                    echo.channel = CursedFateVoicePlugin.speechEcho(echo.caster, echo.target, echo.clip);
                }
                // Repeat long phrases for their audible duration instead of
                // truncating them to a short notice period.
                echo.next = now + Math.max(2_000L, echo.clip.length / 48L + 1_600L);
            }
        }
        // An ineligible or dead player loses the exhaustion and throat flags, and its owned
        // controls are released if it has an upkeep baseline. The periodic immunity and cooldown
        // sweeps still run before the return, so nothing below runs for it.
        if (!enabled(player) || !player.m_6084_()) {
            EXHAUSTED.remove(id);
            THROAT_BLOCKED.remove(id);
            if (UPKEEP_ENERGY.containsKey(id)) {
                releaseOwned(player);
            }
            if (player.f_19797_ % 10 == 0) {
                IMMUNE.entrySet().removeIf(entry -> entry.getValue() <= System.currentTimeMillis());
                COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= player.m_284548_().m_46467_());
            }
            return;
        }
        // Muted casters skip upkeep entirely; tickLevel ends their controls with CASTER_MUTED
        // anyway.
        if (player.f_19797_ % 10 == 0 && !muted(id)) {
            drainControls(player);
        }
        // Remember recent look targets for later "you" and accidental references.
        if (player.f_19797_ % 4 == 0) {
            // Runs in the caster's own mode, typed when the microphone is off, so lookedAt applies
            // the same valid check the caster's casts will.
            withSource(!ChantProfiles.micEnabled(player), () -> rememberLook(player));
        }
        if (CursedFateBridge.nativeEnergy(player) <= 0D) {
            // Set.add returns true only for a new entry, so one empty spell triggers one blackout.
            // The flag is cleared as soon as energy is positive.
            if (EXHAUSTED.add(id)) {
                blackout(player);
            }
        } else {
            EXHAUSTED.remove(id);
        }
        // Looked up in the registry every tick. When the effect is not registered, disable is null
        // and the throat flag is always cleared here.
        MobEffect disable = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("cursedfate", "ability_disable"));
        if (disable != null && player.m_21023_(disable)) {
            THROAT_BLOCKED.add(id);
        } else {
            THROAT_BLOCKED.remove(id);
        }
        if (player.f_19797_ % 10 == 0) {
            // The same 10-tick sweep as in the ineligible branch, plus the bridge's binding
            // cleanup.
            IMMUNE.entrySet().removeIf(entry -> entry.getValue() <= System.currentTimeMillis());
            COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= player.m_284548_().m_46467_());
            CursedFateBridge.removeSpeechBindings(player);
        }
    }

    /**
     * Advances shots, attacks and controls in this level only, skipping entries in other levels,
     * so each is handled once per level tick. Iterators let entries be removed while walking.
     * Client-side levels are ignored.
     */
    public static void tickLevel(Level level) {
        if (level.m_5776_()) return;
        long now = System.currentTimeMillis();
        SpeechProjectiles.tick((ServerLevel) level);
        Iterator<Shot> shots = SHOTS.values().iterator();
        while (shots.hasNext()) {
            Shot shot = shots.next();
            if (shot.arrow().m_9236_() != level) continue;
            // A shot ends when the arrow reports m_213877_, its 2.5 seconds run out, the
            // caster-target pair stops qualifying or the target leaves range. The arrow is
            // discarded in every case.
            if (shot.arrow().m_213877_() || now >= shot.expires()
                    || !valid(shot.batch().caster, shot.target(), shot.batch().typed)
                    || shot.batch().caster.m_20280_(shot.target()) > shot.range() * shot.range()) {
                shot.arrow().m_146870_();
                shot.batch().diagnostic.accept(shot.batch().command.action() + " PROJECTILE_EXPIRED_OR_INVALID");
                shots.remove();
            }
        }
        Iterator<AttackControl> attacks = ATTACKS.values().iterator();
        while (attacks.hasNext()) {
            AttackControl attack = attacks.next();
            if (attack.actor().m_9236_() != level) {
                continue;
            }
            // For a plain multi-victim attack whose current victim no longer qualifies, queued
            // victims are popped until one does; those that fail are thrown away. If the queue
            // runs dry, attackStopReason below ends the attack using the stale victim.
            if (!attack.hunt() && !attack.remaining().isEmpty()
                    && now < attack.expires()
                    && curseAllowed(attack.caster(), attack.actor(), CursedSpeechCommands.Action.ATTACK, attack.range())
                    && !validAttack(attack.caster(), attack.actor(), attack.victim(), attack.range(), attack.typed())) {
                while (!attack.remaining().isEmpty()) {
                    LivingEntity next = attack.remaining().removeFirst();
                    if (validAttack(attack.caster(), attack.actor(), next, attack.range(), attack.typed())) {
                        attack.goal().retarget(next);
                        break;
                    }
                }
            }
            // Checked after any retarget, so a successful switch keeps the attack alive.
            String reason = attackStopReason(attack, now);
            if (reason != null) {
                LogUtils.getLogger().info(
                        "SpeechFate: ATTACK_END reason={} actor={} victim={} actorDistance={} victimDistance={} separation={} range={} CE={} output={} flow={}",
                        reason, attack.actor().m_6095_(), attack.victim().m_6095_(),
                        attack.caster().m_20270_(attack.actor()), attack.caster().m_20270_(attack.victim()),
                        attack.actor().m_20270_(attack.victim()), attack.range(),
                        CursedFateBridge.nativeEnergy(attack.caster()),
                        CursedFateBridge.nativeOutput(attack.caster()),
                        CursedFateBridge.speechFlow(attack.caster()));
                releaseAttack(attack);
                attacks.remove();
                continue;
            }
            // Resyncs the goal's target and runs its fallback combat before the manual strike
            // check.
            attack.goal().syncTarget();
            attack.goal().fallbackCombat(attack.victim());
            // Without a native attack goal, strike once a second at melee range.
            if (!attack.goal().nativeAttackGoal()
                    && attack.actor().m_5448_() == attack.victim()
                    && attack.actor().f_19797_ % 20 == 0
                    && attack.actor().m_142582_(attack.victim())) {
                try {
                    // The squared distance 4.0 means within 2 blocks. Actors with
                    // Attributes.f_22281_ use m_7327_; others deal a flat 1.0 through m_269333_. A
                    // runtime failure releases the attack instead of retrying it every second.
                    if (attack.actor().m_20280_(attack.victim()) <= 4.0D) {
                        if (attack.actor().m_21204_().m_22171_(Attributes.f_22281_)) {
                            attack.actor().m_7327_(attack.victim());
                        } else {
                            attack.victim().m_6469_(attack.actor().m_269291_()
                                    .m_269333_(attack.actor()), 1.0F);
                        }
                    }
                } catch (RuntimeException error) {
                    LogUtils.getLogger().warn(
                            "SpeechFate: forced attack failed for {}",
                            attack.actor().m_6095_(), error);
                    releaseAttack(attack);
                    attacks.remove();
                }
            }
        }
        Iterator<Control> iterator = CONTROLS.values().iterator();
        while (iterator.hasNext()) {
            Control control = iterator.next();
            if (control.target().m_9236_() != level) {
                continue;
            }
            LivingEntity target = control.target();
            // delta points from target to caster, so sendDrive moves the target toward the caster
            // by default. horizontal drops the vertical part and is used by the non-APPROACH
            // checks.
            Vec3 delta = control.caster().m_20182_().m_82546_(target.m_20182_());
            double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
            boolean valid = valid(control.caster(), target, control.typed())
                    && curseAllowed(control.caster(), target, control.action(), control.maxDistance());
            // The destination branch only runs while the control is otherwise healthy. Any failure
            // falls through to the shared reason check below, which ends the control with a logged
            // reason.
            if (control.destination() != null && valid && !muted(control.caster().m_20148_())
                    && now < control.expires() && delta.m_82553_() <= control.maxDistance()) {
                // A destination that stops being valid ends the control silently, without the
                // CONTROL_END log.
                if (!control.destination().valid((ServerLevel) level, control.action())) {
                    releaseControl(control);
                    iterator.remove();
                    continue;
                }
                if (control.destination().arrived(target)) {
                    // Arrival finishes the control only when finishMovement allows it, given any
                    // pending challenge, and for CLIFF only when m_20096_ holds. Until then
                    // players keep receiving drive packets every other tick and the rest of the
                    // loop is skipped.
                    if (!SpeechResistance.finishMovement(true, CHALLENGES.containsKey(target.m_20148_()))
                            || control.action() == CursedSpeechCommands.Action.CLIFF && !target.m_20096_()) {
                        if (target instanceof ServerPlayer moving && moving.f_19797_ % 2 == 0) {
                            sendDrive(control, delta, horizontal);
                        }
                        continue;
                    }
                    // Released before the arrival action, so releaseControl's motion reset happens
                    // first and the cliff impulse set afterwards is not wiped out.
                    releaseControl(control);
                    iterator.remove();
                    if (control.action() == CursedSpeechCommands.Action.CLIFF) {
                        target.m_20256_(control.destination().cliffImpulse(target));
                        target.f_19864_ = true;
                        hud(control.caster(), "LEDGE REACHED");
                    } else if (control.action() == CursedSpeechCommands.Action.BED && target instanceof ServerPlayer sleeper) {
                        // Sleep in the found bed, then restore the previous respawn point.
                        var dimension = sleeper.m_8963_();
                        var position = sleeper.m_8961_();
                        float angle = sleeper.m_8962_();
                        boolean forced = sleeper.m_8964_();
                        sleeper.m_7720_(control.destination().block);
                        sleeper.m_9158_(dimension, position, angle, forced, false);
                    } else if (control.action() == CursedSpeechCommands.Action.BED) {
                        // Non-players reaching a bed are held with 60 ticks of super_stun and
                        // MobEffects.f_19610_ instead of sleeping.
                        nativeEffect(target, "super_stun", 60);
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                    }
                    continue;
                }
            }
            // APPROACH measures full 3D distance and every other action horizontal distance, both
            // against the distance at the start.
            boolean finished = CursedSpeechCommands.movementFinished(control.action(),
                    control.action() == CursedSpeechCommands.Action.APPROACH ? delta.m_82553_() : horizontal,
                    control.startDistance());
            // Reasons are checked in this order and only the first that applies is logged; an
            // expired control whose caster is also muted ends as CASTER_MUTED. For REPEL,
            // finishMovement is never told about a pending challenge.
            String reason = !valid ? "INVALID"
                    : muted(control.caster().m_20148_()) ? "CASTER_MUTED"
                    : now >= control.expires() ? "EXPIRED"
                    : delta.m_82553_() > control.maxDistance() ? "OUT_OF_RANGE"
                    : SpeechResistance.finishMovement(finished,
                            CHALLENGES.containsKey(target.m_20148_())
                                    && control.action() != CursedSpeechCommands.Action.REPEL) ? "DESTINATION_REACHED"
                    : null;
            if (reason != null) {
                LogUtils.getLogger().info("SpeechFate: CONTROL_END action={} reason={} distance={} CE={}",
                        control.action(), reason, delta.m_82553_(),
                        CursedFateBridge.nativeEnergy(control.caster()));
                releaseControl(control);
                iterator.remove();
                continue;
            }
            // A defending mob targets the caster's recent attacker. defend receives null when
            // there is none, and the manual strike uses the same 20-tick, 2-block rule as forced
            // attacks.
            if (control.action() == CursedSpeechCommands.Action.DEFEND
                    && target instanceof Mob guard && control.goal() != null) {
                LivingEntity threat = guardThreat(control);
                control.goal().defend(threat);
                if (threat != null) {
                    control.goal().fallbackCombat(threat);
                }
                if (threat != null && guard.m_5448_() == threat && !control.goal().nativeAttackGoal()
                        && guard.f_19797_ % 20 == 0 && guard.m_142582_(threat)) {
                    try {
                        if (guard.m_20280_(threat) <= 4.0D) {
                            if (guard.m_21204_().m_22171_(Attributes.f_22281_)) {
                                guard.m_7327_(threat);
                            } else {
                                threat.m_6469_(guard.m_269291_().m_269333_(guard), 1.0F);
                            }
                        }
                    } catch (RuntimeException error) {
                        LogUtils.getLogger().warn(
                                "SpeechFate: defender attack failed", error);
                        releaseControl(control);
                        iterator.remove();
                        continue;
                    }
                }
            }
            // A defending player first tries an offensive technique, then falls back to a melee swing.
            if (control.action() == CursedSpeechCommands.Action.DEFEND
                    && target instanceof ServerPlayer guard && guard.f_19797_ % 20 == 0) {
                LivingEntity threat = guardThreat(control);
                // Checked once per 20 guard ticks. The melee swing only happens when the bridge
                // did not use an offensive technique. The supplier lets the bridge later recheck
                // that this same control is still current and allowed and faces the same threat.
                // The swing then needs the threat within 3 blocks (9.0 squared) and m_36403_(0.5F)
                // of at least 0.9.
                if (threat != null && guard.m_142582_(threat)
                        && !CursedFateBridge.domainInputPending(guard)
                        && !CursedFateBridge.forceOffensiveSpeechMove(guard, threat,
                        () -> CONTROLS.get(guard.m_20148_()) == control
                                && curseAllowed(control.caster(), guard, control.action(), control.maxDistance())
                                && guardThreat(control) == threat)
                        && guard.m_20280_(threat) <= 9.0D
                        && guard.m_36403_(0.5F) >= 0.9F) {
                    guard.m_7618_(EntityAnchorArgument.Anchor.EYES, threat.m_146892_());
                    // Wrapped in forcedAction so manualInputBlocked does not refuse the guard's
                    // own forced attack and swing.
                    forcedAction(guard, () -> {
                        guard.m_5706_(threat);
                        guard.m_21011_(InteractionHand.MAIN_HAND, true);
                        return true;
                    });
                }
            }
            // Build steps run every 10 player ticks and pause while the builder faces a challenge.
            // Turning speechBuild off, or a step returning false, releases the control at the next
            // such tick.
            if (control.build() != null && target instanceof ServerPlayer player
                    && player.f_19797_ % 10 == 0
                    && !CHALLENGES.containsKey(player.m_20148_())
                    && (!ChantDamageConfig.speechBuild()
                    || !forcedAction(player, () -> control.build().step(player)))) {
                releaseControl(control);
                iterator.remove();
                continue;
            }
            // Work steps run every tick. ATTACK work keeps running during a challenge, because its
            // control was applied before the prompt; other work pauses. Any result other than
            // RUNNING reports DONE or a stop to the caster and ends the control.
            if (control.work() != null && target instanceof ServerPlayer player
                    && (control.action() == CursedSpeechCommands.Action.ATTACK
                    || !CHALLENGES.containsKey(player.m_20148_()))) {
                SpeechWorkTask.Result result = forcedAction(player,
                        () -> control.work().step(player, control.caster()));
                if (result != SpeechWorkTask.Result.RUNNING) {
                    hud(control.caster(), result == SpeechWorkTask.Result.DONE
                            ? "TASK COMPLETE" : "TASK STOPPED - CHECK MATERIALS, REACH OR PERMISSIONS");
                    releaseControl(control);
                    iterator.remove();
                    continue;
                }
            }
            // Refresh a short stun while freeze, sleep or halt is active.
            if (target.f_19797_ % 10 == 0
                    && (control.action() == CursedSpeechCommands.Action.FREEZE
                    || control.action() == CursedSpeechCommands.Action.SLEEP
                    || control.action() == CursedSpeechCommands.Action.HALT_ATTACK)) {
                // 12-tick effects refreshed every 10 ticks overlap by 2 ticks, so the hold never
                // lapses between refreshes. super_stun is only reapplied when absent, and nothing
                // happens if it is not registered.
                MobEffect nativeStun = ForgeRegistries.MOB_EFFECTS.getValue(
                        new ResourceLocation("cursed_fate_and_speech", "super_stun"));
                if (nativeStun != null && !target.m_21023_(nativeStun)) {
                    nativeEffect(target, "super_stun", 12);
                }
                if (control.action() == CursedSpeechCommands.Action.SLEEP
                        && !target.m_21023_(MobEffects.f_19610_)) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 12, 0));
                }
            }
            // Spin turns the target 45 degrees every four ticks.
            if (control.action() == CursedSpeechCommands.Action.SPIN && target.f_19797_ % 4 == 0) {
                // A yaw of 90 becomes 135 on this pass and 180 four ticks later. Players get the
                // new yaw through f_8906_.m_9774_ at their current position and pitch. Other
                // entities have all three yaw setters called.
                float yaw = target.m_146908_() + 45.0F;
                if (target instanceof ServerPlayer moving) {
                    moving.f_8906_.m_9774_(moving.m_20185_(), moving.m_20186_(), moving.m_20189_(),
                            yaw, moving.m_146909_());
                } else {
                    target.m_146922_(yaw);
                    target.m_5616_(yaw);
                    target.m_5618_(yaw);
                }
            }
            // Resend the forced movement state to controlled players every other tick.
            if (target instanceof ServerPlayer player && player.f_19797_ % 2 == 0) {
                sendDrive(control, delta, horizontal);
            }
        }
    }

    /**
     * An active attack goal wins over a movement control. An inactive goal counts as no control.
     */
    private static SpeechMobGoal mobControl(Mob mob) {
        AttackControl attack = ATTACKS.get(mob.m_20148_());
        if (attack != null && attack.actor() == mob && attack.goal().active()) {
            return attack.goal();
        }
        Control control = CONTROLS.get(mob.m_20148_());
        return control != null && control.target() == mob && control.goal() != null
                && control.goal().active() ? control.goal() : null;
    }

    /**
     * Decides the only target a controlled mob may hold. An attack permits its victim while still
     * valid; a hunt also needs work enabled, the prey still eligible and the prey not itself
     * controlled. A DEFEND control permits the current guard threat. Every other active control
     * permits nothing, so the mob is left without a target.
     */
    private static LivingEntity permittedMobTarget(Mob mob) {
        AttackControl attack = ATTACKS.get(mob.m_20148_());
        if (attack != null && attack.actor() == mob && attack.goal().active()) {
            return curseAllowed(attack.caster(), mob, CursedSpeechCommands.Action.ATTACK, attack.range())
                    && validAttack(attack.caster(), mob, attack.victim(), attack.range(), attack.typed())
                    && (!attack.hunt() || (ChantDamageConfig.speechWork()
                    && SpeechWorkTask.eligiblePrey(mob, attack.caster(), attack.victim(), attack.range())
                    && !isControlledMob(attack.victim())))
                    ? attack.victim() : null;
        }
        Control control = CONTROLS.get(mob.m_20148_());
        if (control != null && control.target() == mob && control.goal() != null
                && control.goal().active()
                && control.action() == CursedSpeechCommands.Action.DEFEND
                && curseAllowed(control.caster(), mob, control.action(), control.maxDistance())) {
            return guardThreat(control);
        }
        return null;
    }

    /**
     * Replaces any target change on a controlled server-side mob with the permitted target, which
     * may be null. Uncontrolled mobs are left alone.
     */
    public static void lockMobTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()) {
            return;
        }
        if (mobControl(mob) != null) {
            event.setNewTarget(permittedMobTarget(mob));
        }
    }

    /**
     * Returns true for uncontrolled mobs, so their own combat runs unchanged. A controlled mob is
     * forced onto the permitted target and its m_21561_ flag is set to match. The result says
     * whether native combat may proceed against that target.
     */
    public static boolean prepareNativeMobCombat(Mob mob) {
        if (mobControl(mob) == null) {
            return true;
        }
        LivingEntity target = permittedMobTarget(mob);
        // A controlled mob may only target what its control permits.
        if (mob.m_5448_() != target) {
            mob.m_6710_(target);
        }
        mob.m_21561_(target != null && mob.m_5448_() == target);
        return target != null && mob.m_5448_() == target;
    }

    /**
     * Example: a DEFEND control starts at caster tick 1,000, and a hit is recorded at tick 1,100;
     * it counts through tick 1,300, when age would pass 200. The result is null for a hit at or
     * before tick 1,000, an attacker that is neither a Mob nor a ServerPlayer, one that is itself
     * controlled or attacking, or one the guard may not validly attack within range.
     */
    private static LivingEntity guardThreat(Control control) {
        LivingEntity threat = control.caster().m_21188_();
        int age = control.caster().f_19797_ - control.caster().m_21213_();
        // Only a recent attacker that hit the caster after the guard started counts as a threat.
        if (!(threat instanceof Mob) && !(threat instanceof ServerPlayer)
                || age < 0 || age > 200
                || control.caster().m_21213_() <= control.startedAt()
                || CONTROLS.containsKey(threat.m_20148_())
                || ATTACKS.containsKey(threat.m_20148_())
                || !validAttack(control.caster(), control.target(),
                threat, control.maxDistance(), control.typed(), true)) {
            return null;
        }
        return threat;
    }

    /**
     * Builds one ForcedMovement packet per call, with later rules overriding earlier ones. The
     * base is a straight line to the caster. Navigation then heads toward the focus for APPROACH,
     * FOLLOW and DEFEND, or toward the destination waypoint; the work destination follows, then
     * moving away from the caster for REPEL. A stop zeroes the base direction and skips the focus,
     * destination and REPEL steps, but not the work step.
     */
    private static void sendDrive(Control control, Vec3 delta, double horizontal) {
        if (!(control.target() instanceof ServerPlayer player)) return;
        // DEFEND steers toward the current threat when there is one, otherwise toward the caster.
        // Its delta is recomputed from the player to that focus.
        LivingEntity focus = control.action() == CursedSpeechCommands.Action.DEFEND
                ? guardThreat(control) : null;
        if (focus == null) focus = control.caster();
        if (control.action() == CursedSpeechCommands.Action.DEFEND) {
            delta = focus.m_20182_().m_82546_(player.m_20182_());
        }
        boolean finished = CursedSpeechCommands.movementFinished(control.action(),
                control.action() == CursedSpeechCommands.Action.APPROACH ? delta.m_82553_() : horizontal,
                control.startDistance());
        // Movement stops when movementFinished says so, the destination has been reached, or
        // holdPosition applies at the current distance.
        boolean stop = finished || control.destination() != null
                && control.destination().arrived(player)
                || CursedSpeechCommands.holdPosition(control.action(), delta.m_82553_());
        Vec3 direction = stop ? Vec3.f_82478_
                : new Vec3(delta.f_82479_, 0.0D, delta.f_82481_).m_82541_();
        boolean jump = control.action() == CursedSpeechCommands.Action.HOP
                || control.action() == CursedSpeechCommands.Action.DANCE;
        if (!stop && (control.action() == CursedSpeechCommands.Action.APPROACH
                || control.action() == CursedSpeechCommands.Action.FOLLOW
                || control.action() == CursedSpeechCommands.Action.DEFEND)) {
            SpeechPlayerNavigation.Drive drive = control.navigation()
                    .toward(player, focus.m_20182_());
            direction = drive.direction();
            jump = drive.jump();
        } else if (control.destination() != null && !stop) {
            SpeechPlayerNavigation.Drive drive = control.navigation()
                    .toward(player, control.destination().waypoint(player));
            direction = drive.direction();
            jump = drive.jump();
        }
        if (control.work() != null) {
            Vec3 destination = control.work()
                    .destination(player, control.caster());
            // Within 0.3 blocks of the work spot (0.09 squared), both direction and jump are
            // cleared.
            if (destination.m_82557_(player.m_20182_()) < 0.09D) {
                direction = Vec3.f_82478_;
                jump = false;
            } else {
                SpeechPlayerNavigation.Drive drive = control.navigation()
                        .toward(player, destination);
                direction = drive.direction();
                jump = drive.jump();
            }
        }
        if (control.action() == CursedSpeechCommands.Action.REPEL && !stop) {
            SpeechPlayerNavigation.Drive drive = control.navigation()
                    .away(player, control.caster().m_20182_());
            direction = drive.direction();
            jump = drive.jump();
        }
        // With no movement, a defender still turns horizontally toward its threat; otherwise look
        // falls back to Vec3.f_82478_.
        Vec3 look = direction.m_82556_() > 0.0D ? direction
                : control.action() == CursedSpeechCommands.Action.DEFEND && focus != control.caster()
                ? delta.m_82542_(1.0D, 0.0D, 1.0D).m_82541_() : Vec3.f_82478_;
        // Sprinting needs actual movement. REPEL, ATTACK and HUNT always sprint; FOLLOW, DEFEND
        // and APPROACH sprint only beyond 5 blocks.
        boolean sprint = direction.m_82556_() > 0.0D
                && (control.action() == CursedSpeechCommands.Action.REPEL
                || control.action() == CursedSpeechCommands.Action.ATTACK
                || control.action() == CursedSpeechCommands.Action.HUNT
                || ((control.action() == CursedSpeechCommands.Action.FOLLOW
                || control.action() == CursedSpeechCommands.Action.DEFEND
                || control.action() == CursedSpeechCommands.Action.APPROACH) && delta.m_82553_() > 5.0D));
        ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ChantNetwork.ForcedMovement((float) direction.f_82479_,
                        (float) direction.f_82481_, (float) look.f_82479_, (float) look.f_82481_,
                        jump, control.action() == CursedSpeechCommands.Action.KNEEL, sprint, 8));
    }

    /**
     * Undoes a control's side effects but does not remove it from CONTROLS; callers remove it
     * through stopControl or their iterator. A retry or challenge is dropped only if it belongs to
     * this exact control, so a newer control on the same target keeps its own.
     */
    private static void releaseControl(Control control) {
        UUID id = control.target().m_20148_();
        ResistanceRetry retry = RETRIES.get(id);
        if (retry != null && retry.control() == control) {
            RETRIES.remove(id);
        }
        Challenge challenge = CHALLENGES.get(id);
        if (challenge != null && challenge.appliedControl == control) {
            CHALLENGES.remove(id);
            clearPrompt(challenge);
            VictimEcho retryEcho = ECHOES.remove(id);
            if (retryEcho != null) {
                retryEcho.close();
            }
            // The diagnostic tells a cancelled retry round apart from a cancelled first challenge.
            challenge.batch.diagnostic.accept(challenge.batch.command.action()
                    + (challenge.retryRound ? " RETRY_CANCELLED" : " CHALLENGE_CANCELLED"));
        }
        if (control.goal() != null) {
            control.goal().detach();
        }
        if (control.work() != null && control.target() instanceof ServerPlayer player) {
            control.work().stop(player);
        }
        // A repeating echo from the same caster ends with the control, unless a challenge is still
        // pending on the target; that challenge keeps its echo.
        VictimEcho echo = ECHOES.get(control.target().m_20148_());
        if (echo != null && echo.repeat && echo.caster == control.caster()
                && !CHALLENGES.containsKey(control.target().m_20148_())) {
            ECHOES.remove(control.target().m_20148_());
            echo.close();
        }
        // A released defending player also has any directed attack the bridge started for it
        // cancelled.
        if (control.target() instanceof ServerPlayer player
                && control.action() == CursedSpeechCommands.Action.DEFEND) {
            CursedFateBridge.cancelDirectedSpeechAttack(player);
        }
        // Clear the forced movement on a still-connected player.
        if (control.target() instanceof ServerPlayer player
                && player.m_20194_() != null
                && player.m_20194_().m_6846_().m_11259_(player.m_20148_()) == player) {
            // The zero packet goes only to the instance the player list still returns for this
            // UUID, so a disconnected or replaced player object is skipped.
            ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new ChantNetwork.ForcedMovement(0F, 0F, 0F, 0F, false, false, false, 0));
        }
        // Horizontal motion is cleared and vertical motion kept, so a released target stops
        // sliding but keeps its vertical movement.
        if (control.target().m_6084_()) {
            control.target().m_20334_(0.0D, control.target().m_20184_().f_82480_, 0.0D);
            control.target().f_19864_ = true;
        }
    }

    /**
     * Removes and releases in one step; use this to end a control outside an iterator.
     */
    private static void stopControl(UUID id) {
        Control old = CONTROLS.remove(id);
        if (old != null) {
            releaseControl(old);
        }
    }

    /**
     * Caps each caster at 16 entries across CONTROLS and ATTACKS combined. A re-cast on an entity
     * this caster already holds is always allowed, because it replaces rather than adds. With 16
     * owned, a new target is refused while any of the 16 can still be re-commanded.
     */
    private static boolean canAddControl(ServerPlayer caster, LivingEntity target) {
        Control movement = CONTROLS.get(target.m_20148_());
        AttackControl attack = ATTACKS.get(target.m_20148_());
        // Replacing one caster's own control does not consume additional capacity.
        if ((movement != null && movement.caster() == caster)
                || (attack != null && attack.caster() == caster)) return true;
        long owned = CONTROLS.values().stream().filter(c -> c.caster() == caster).count()
                + ATTACKS.values().stream().filter(c -> c.caster() == caster).count();
        return owned < 16L;
    }

    /**
     * True for any living entity held in either map, player or mob.
     */
    static boolean isControlledMob(LivingEntity target) {
        return CONTROLS.containsKey(target.m_20148_())
                || ATTACKS.containsKey(target.m_20148_());
    }

    /**
     * Lets a SpeechWorkTask confirm its combat is still allowed. The player's control must own
     * this task and victim, be ATTACK or an enabled HUNT, and still pass curseAllowed, and
     * validAttack must hold. HUNT work pauses during a challenge; ATTACK work does not.
     */
    static boolean activeCombatTask(ServerPlayer player, SpeechWorkTask work, LivingEntity victim) {
        Control control = CONTROLS.get(player.m_20148_());
        return control != null && control.work() == work
                && work.currentVictim() == victim
                && (control.action() == CursedSpeechCommands.Action.ATTACK
                || control.action() == CursedSpeechCommands.Action.HUNT
                && ChantDamageConfig.speechWork())
                && curseAllowed(control.caster(), player, control.action(), control.maxDistance())
                && (control.action() == CursedSpeechCommands.Action.ATTACK
                || !CHALLENGES.containsKey(player.m_20148_()))
                && validAttack(control.caster(), player, victim, control.maxDistance(), control.typed());
    }

    /**
     * A looser check than activeCombatTask: only task ownership and attack validity, without the
     * curse, action or challenge conditions.
     */
    static boolean combatTaskTarget(ServerPlayer player, SpeechWorkTask work, LivingEntity victim) {
        Control control = CONTROLS.get(player.m_20148_());
        return control != null && control.work() == work
                && validAttack(control.caster(), player, victim,
                control.maxDistance(), control.typed());
    }

    private static boolean startControl(ServerPlayer caster, LivingEntity target,
                                        CursedSpeechCommands.Action action, double range) {
        // No victim and no expiry.
        return startControl(caster, target, action, range, null);
    }

    private static boolean startControl(ServerPlayer caster, LivingEntity target,
                                        CursedSpeechCommands.Action action, double range,
                                        LivingEntity victim) {
        // Long.MAX_VALUE means the control lasts until something else ends it.
        return startControl(caster, target, action, range, victim, Long.MAX_VALUE);
    }

    /**
     * Main entry for lasting controls. Mob hunts become forced attacks and never create a Control.
     * Otherwise the caster needs free capacity, m_21525_ must not hold for a mob target, the
     * target must be a Mob or ServerPlayer, and build or work actions need a player. The control
     * is refused when the movement is already finished or a required destination, build task or
     * work task cannot be made.
     */
    private static boolean startControl(ServerPlayer caster, LivingEntity target,
                                        CursedSpeechCommands.Action action, double range,
                                        LivingEntity victim, long expires) {
        if (action == CursedSpeechCommands.Action.HUNT && target instanceof Mob hunter) {
            if (!ChantDamageConfig.speechWork()) {
                return false;
            }
            LivingEntity prey = victim != null ? victim
                    : SpeechWorkTask.findPrey(hunter, caster, range);
            return prey != null
                    && SpeechWorkTask.eligiblePrey(hunter, caster, prey, range)
                    && forceAttack(caster, hunter, prey, 0.0, range, true);
        }
        if (!canAddControl(caster, target) || target instanceof Mob tamed && tamed.m_21525_()) {
            return false;
        }
        if ((action == CursedSpeechCommands.Action.BUILD
                || CursedSpeechCommands.workAction(action))
                && !(target instanceof ServerPlayer)) {
            return false;
        }
        if (!(target instanceof Mob) && !(target instanceof ServerPlayer)) {
            return false;
        }
        Vec3 delta = caster.m_20182_().m_82546_(target.m_20182_());
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // Passes horizontal as both the current and the starting distance, asking whether the
        // action counts as finished before anything moves.
        if (CursedSpeechCommands.movementFinished(action,
                action == CursedSpeechCommands.Action.APPROACH ? delta.m_82553_() : horizontal, horizontal)) {
            return false;
        }
        SpeechDestination destination = CursedSpeechCommands.destinationAction(action)
                ? SpeechDestination.find(target, action) : null;
        if (CursedSpeechCommands.destinationAction(action) && destination == null) {
            return false;
        }
        SpeechBuildTask buildTask = action == CursedSpeechCommands.Action.BUILD
                ? SpeechBuildTask.create((ServerPlayer) target) : null;
        if (action == CursedSpeechCommands.Action.BUILD && buildTask == null) {
            return false;
        }
        // Picks the work task: ATTACK on a player gets an attack task for the victim, HUNT with a
        // victim gets a hunt task, and other work actions get a generic task. HUNT only reaches
        // this point for players, because mob hunts returned above and non-player work actions
        // were rejected.
        SpeechWorkTask workTask = action == CursedSpeechCommands.Action.ATTACK
                && target instanceof ServerPlayer attacker
                ? SpeechWorkTask.attack(attacker, victim, range)
                : action == CursedSpeechCommands.Action.HUNT && victim != null
                ? SpeechWorkTask.hunt((ServerPlayer) target, victim, range)
                : CursedSpeechCommands.workAction(action)
                ? SpeechWorkTask.create((ServerPlayer) target, caster, action, range) : null;
        // ATTACK on a mob has no work task and is refused here; mob attacks go through forceAttack
        // instead.
        if ((CursedSpeechCommands.workAction(action)
                || action == CursedSpeechCommands.Action.ATTACK) && workTask == null) {
            return false;
        }
        // The old control is released first, cancelling its challenge and echo. Competing input is
        // then cleared and any forced attack by the same entity is dropped.
        stopControl(target.m_20148_());
        if (target instanceof ServerPlayer movingTarget) {
            // Cancel competing input before the first forced movement packet.
            CursedFateBridge.cancelDirectedSpeechAttack(movingTarget);
            CursedFateBridge.cancelManualHeldInput(movingTarget);
        }
        AttackControl attack = ATTACKS.remove(target.m_20148_());
        if (attack != null) releaseAttack(attack);
        SpeechMobGoal goal = target instanceof Mob mob
                ? new SpeechMobGoal(mob, caster, action) : null;
        // The mob goal gets its destination before it is attached.
        if (goal != null) {
            goal.destination(destination);
            goal.attach();
        }
        // Cliff and attack controls end after 30 seconds; others use the given expiry.
        Control control = new Control(target, caster, action,
                action != CursedSpeechCommands.Action.CLIFF && action != CursedSpeechCommands.Action.ATTACK ? expires
                        : System.currentTimeMillis() + 30_000L,
                horizontal, range, goal, destination, buildTask, workTask,
                target instanceof ServerPlayer ? new SpeechPlayerNavigation() : null,
                caster.f_19797_, typedSource());
        CONTROLS.put(target.m_20148_(), control);
        // putIfAbsent keeps an existing baseline, so adding a control while upkeep runs does not
        // reset what drainControls compares against.
        UPKEEP_ENERGY.putIfAbsent(caster.m_20148_(), CursedFateBridge.nativeEnergy(caster));
        sendDrive(control, delta, horizontal);
        hud(caster, "CONTROL ACTIVE - SAY RELEASE EVERYONE");
        return true;
    }

    /**
     * Uses the current thread's source, so callers outside withSource are checked as voice casts.
     */
    private static boolean valid(ServerPlayer caster, LivingEntity target) {
        return valid(caster, target, typedSource());
    }

    /**
     * Rejects a disabled caster, a voice cast without a microphone, a failed m_6084_ on either
     * side, another dimension, the caster itself, and any target for which m_7307_ holds. Server
     * players then need playerRejection to find no reason; any other Player subclass is always
     * rejected.
     */
    static boolean valid(ServerPlayer caster, LivingEntity target, boolean typed) {
        if (!enabled(caster) || !(typed || ChantProfiles.micEnabled(caster))
                || !caster.m_6084_() || !target.m_6084_()
                || caster.m_9236_() != target.m_9236_() || target == caster
                || caster.m_7307_(target)) {
            return false;
        }
        if (target instanceof ServerPlayer player) {
            return playerRejection(caster, player, typed) == null;
        }
        return !(target instanceof Player);
    }

    /**
     * Rejection reasons in priority order; only the first is reported. Typed casts skip the voice
     * listener check entirely.
     */
    private static String playerRejection(ServerPlayer caster, ServerPlayer target, boolean typed) {
        if (!ChantDamageConfig.speechMultiplayer()) {
            return "MULTIPLAYER_DISABLED";
        }
        MinecraftServer server = caster.m_20194_();
        if (server == null || !server.m_129799_() || !caster.m_7099_(target)) {
            return "PVP_DISABLED";
        }
        if (target.m_7500_() || target.m_5833_()) {
            return "TARGET_NOT_SURVIVAL_OR_ADVENTURE";
        }
        if (!target.m_6084_()) {
            return "TARGET_DEAD";
        }
        if (caster.m_7307_(target)) {
            return "TARGET_ALLIED";
        }
        // Voice casts also require the target to be able to hear the caster.
        return typed ? null : CursedFateVoicePlugin.speechListenerRejection(caster, target);
    }

    /**
     * Diagnostics only: after a cast finds no targets, it reports why nearby players were skipped.
     * It changes no state.
     */
    private static void explainPlayerRejections(ServerPlayer caster, double range,
                                                Consumer<String> diagnostic) {
        for (ServerPlayer candidate : caster.m_284548_().m_6907_()) {
            if (candidate == caster || caster.m_20280_(candidate) > range * range) {
                continue;
            }
            String reason = playerRejection(caster, candidate, typedSource());
            if (reason != null) {
                diagnostic.accept("PLAYER_TARGET_REJECT " + reason);
            }
        }
    }

    /**
     * Energy accounting for one command. paid counts units already charged and used counts target
     * units consumed. begin charges the first unit; allocate charges whatever additionalCastUnits
     * says new targets need beyond what is paid. power uses current output; fullPower is the same
     * formula at output 100 and drives strain and backlash.
     */
    private static final class Cast {
        final ServerPlayer caster;
        final CursedSpeechCommands.Command command;
        final Consumer<String> diagnostic;
        final double output;
        final double unitCost;
        final double power;
        final boolean maximum;
        int used;
        int paid;
        double strongestTarget;
        boolean energyFailed;
        final double fullPower;

        Cast(ServerPlayer caster, CursedSpeechCommands.Command command, boolean flow,
             Consumer<String> diagnostic) {
            this.caster = caster;
            this.command = command;
            this.diagnostic = diagnostic;
            output = CursedFateBridge.nativeOutput(caster);
            maximum = CursedFateBridge.maximumOutputActive(caster);
            unitCost = CursedSpeechCommands.castUnitCost(command.action(), output, flow, maximum);
            power = SpeechResistance.castPower(casterStrength(caster), output, maximum, flow,
                    collarClosed(caster), hasMegaphone(caster));
            fullPower = SpeechResistance.castPower(casterStrength(caster), 100.0D, maximum, flow,
                    collarClosed(caster), hasMegaphone(caster));
        }

        boolean begin() {
            if (!pay(1)) return false;
            castVisual(caster, command.action());
            diagnostic.accept(command.action() + " CAST family="
                    + CursedSpeechCommands.nativeFamily(command.action()) + " output=" + output
                    + " maximum=" + maximum + " power=" + power
                    + " baseCost=" + unitCost + " remainingCE="
                    + CursedFateBridge.nativeEnergy(caster));
            return true;
        }

        /**
         * Tracks the hardest target, so the backlash for an energy failure scales to it. Anything
         * not a living entity, including a null projectile owner, counts as 10.
         */
        void target(Entity target) {
            strongestTarget = Math.max(strongestTarget,
                    target instanceof LivingEntity living
                            ? CursedSpeechCompat.upkeepStrength(living) : 10.0D);
        }

        /**
         * Runs at most once per cast. An empty pool causes a blackout. When finite energy falls
         * short of the need, a backlash is sized by fullPower plus 2% of energy against
         * strongestTarget: health is multiplied by 1 - fraction and MobEffects.f_19610_ and
         * MobEffects.f_19597_ are applied, the latter at amplifier 2 above 40 ticks, else 1. Any
         * other failure only reports.
         */
        void insufficient(double needed) {
            if (energyFailed) return;
            energyFailed = true;
            double available = CursedFateBridge.nativeEnergy(caster);
            diagnostic.accept(command.action() + " NO_CE cost=" + needed
                    + " available=" + available);
            if (available <= 0.0D) {
                blackout(caster);
            } else if (caster.m_6084_() && Double.isFinite(available)
                    && Double.isFinite(needed) && !(available >= needed)) {
                double casterStrength = fullPower
                        + Math.max(0.0D, CursedFateBridge.nativeEnergy(caster)) * 0.02D;
                double fraction = CursedSpeechCommands.insufficientEnergyHealthFraction(
                        casterStrength, strongestTarget);
                int ticks = CursedSpeechCommands.insufficientEnergyTicks(
                        casterStrength, strongestTarget);
                caster.m_21153_(caster.m_21223_() * (float) (1.0D - fraction));
                caster.m_7292_(new MobEffectInstance(MobEffects.f_19610_, ticks, 0));
                caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks,
                        ticks > 40 ? 2 : 1));
                hud(caster, "NOT ENOUGH CURSED ENERGY - BACKLASH");
                diagnostic.accept(command.action() + " INSUFFICIENT_CE_BACKLASH healthFraction="
                        + fraction + " ticks=" + ticks + " targetStrength="
                        + strongestTarget + " casterStrength=" + casterStrength);
            } else {
                hud(caster, "CURSED ENERGY PAYMENT FAILED");
            }
        }

        /**
         * All or nothing: either the full required energy is spent and counted, or insufficient
         * runs and nothing is counted.
         */
        private boolean pay(int targets) {
            if (targets <= 0) return true;
            double required = unitCost * targets;
            if (!CursedFateBridge.spendSpeechEnergy(caster, required)) {
                insufficient(required);
                return false;
            }
            paid += targets;
            return true;
        }

        /**
         * used grows only after payment succeeds, so a failed allocation leaves both totals as
         * they were.
         */
        boolean allocate(int additional) {
            if (additional <= 0) return true;
            if (!pay(CursedSpeechCommands.additionalCastUnits(paid, used, additional))) return false;
            used += additional;
            return true;
        }

        /**
         * The energy actually charged, for diagnostics.
         */
        double cost() {
            return paid * unitCost;
        }
    }

    /**
     * Runs a configured server command for a recognised voice phrase. The command must be one of
     * the configured values, and the caster an eligible, unheld, unmuted microphone user. It
     * shares the 650 ms utterance limit and charges the FREEZE unit cost. The source is raised to
     * the configured permission level only when it lacks it, and a result above 0 counts as
     * success.
     */
    public static boolean customVoice(ServerPlayer caster, String command) {
        if (!VoiceRules.commands(ChantDamageConfig.customVoiceCommands()).containsValue(command)
                || !enabled(caster) || !caster.m_6084_() || controlled(caster)
                || muted(caster.m_20148_()) || caster.m_20194_() == null
                || !caster.m_20194_().m_18695_() || !ChantProfiles.micEnabled(caster)) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - LAST.getOrDefault(caster.m_20148_(), 0L) < 650L
                || !SpeechResistance.outputAllows(CursedSpeechCommands.Action.FREEZE,
                CursedFateBridge.nativeOutput(caster))) {
            return false;
        }
        double cost = CursedSpeechCommands.castUnitCost(CursedSpeechCommands.Action.FREEZE,
                CursedFateBridge.nativeOutput(caster), CursedFateBridge.speechFlow(caster),
                CursedFateBridge.maximumOutputActive(caster));
        // The balance is checked before spending, so a caster who cannot pay is refused with no
        // backlash, unlike in a spoken cast.
        if (CursedFateBridge.nativeEnergy(caster) < cost
                || !CursedFateBridge.spendSpeechEnergy(caster, cost)) {
            return false;
        }
        // The time limit is stamped only after payment.
        LAST.put(caster.m_20148_(), now);
        CommandSourceStack source = caster.m_20203_();
        int permission = ChantDamageConfig.customVoiceCommandPermissionLevel();
        if (!source.m_6761_(permission)) source = source.m_81325_(permission);
        int result = caster.m_20194_().m_129892_().m_230957_(source, command);
        if (CursedFateBridge.nativeEnergy(caster) <= 0.0D) blackout(caster);
        return result > 0;
    }

    /**
     * Returns false for ordinary chat and for players who cannot cast, and true whenever the
     * message held commands, even when muted. The cast runs inside withSource(true) with no clips
     * and logs its diagnostics to the server log.
     */
    public static boolean typed(ServerPlayer caster, String message) {
        if (!enabled(caster) || !caster.m_6084_() || controlled(caster)) {
            return false;
        }
        // Ordinary chat without a Speech command is left untouched.
        List<CursedSpeechCommands.Command> commands = CursedSpeechCommands.typed(
                message, CursedFateBridge.speechTechniqueNames(caster));
        if (commands.isEmpty()) {
            return false;
        }
        if (muted(caster.m_20148_())) {
            hud(caster, "CURSED SPEECH UNAVAILABLE");
            return true;
        }
        withSource(true, () -> spoken(caster, commands, false, Map.of(),
                result -> LogUtils.getLogger().info("SpeechFate chat cast: {}", result)));
        return true;
    }

    /**
     * Main cast loop for one utterance. Each command is checked for output, tier, multiplayer and
     * cooldown; its targets are resolved and filtered, energy is charged through a fresh Cast, and
     * it is applied per target. A failed check skips only that command; running out of energy ends
     * the whole utterance.
     */
    public static void spoken(ServerPlayer caster, List<CursedSpeechCommands.Command> commands,
                              boolean whisper, Map<CursedSpeechCommands.Command, short[]> clips,
                              Consumer<String> diagnostic) {
        if (!enabled(caster) || !caster.m_6084_() || muted(caster.m_20148_())
                || commands.isEmpty()) {
            diagnostic.accept("INELIGIBLE_OR_MUTED");
            return;
        }
        long now = System.currentTimeMillis();
        // An utterance within 650 ms of the last accepted one is refused as a whole.
        if (now - LAST.getOrDefault(caster.m_20148_(), 0L) < 650L) {
            diagnostic.accept("UTTERANCE_COOLDOWN");
            return;
        }
        // The utterance cooldown starts even if every command below is rejected.
        LAST.put(caster.m_20148_(), now);
        boolean flow = CursedFateBridge.speechFlow(caster);
        boolean collar = collarClosed(caster);
        boolean megaphone = hasMegaphone(caster);
        // Typed casts use the configured range for flow and megaphone; voice casts use the voice
        // plugin's range, which depends on whisper.
        double range = typedSource() ? CursedSpeechCommands.range(flow, megaphone)
                : CursedFateVoicePlugin.speechVoiceRange(whisper);
        for (CursedSpeechCommands.Command command : commands) {
            // Rechecked for each command, because an earlier command may have killed, muted or
            // bound the caster.
            if (!caster.m_6084_() || muted(caster.m_20148_()) || controlled(caster)) {
                break;
            }
            if (CursedFateBridge.nativeEnergy(caster) <= 0.0D) {
                blackout(caster);
                diagnostic.accept("NO_CE");
                break;
            }
            if (!SpeechResistance.outputAllows(command.action(),
                    CursedFateBridge.nativeOutput(caster))) {
                hud(caster, "CURSED SPEECH CONTROL REQUIRES 30% OUTPUT");
                diagnostic.accept(command.action() + " OUTPUT_TOO_LOW output="
                        + CursedFateBridge.nativeOutput(caster));
                continue;
            }
            int required = command.action().tier;
            int unlocked = CursedSpeechCommands.tier(CursedFateBridge.innateMastery(caster));
            if (required > unlocked) {
                // Locked tiers hurt: damage is 1 plus 1.5 per missing tier, capped at 8. Needing
                // tier 4 with 2 unlocked deals 4.0; a gap of 5 computes 8.5 and deals 8.
                float severity = 1f + (required - unlocked) * 1.5f;
                caster.m_6469_(caster.m_269291_().m_269425_(), Math.min(8f, severity));
                hud(caster, "YOU'RE WEAK");
                diagnostic.accept(command.action() + " LOCKED required=" + required
                        + " unlocked=" + unlocked);
                continue;
            }
            if (command.action() == CursedSpeechCommands.Action.MUTE
                    && !ChantDamageConfig.speechMultiplayer()) {
                diagnostic.accept(command.action() + " MULTIPLAYER_DISABLED");
                continue;
            }
            CastKey cooldown = new CastKey(caster.m_20148_(), required);
            // A caster for whom noNativeCooldown holds neither checks nor sets tier cooldowns.
            boolean lowerOutputMoveset = CursedFateBridge.noNativeCooldown(caster);
            if (!lowerOutputMoveset
                    && COOLDOWNS.getOrDefault(cooldown, 0L) > caster.m_284548_().m_46467_()) {
                hud(caster, "CURSED SPEECH COOLDOWN");
                diagnostic.accept(command.action() + " NATIVE_FAMILY_COOLDOWN");
                continue;
            }

            // continue inside this labelled block moves on to the next command. break struct jumps
            // to the break after the block and drops the rest of the utterance, which is what
            // happens when energy fails.
            struct: {
                final Cast cast = new Cast(caster, command, flow, diagnostic);
                /**
                 * RETURN dismisses summons instead of resolving living targets, then moves on to
                 * the next command unless energy failed.
                 */
                if (command.action() == CursedSpeechCommands.Action.RETURN) {
                    dismissSummons(caster, command, range, collar, flow, megaphone,
                            diagnostic, cast);
                    if (cast.energyFailed) break struct;
                    continue;
                }
                int interceptions = 0;
                /**
                 * Projectile commands first try to freeze incoming arrows. Interception charges
                 * the cast and starts the cooldown on the first shot; an energy failure here
                 * returns from the whole call.
                 */
                if (CursedSpeechCommands.projectileCommand(command)) {
                    List<AbstractArrow> shots = SpeechProjectiles.incoming(caster, range);
                    if (!shots.isEmpty()) {
                        shots.forEach(shot -> cast.target(shot.m_19749_()));
                        if (!beginCast(cast, cooldown, lowerOutputMoveset)) {
                            return;
                        }
                        interceptions = intercept(caster, command, range, collar, flow,
                                megaphone, diagnostic, cast);
                        if (cast.energyFailed) return;
                    }
                    if (interceptions > 0) {
                        hud(caster, command.phrase() + " x" + interceptions);
                    }
                    // INTERCEPT, any addressed command, a throat block or a failed m_6084_ stops
                    // after interception. The message appears only when nothing at all was paid.
                    if (command.action() == CursedSpeechCommands.Action.INTERCEPT
                            || !CursedSpeechCommands.generalAddress(
                            CursedSpeechCommands.targetSuffix(command))
                            || THROAT_BLOCKED.contains(caster.m_20148_())
                            || !caster.m_6084_()) {
                        if (cast.paid == 0) {
                            hud(caster, "NO ELIGIBLE PROJECTILE");
                            diagnostic.accept(command.action() + " NO_ELIGIBLE_PROJECTILE");
                        }
                        continue;
                    }
                }

                Map<LivingEntity, List<LivingEntity>> attackPlans = new HashMap<>();
                List<LivingEntity> targets;
                /**
                 * An accidental mention resolves to one target, from gaze or agreeing recent
                 * looks. For ATTACK that target is made to attack the caster, so validAttack is
                 * checked with the caster as victim; MUTE needs a player.
                 */
                if (command.accidental()) {
                    LivingEntity accidental = accidentalTarget(caster, range);
                    if (accidental == null
                            || command.action() == CursedSpeechCommands.Action.ATTACK
                            && !validAttack(caster, accidental, caster, range)
                            || command.action() == CursedSpeechCommands.Action.MUTE
                            && !(accidental instanceof ServerPlayer)) {
                        hud(caster, "NO CLEAR CONVERSATIONAL TARGET");
                        diagnostic.accept("ACCIDENTAL NO_ELIGIBLE_TARGET");
                        continue;
                    }
                    targets = List.of(accidental);
                    if (command.action() == CursedSpeechCommands.Action.ATTACK) {
                        // The plan makes the accidental target attack the caster, and only the
                        // caster.
                        attackPlans.put(accidental, List.of(caster));
                    }
                    diagnostic.accept("ACCIDENTAL " + command.action());
                } else if (command.action() == CursedSpeechCommands.Action.ATTACK) {
                    // Actors come from the text before the command, victims from the text after
                    // it. An explicit actor name that matches nobody aborts the command.
                    List<LivingEntity> actors = nearby(caster, range);
                    List<LivingEntity> namedActors = namedTargets(
                            caster, range, actors, command.before(), true);
                    boolean explicitActor = !CursedSpeechCommands.generalAddress(command.before())
                            && !CursedSpeechCommands.reference(command.before());
                    if (explicitActor && namedActors.isEmpty()) {
                        hud(caster, "NO CLEAR ATTACK ACTOR");
                        diagnostic.accept("ATTACK NO_UNAMBIGUOUS_ACTOR");
                        continue;
                    }
                    List<LivingEntity> victims = caster.m_284548_()
                            .m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(range),
                                    candidate -> combatVictim(caster, candidate)
                                            && caster.m_20280_(candidate) <= range * range);
                    victims.sort(Comparator.comparingDouble(caster::m_20280_));
                    // With a reference and no named actor, victims named after the command are
                    // removed from the actor pool before gaze picks an actor, so one entity is
                    // never both.
                    if (namedActors.isEmpty() && CursedSpeechCommands.reference(command.before())) {
                        List<LivingEntity> namedVictims = namedTargets(caster, range, victims,
                                CursedSpeechCommands.attackObject(command.after()), false);
                        List<LivingEntity> actorCandidates = actors.stream()
                                .filter(candidate -> !namedVictims.contains(candidate)).toList();
                        LivingEntity aimed = referenceTarget(caster, range, actorCandidates);
                        if (aimed != null) {
                            namedActors = List.of(aimed);
                        }
                    }
                    List<LivingEntity> selectedVictims = attackVictims(
                            caster, command, range, victims, namedActors);
                    if (selectedVictims.isEmpty()) {
                        hud(caster, "NO CLEAR ATTACK TARGET");
                        diagnostic.accept("ATTACK NO_UNAMBIGUOUS_VICTIM");
                        continue;
                    }

                    // Anything chosen as a victim is removed from the actor pool.
                    List<LivingEntity> actorCandidates = actors.stream()
                            .filter(candidate -> !selectedVictims.contains(candidate)).toList();
                    targets = namedActors.isEmpty()
                            ? targets(caster, command, range, actorCandidates)
                            : namedActors.stream().filter(actorCandidates::contains).toList();
                    if (CursedSpeechCommands.reference(command.before()) && targets.isEmpty()
                            && actorCandidates.size() == 1) {
                        // A reference with exactly one possible actor resolves to that actor.
                        targets = actorCandidates;
                    }
                    // Each actor gets up to 8 victims it can validly attack, nearest to that actor
                    // first.
                    for (LivingEntity actor : targets) {
                        List<LivingEntity> plan = selectedVictims.stream()
                                .filter(victim -> validAttack(
                                        caster, actor, victim, range))
                                .sorted(Comparator.comparingDouble(actor::m_20280_))
                                .limit(8L).toList();
                        if (!plan.isEmpty()) {
                            attackPlans.put(actor, plan);
                        }
                    }
                    // Actors with no valid victim are dropped, and at most 8 remain.
                    targets = targets.stream().filter(attackPlans::containsKey).limit(8L).toList();
                    diagnostic.accept("ATTACK PLAN actors=" + targets.size()
                            + " victims=" + selectedVictims.size());
                } else if (command.action() == CursedSpeechCommands.Action.TECHNIQUE) {
                    List<LivingEntity> named = nearby(caster, range);
                    List<LivingEntity> addressed =
                            CursedSpeechCommands.generalAddress(command.before())
                                    && CursedSpeechCommands.generalAddress(
                                    CursedSpeechCommands.targetSuffix(command))
                                    ? named : targets(caster, command, range, named);
                    ArrayList<LivingEntity> eligible = new ArrayList<>();
                    String rejection = null;
                    // An unaddressed mention takes one target; otherwise at most eight.
                    for (LivingEntity candidate : addressed) {
                        if (eligible.size() >= (command.unaddressedMention() ? 1 : 8)) break;
                        // Every rejected candidate is reported. The HUD later shows the last
                        // rejection other than NO_NPC_ADAPTER, or NO_NPC_ADAPTER when that was the
                        // only kind seen.
                        String reason = SpeechTechniqueTargets.rejection(
                                caster, candidate, command.phrase());
                        if (reason == null) {
                            eligible.add(candidate);
                        } else {
                            // Prefer a more specific rejection over NO_NPC_ADAPTER.
                            if (rejection == null || !reason.equals("NO_NPC_ADAPTER")) {
                                rejection = reason;
                            }
                            diagnostic.accept("TECHNIQUE REJECT "
                                    + candidate.m_6095_().m_20675_()
                                    + " reason=" + reason);
                        }
                    }
                    targets = List.copyOf(eligible);
                    if (targets.isEmpty() && rejection != null) {
                        hud(caster, rejection.replace('_', ' '));
                        diagnostic.accept("TECHNIQUE NO_SUPPORTED_TARGET reason=" + rejection);
                        continue;
                    }
                } else if (command.action() == CursedSpeechCommands.Action.MUTE) {
                    // Mute only applies to players.
                    targets = targets(caster, command, range, nearby(caster, range).stream()
                            .filter(candidate -> candidate instanceof ServerPlayer).toList());
                } else {
                    targets = targets(caster, command, range);
                }
                /**
                 * With nothing to act on, the reasons nearby players were skipped are logged. The
                 * HUD message appears only if this command has not already paid, for example
                 * through interception.
                 */
                if (targets.isEmpty()) {
                    explainPlayerRejections(caster, range, diagnostic);
                    if (cast.paid == 0) {
                        hud(caster, command.action() == CursedSpeechCommands.Action.TECHNIQUE
                                ? "NO SUPPORTED TECHNIQUE TARGET"
                                : command.action() == CursedSpeechCommands.Action.MUTE
                                ? "MUTE REQUIRES AN ELIGIBLE PLAYER" : "NO ELIGIBLE TARGET");
                    }
                    diagnostic.accept(command.action() + " NO_ELIGIBLE_TARGET address="
                            + (CursedSpeechCommands.generalAddress(command.before()) ? "general"
                            : command.before().equals("you") ? "gaze" : "explicit"));
                    continue;
                }
                /**
                 * DEFEND needs a Mob or ServerPlayer to act as guard.
                 */
                if (command.action() == CursedSpeechCommands.Action.DEFEND) {
                    targets = targets.stream().filter(candidate ->
                            candidate instanceof Mob || candidate instanceof ServerPlayer).toList();
                    if (targets.isEmpty()) {
                        hud(caster, "NO ELIGIBLE DEFENDER");
                        continue;
                    }
                }
                if (command.action() == CursedSpeechCommands.Action.BUILD) {
                    if (!ChantDamageConfig.speechBuild()) {
                        hud(caster, "FORCED BUILDING DISABLED");
                        diagnostic.accept("BUILD DISABLED");
                        continue;
                    }
                    // Build needs exactly one player worker, and then one for whom a
                    // SpeechBuildTask can be created now.
                    targets = singleWorker(caster, command, range, targets);
                    if (targets.size() != 1) {
                        hud(caster, "BUILD NEEDS ONE PLAYER - LOOK AT THEM OR SAY THEIR NAME");
                        continue;
                    }
                    targets = targets.stream().filter(candidate ->
                            candidate instanceof ServerPlayer player
                                    && SpeechBuildTask.create(player) != null).toList();
                    if (targets.isEmpty()) {
                        hud(caster, "NO BUILDER WITH MATERIALS");
                        diagnostic.accept("BUILD NO_ELIGIBLE_BUILDER");
                        continue;
                    }
                }
                if (CursedSpeechCommands.workAction(command.action())) {
                    if (!ChantDamageConfig.speechWork()) {
                        hud(caster, "FORCED RESOURCE WORK DISABLED");
                        diagnostic.accept(command.action() + " WORK_DISABLED");
                        continue;
                    }
                    if (command.action() == CursedSpeechCommands.Action.HUNT) {
                        targets = singleHunter(caster, command, range, targets);
                        if (targets.size() != 1) {
                            hud(caster, "HUNT NEEDS ONE HUNTER - LOOK AT THEM OR SAY THEIR NAME");
                            diagnostic.accept("HUNT NO_UNAMBIGUOUS_HUNTER");
                            continue;
                        }
                        LivingEntity hunter = targets.get(0);
                        // A hunter for which m_21525_ holds, or one with no prey in range, is
                        // refused before anything is paid.
                        if (hunter instanceof Mob hunterMob && hunterMob.m_21525_()
                                || SpeechWorkTask.findPrey(hunter, caster, range,
                                CursedSpeechCommands.fishHunt(command)) == null) {
                            hud(caster, "NO SUITABLE PREY NEAR HUNTER");
                            diagnostic.accept("HUNT NO_PREY hunter="
                                    + hunter.m_6095_().m_20675_());
                            continue;
                        }
                    } else {
                        // Other work actions need exactly one player and a task that can be
                        // created for that player now; startControl creates the task again.
                        targets = singleWorker(caster, command, range, targets);
                        if (targets.size() != 1) {
                            hud(caster, "WORK NEEDS ONE PLAYER - LOOK AT THEM OR SAY THEIR NAME");
                            continue;
                        }
                        targets = targets.stream().filter(candidate ->
                                candidate instanceof ServerPlayer player
                                        && SpeechWorkTask.create(player, caster, command.action(), range) != null).toList();
                        if (targets.isEmpty()) {
                            hud(caster, "NO SUITABLE RESOURCE, TOOL OR WORKER");
                            diagnostic.accept(command.action() + " NO_WORK_TARGET");
                            continue;
                        }
                    }
                }
                if (command.action() == CursedSpeechCommands.Action.WAKE) {
                    // WAKE keeps targets for which m_5803_ holds, or that this caster holds under
                    // SLEEP.
                    targets = targets.stream().filter(candidate -> {
                        Control existing = CONTROLS.get(candidate.m_20148_());
                        return candidate.m_5803_() || existing != null
                                && existing.caster() == caster
                                && existing.action() == CursedSpeechCommands.Action.SLEEP;
                    }).toList();
                    if (targets.isEmpty()) {
                        hud(caster, "NO SLEEPING TARGET");
                        diagnostic.accept("WAKE NO_SLEEPING_TARGET");
                        continue;
                    }
                }
                if (command.action() == CursedSpeechCommands.Action.DROP) {
                    // Only targets holding something in the main hand qualify.
                    targets = targets.stream()
                            .filter(candidate -> !candidate.m_21205_().m_41619_()).toList();
                    if (targets.isEmpty()) {
                        hud(caster, "NO HELD ITEM");
                        diagnostic.accept("DROP NO_HELD_ITEM");
                        continue;
                    }
                }
                if (command.action() == CursedSpeechCommands.Action.APPROACH) {
                    // Targets already within 2 blocks (4.0 squared) are dropped.
                    targets = targets.stream()
                            .filter(candidate -> caster.m_20280_(candidate) > 4.0D).toList();
                    if (targets.isEmpty()) {
                        hud(caster, "TARGET ALREADY HERE");
                        diagnostic.accept("APPROACH ALREADY_AT_DESTINATION");
                        continue;
                    }
                }
                /**
                 * Controls and attacks obey the per-caster cap of 16. Entities this caster already
                 * holds pass freely; others use the free slots in list order. With 14 owned and
                 * five new candidates, only the first two new ones remain.
                 */
                if (CursedSpeechCommands.movementAction(command.action())
                        || command.action() == CursedSpeechCommands.Action.ATTACK) {
                    targets = targets.stream()
                            .filter(candidate -> !(candidate instanceof Mob mob)
                                    || !mob.m_21525_())
                            .filter(candidate -> canAddControl(caster, candidate))
                            .toList();
                    long controlled = CONTROLS.values().stream()
                            .filter(control -> control.caster() == caster).count()
                            + ATTACKS.values().stream()
                            .filter(control -> control.caster() == caster).count();
                    int remainingSlots = (int) Math.max(0L, 16L - controlled);
                    ArrayList<LivingEntity> bounded = new ArrayList<>();
                    for (LivingEntity candidate : targets) {
                        Control existing = CONTROLS.get(candidate.m_20148_());
                        AttackControl existingAttack = ATTACKS.get(candidate.m_20148_());
                        if (existing != null && existing.caster() == caster
                                || existingAttack != null && existingAttack.caster() == caster) {
                            bounded.add(candidate);
                        } else if (remainingSlots > 0) {
                            bounded.add(candidate);
                            remainingSlots--;
                        }
                    }
                    targets = List.copyOf(bounded);
                    if (targets.isEmpty()) {
                        hud(caster, "NO AVAILABLE CONTROL TARGET");
                        diagnostic.accept(command.action() + " NO_AVAILABLE_CONTROL_TARGET");
                        continue;
                    }
                }
                int selectedTargets = targets.size();
                /**
                 * Removes targets still immune to this action and those refused by
                 * availableDuringChallenge because of a pending challenge. selectedTargets keeps
                 * the count from before this filter for the message.
                 */
                targets = targets.stream().filter(candidate -> IMMUNE.getOrDefault(
                                new EffectKey(candidate.m_20148_(), command.action()), 0L) <= now
                        && SpeechResistance.availableDuringChallenge(command.action(),
                        CHALLENGES.containsKey(candidate.m_20148_()))).toList();
                if (targets.isEmpty()) {
                    hud(caster, "TARGET RECOVERING");
                    diagnostic.accept(command.action() + " SAME_EFFECT_COOLDOWN selected="
                            + selectedTargets);
                    continue;
                }
                if (CursedSpeechCommands.destinationAction(command.action())) {
                    // Destination actions need a reachable destination for each target right now;
                    // startControl looks it up again.
                    targets = targets.stream()
                            .filter(candidate -> SpeechDestination.find(candidate, command.action()) != null)
                            .toList();
                    if (targets.isEmpty()) {
                        hud(caster, "NO REACHABLE DESTINATION");
                        diagnostic.accept(command.action() + " NO_REACHABLE_DESTINATION");
                        continue;
                    }
                }
                boolean projectile = !CursedSpeechCommands.projectileType(command.action()).isEmpty();
                if (projectile) {
                    // At most 32 arrows can fly at once, so a command only takes the remaining
                    // capacity, in list order.
                    int capacity = Math.max(0, 32 - SHOTS.size());
                    targets = targets.stream()
                            .filter(candidate -> projectileLaunchable(caster, candidate))
                            .limit(capacity).toList();
                    if (targets.isEmpty()) {
                        hud(caster, "NO CLEAR PROJECTILE TARGET");
                        diagnostic.accept(command.action() + " PROJECTILE_NO_CLEAR_TARGET");
                        continue;
                    }
                }
                /**
                 * Registers every target with the cast, so the backlash from any energy failure
                 * scales to the strongest one.
                 */
                targets.forEach(cast::target);
                diagnostic.accept(command.action() + " TARGETS selected=" + selectedTargets
                        + " eligible=" + targets.size() + " range=" + range
                        + " flow=" + flow + " collar=" + collar + " megaphone=" + megaphone);
                /**
                 * Trims to what the pool can pay for at cast.unitCost, keeping earlier targets,
                 * which for nearby-based lists are the nearest. If none are affordable,
                 * insufficient runs and the utterance ends.
                 */
                int allocatable = CursedSpeechCommands.affordableTargets(
                        CursedFateBridge.nativeEnergy(caster), cast.unitCost, cast.paid, cast.used,
                        targets.size());
                if (allocatable == 0) {
                    cast.insufficient(cast.unitCost);
                    break struct;
                }
                if (allocatable < targets.size()) {
                    diagnostic.accept(command.action() + " PARTIAL_CE_TARGETS affordable="
                            + allocatable + " requested=" + targets.size());
                    targets = targets.subList(0, allocatable);
                }
                /**
                 * If interception already paid, beginCast returns without charging again;
                 * otherwise it pays the first unit and starts the tier cooldown.
                 */
                if (!beginCast(cast, cooldown, lowerOutputMoveset)) {
                    break struct;
                }
                if (!cast.allocate(targets.size())) {
                    break struct;
                }
                /**
                 * One strain is applied per command: that of the target whose initialStrain,
                 * computed with fullPower, costs the most health. targets is non-empty here, so
                 * orElseThrow never fires.
                 */
                SpeechResistance.ControlStrain strain = targets.stream().map(target ->
                        SpeechResistance.initialStrain(cast.fullPower, strainStrength(target),
                                caster.m_20270_(target), range, cast.output,
                                CursedFateBridge.insideSimpleDomain(target)))
                        .max(Comparator.comparingDouble(SpeechResistance.ControlStrain::healthFraction))
                        .orElseThrow();
                initialControlStrain(caster, command.action(), strain, diagnostic);
                int affected = 0;
                int resisted = 0;
                int launcherFailures = 0;
                int launched = 0;
                int challenged = 0;
                ShotBatch batch = new ShotBatch(caster, command, clips.get(command), attackPlans, diagnostic);
                /**
                 * For each target, an overwhelming or domain-protected opponent is blocked
                 * outright. Otherwise castOrder picks one of four outcomes: auto-resist, challenge
                 * first, apply then challenge, or apply outright.
                 */
                for (LivingEntity target : targets) {
                    double ratio = SpeechResistance.castRatio(
                            cast.power, strainStrength(target),
                            caster.m_20270_(target), range);
                    double effectiveOpponent = SpeechResistance.effectiveOpponent(
                            cast.power, strainStrength(target),
                            caster.m_20270_(target), range);
                    // Domain protection is computed once so the blocked diagnostic can name the
                    // cause.
                    boolean domainProtected = CursedFateBridge.insideSimpleDomain(target);
                    if (SpeechResistance.controlBlocked(command.action(),
                            effectiveOpponent, domainProtected)) {
                        diagnostic.accept(command.action()
                                + (domainProtected ? " SIMPLE_DOMAIN_BLOCK"
                                : " OVERWHELMING_RESISTANCE")
                                + " effectiveOpponent=" + effectiveOpponent);
                        resisted++;
                        continue;
                    }
                    SpeechResistance.CastOrder order = SpeechResistance.castOrder(command.action(),
                            target instanceof ServerPlayer, ratio);
                    // Players past the block check always get the victim notice, even if they then
                    // auto-resist.
                    if (target instanceof ServerPlayer player) {
                        victimNotice(player, command);
                        diagnostic.accept(command.action() + " PLAYER_RESISTANCE ratio=" + ratio
                                + " mode=" + (order == SpeechResistance.CastOrder.AUTO_RESIST
                                ? "AUTO_RESIST" : order == SpeechResistance.CastOrder.APPLY
                                ? (SpeechResistance.automaticEffect(ratio) ? "AUTO_EFFECT" : "STRENGTH_EFFECT")
                                : "CHALLENGE")
                                + " casterPower=" + cast.power
                                + " targetStrength=" + strainStrength(target)
                                + " output=" + cast.output
                                + " flow=" + flow + " targetLevel=" + CursedFateBridge.playerLevel(player)
                                + " targetCE=" + CursedFateBridge.ceMastery(player)
                                + " targetInnate=" + CursedFateBridge.innateMastery(player));
                    }
                    if (order == SpeechResistance.CastOrder.AUTO_RESIST) {
                        diagnostic.accept(command.action() + " RESISTED type="
                                + target.m_6095_().m_20675_() + " ratio=" + ratio);
                        resisted++;
                        continue;
                    }
                    if (target instanceof ServerPlayer player
                            && order == SpeechResistance.CastOrder.CHALLENGE_FIRST) {
                        // CHALLENGE_FIRST defers everything: nothing is applied until
                        // finishChallenge sees the player lose.
                        startChallenge(player, batch, ratio, range, megaphone, clips.get(command));
                        challenged++;
                        continue;
                    }
                    // Control actions get the raw ratio; other effects get impactRatio, which also
                    // depends on output.
                    double resistance = SpeechResistance.requiresControlChallenge(command.action()) ? ratio
                            : SpeechResistance.impactRatio(ratio, cast.output);
                    // Arrows count as launched, not affected; their effect is counted only on
                    // impact.
                    if (projectile) {
                        if (launch(batch, target, resistance, range, megaphone)) {
                            launched++;
                        } else {
                            launcherFailures++;
                        }
                    } else if (command.action() == CursedSpeechCommands.Action.ATTACK) {
                        // ATTACK uses the actor's plan from attackPlans, and no plan means
                        // failure.
                        if (forceAttackActor(caster, target,
                                attackPlans.getOrDefault(target, List.of()), ratio, range)) {
                            affected++;
                            commandImpact(caster, target, command.action());
                            if (target instanceof ServerPlayer player) {
                                hud(player, command.phrase());
                                Control applied = CONTROLS.get(player.m_20148_());
                                // A follow-up challenge needs a control on the player, which only
                                // player actors get. Without one, the player only gets the echo.
                                if (order == SpeechResistance.CastOrder.APPLY_THEN_CHALLENGE
                                        && applied != null) {
                                    diagnostic.accept("ATTACK CONTROL_APPLIED_BEFORE_CHALLENGE");
                                    startChallenge(player, batch, ratio, applied.maxDistance(),
                                            megaphone, clips.get(command), applied, false);
                                    challenged++;
                                } else {
                                    echoApplied(caster, player, command, clips.get(command));
                                }
                            }
                        } else {
                            launcherFailures++;
                        }
                    } else if (apply(caster, target, command, resistance, range, megaphone)) {
                        affected++;
                        commandImpact(caster, target, command.action());
                        if (target instanceof ServerPlayer player) {
                            hud(player, command.phrase());
                            // A follow-up challenge only comes after a control created by this
                            // caster for this action; otherwise the player gets neither a
                            // challenge nor an echo.
                            if (order == SpeechResistance.CastOrder.APPLY_THEN_CHALLENGE) {
                                Control applied = CONTROLS.get(player.m_20148_());
                                if (applied != null && applied.caster() == caster
                                        && applied.action() == command.action()) {
                                    diagnostic.accept(command.action() + " CONTROL_APPLIED_BEFORE_CHALLENGE");
                                    startChallenge(player, batch, ratio, applied.maxDistance(),
                                            megaphone, clips.get(command), applied, false);
                                    challenged++;
                                }
                            } else {
                                echoApplied(caster, player, command, clips.get(command));
                            }
                        }
                    } else {
                        launcherFailures++;
                    }
                }
                /**
                 * batch.affected also grows later as challenges are lost and arrows hit. The
                 * caster's HUD shows that running total plus this command's interceptions.
                 */
                batch.affected += affected;
                if (affected > 0) hud(caster, command.phrase() + " x" + (batch.affected + interceptions));
                /**
                 * Failure messages appear only when nothing at all happened; resisted takes
                 * precedence over failed.
                 */
                if (affected == 0 && launched == 0 && challenged == 0 && interceptions == 0) {
                    if (resisted > 0) {
                        hud(caster, "TARGET RESISTED");
                    } else if (launcherFailures > 0) {
                        hud(caster, "CURSE COULD NOT APPLY");
                    }
                }
                /**
                 * One summary per command, including energy charged and left.
                 */
                diagnostic.accept(command.action() + " RESULT affected=" + affected
                        + " resisted=" + resisted
                        + " failed=" + launcherFailures
                        + " launched=" + launched + " pending=" + challenged
                        + " cost=" + cast.cost() + " remainingCE="
                        + CursedFateBridge.nativeEnergy(caster));
                if (CursedFateBridge.nativeEnergy(caster) <= 0.0D) {
                    blackout(caster);
                }
                continue;
            }
            // Reached only through break struct, and it ends the loop over commands.
            break;
        }
    }

    /**
     * Idempotent per Cast: once anything is paid it returns true without charging again or
     * restarting the cooldown. The cooldown stores a game tick and is skipped when ignoreCooldown
     * is set.
     */
    private static boolean beginCast(Cast cast, CastKey cooldown, boolean ignoreCooldown) {
        if (cast.paid > 0) return true;
        if (!cast.begin()) return false;
        if (!ignoreCooldown) {
            COOLDOWNS.put(cooldown, cast.caster.m_284548_().m_46467_()
                    + CursedSpeechCommands.cooldownTicks(cast.command.action()));
        }
        return true;
    }

    /**
     * Freezes arrows heading for the caster. Each arrow's resistance is projectileResistance of
     * its speed and its owner's strength, times its weight, and it costs its weight in units, cut
     * to an int. Units are charged even for arrows that then resist; resisted arrows cause one
     * combined backlash afterwards.
     */
    private static int intercept(ServerPlayer caster, CursedSpeechCommands.Command command,
                                 double range, boolean collar, boolean flow, boolean megaphone,
                                 Consumer<String> diagnostic, Cast cast) {
        List<AbstractArrow> shots = SpeechProjectiles.incoming(caster, range);
        int affected = 0;
        int resisted = 0;
        for (AbstractArrow shot : shots) {
            if (!caster.m_6084_() || THROAT_BLOCKED.contains(caster.m_20148_())) {
                break;
            }
            // Arrows without a living owner count as strength 10.
            double owner = shot.m_19749_() instanceof LivingEntity living ? strainStrength(living) : 10.0D;
            double resistance = CursedSpeechCommands.projectileResistance(shot.m_20184_().m_82553_(), owner)
                    * SpeechProjectiles.weight(shot);
            double ratio = SpeechResistance.castRatio(cast.power, resistance, caster.m_20270_(shot), range);
            // A failed allocation stops interception and leaves cast.energyFailed set for the
            // caller.
            if (!cast.allocate((int) SpeechProjectiles.weight(shot))) break;
            if (SpeechResistance.automaticResist(ratio)) {
                resisted++;
                continue;
            }
            // Freeze time is ratio × 20 ticks, clamped to 10–60: ratio 1.5 gives 30, 0.2 gives 10
            // and 5 gives 60.
            int freezeTicks = Math.max(10, Math.min(60, (int) (ratio * 20.0D)));
            if (SpeechProjectiles.freeze(caster, shot, freezeTicks)) {
                affected++;
            }
        }
        // One backlash covers all resisted arrows and scales with their number.
        if (resisted > 0) {
            backlash(caster, CursedSpeechCommands.Action.INTERCEPT, resisted, flow, diagnostic);
        }
        diagnostic.accept(command.action() + " PROJECTILE_INTERCEPT affected=" + affected
                + " resisted=" + resisted + " cost=" + cast.cost()
                + " remainingCE=" + CursedFateBridge.nativeEnergy(caster));
        return affected;
    }

    /**
     * A challenge stays alive only while all of these hold: its applied control, if any, is still
     * the one in CONTROLS; the caster is unmuted; both sides are valid; the curse is allowed; and
     * the target is in range. For ATTACK the target also needs a valid victim, taken from the work
     * task when a control exists, otherwise from the batch's attack plan.
     */
    private static boolean challengeValid(Challenge challenge) {
        if (challenge.appliedControl != null
                && CONTROLS.get(challenge.target.m_20148_()) != challenge.appliedControl) {
            return false;
        }
        return !muted(challenge.batch.caster.m_20148_())
                && valid(challenge.batch.caster, challenge.target, challenge.batch.typed)
                && curseAllowed(challenge.batch.caster, challenge.target,
                challenge.batch.command.action(), challenge.range)
                && challenge.batch.caster.m_20280_(challenge.target)
                <= challenge.range * challenge.range
                && (challenge.batch.command.action() != CursedSpeechCommands.Action.ATTACK
                || (challenge.appliedControl != null && challenge.appliedControl.work() != null
                ? challenge.appliedControl.work().hasCombatTarget(challenge.target)
                : challenge.batch.attackPlans.getOrDefault(challenge.target, List.of()).stream()
                .anyMatch(victim -> validAttack(challenge.batch.caster, challenge.target,
                        victim, challenge.range, challenge.batch.typed))));
    }

    /**
     * An empty prompt with the same id tells the client to close it. It is skipped when the player
     * list no longer returns this player instance.
     */
    private static void clearPrompt(Challenge challenge) {
        if (challenge.target.m_20194_() != null
                && challenge.target.m_20194_().m_6846_().m_11259_(challenge.target.m_20148_())
                == challenge.target) {
            ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> challenge.target),
                    new ChantNetwork.ResistancePrompt(challenge.id, "", 0, "", 0, 0, 0, 0));
        }
    }

    private static void startChallenge(ServerPlayer target, ShotBatch batch, double ratio,
                                       double range, boolean megaphone, short[] clip) {
        startChallenge(target, batch, ratio, range, megaphone, clip, null, false);
    }

    /**
     * Stores the challenge, replacing any earlier entry for the target, clears held input, sends
     * the prompt and starts an echo. The echo repeats for movement-type curses, JUMP and BLAST.
     * Its duration is (plan.duration() + 164) ticks at 50 ms each, so a 60-tick plan gives 11,200
     * ms. If no control exists yet, the echo simply ends at that time.
     */
    private static void startChallenge(ServerPlayer target, ShotBatch batch, double ratio,
                                       double range, boolean megaphone, short[] clip,
                                       Control appliedControl, boolean retryRound) {
        Challenge challenge = new Challenge(target, batch, ratio, range, megaphone, clip,
                appliedControl, retryRound);
        CHALLENGES.put(target.m_20148_(), challenge);
        // Drop any key still held before the prompt opens.
        CursedFateBridge.cancelManualHeldInput(target);
        SpeechResistance.Plan plan = challenge.plan;
        sendPrompt(challenge);
        boolean movement = SpeechResistance.requiresControlChallenge(batch.command.action())
                || batch.command.action() == CursedSpeechCommands.Action.JUMP
                || batch.command.action() == CursedSpeechCommands.Action.BLAST;
        long duration = (plan.duration() + 40L + Math.min(120L, 600L) + 4L) * 50L;
        startEcho(batch.caster, target, clip, movement, duration);
        batch.diagnostic.accept(batch.command.action()
                + (retryRound ? " RETRY_STARTED " : " CHALLENGE_STARTED ")
                + plan.kind() + " duration=" + plan.duration());
    }

    private static void sendPrompt(Challenge challenge) {
        SpeechResistance.Plan plan = challenge.plan;
        ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> challenge.target),
                new ChantNetwork.ResistancePrompt(challenge.id, challenge.batch.command.phrase(),
                        plan.kind().ordinal(), plan.keys(), plan.duration(), plan.reveal(),
                        plan.interval(), plan.window()));
    }

    /**
     * Only retries a control whose caster and action match the challenge. The retry entry replaces
     * any earlier one for this target.
     */
    private static void scheduleResistanceRetry(Challenge challenge, Control control) {
        if (control == null || control.caster() != challenge.batch.caster
                || control.action() != challenge.batch.command.action()) {
            return;
        }
        long due = SpeechResistance.retryAt(challenge.target.m_284548_().m_46467_());
        RETRIES.put(challenge.target.m_20148_(), new ResistanceRetry(control, challenge.batch,
                challenge.ratio, challenge.megaphone, challenge.clip, due));
        challenge.batch.diagnostic.accept(challenge.batch.command.action()
                + " RETRY_SCHEDULED ticks=100");
    }

    /**
     * Called every player tick from tick. A retry whose control was replaced is dropped. If the
     * control has become invalid or out of range, the control itself is ended, not just the retry.
     * Once retryDue agrees, a new retry challenge starts.
     */
    private static void tickResistanceRetry(ServerPlayer target) {
        UUID id = target.m_20148_();
        ResistanceRetry retry = RETRIES.get(id);
        if (retry == null) return;
        Control current = CONTROLS.get(id);
        if (current != retry.control()) {
            RETRIES.remove(id);
            return;
        }
        if (!valid(current.caster(), target, current.typed())
                || !curseAllowed(current.caster(), target, current.action(), current.maxDistance())
                || muted(current.caster().m_20148_())
                || current.caster().m_20280_(target) > current.maxDistance() * current.maxDistance()) {
            stopControl(id);
            return;
        }
        if (!SpeechResistance.retryDue(retry.due(),
                target.m_284548_().m_46467_(), true,
                CHALLENGES.containsKey(id))) {
            return;
        }
        RETRIES.remove(id);
        // The ratio is recomputed from the caster's live power and current distance, not taken
        // from the original cast.
        double ratio = SpeechResistance.castRatio(currentPower(current.caster()),
                strainStrength(target), current.caster().m_20270_(target), current.maxDistance());
        startChallenge(target, retry.batch(), ratio, current.maxDistance(), retry.megaphone(),
                retry.clip(), current, true);
    }

    /**
     * The client's acknowledgement that the prompt is visible. It is accepted once, only for the
     * current challenge id and only before readyExpired; from then on, elapsed time is measured
     * from this tick.
     */
    public static void resistanceReady(ServerPlayer target, UUID challengeId) {
        Challenge challenge = CHALLENGES.get(target.m_20148_());
        if (challenge == null || challenge.target != target
                || !challenge.id.equals(challengeId) || challenge.readyAt >= 0L
                || !challengeValid(challenge)) {
            return;
        }
        long tick = target.m_284548_().m_46467_();
        if (SpeechResistance.readyExpired(challenge.start, tick)) return;
        challenge.readyAt = tick;
        challenge.batch.diagnostic.accept(challenge.batch.command.action() + " CHALLENGE_RENDER_ACK");
    }

    /**
     * Key input; resistInput rejects it for CIRCLES plans, which need clicks.
     */
    public static void resist(ServerPlayer target, UUID id, int index, char key) {
        resistInput(target, id, index, false,
                (plan, elapsed) -> SpeechResistance.acceptsKey(plan, index, key, elapsed));
    }

    /**
     * Click input; accepted only for CIRCLES plans.
     */
    public static void resistClick(ServerPlayer target, UUID id, int index, int x, int y) {
        resistInput(target, id, index, true,
                (plan, elapsed) -> SpeechResistance.acceptsClick(plan, index, x, y, elapsed));
    }

    /**
     * Inputs with a stale id, wrong index or wrong kind are ignored without penalty. After
     * acknowledgement, any spacing or acceptance failure ends the challenge as lost with
     * verification, which applies the curse.
     */
    private static void resistInput(ServerPlayer target, UUID id, int index, boolean click,
                                    BiPredicate<SpeechResistance.Plan, Integer> accepts) {
        Challenge challenge = CHALLENGES.get(target.m_20148_());
        if (challenge == null || challenge.target != target || !challenge.id.equals(id)
                || index != challenge.index
                || click != (challenge.plan.kind() == SpeechResistance.Kind.CIRCLES)) {
            return;
        }
        if (!challengeValid(challenge)) {
            finishChallenge(challenge, false, false);
            return;
        }
        if (challenge.readyAt < 0L) {
            // Only the renderer's acknowledgement may define elapsed time.
            // Until it arrives, the timing window is closed.
            return;
        }
        int elapsed = SpeechResistance.elapsed(challenge.readyAt, target.m_284548_().m_46467_());
        if (elapsed < 0) return;
        if (!SpeechResistance.inputSpacing(challenge.plan, challenge.lastInput, elapsed)) {
            challenge.batch.diagnostic.accept(challenge.batch.command.action()
                    + " CHALLENGE_INPUT_SPACING index=" + index + " elapsed=" + elapsed);
            finishChallenge(challenge, false, true);
            return;
        }
        challenge.lastInput = elapsed;
        if (!accepts.test(challenge.plan, elapsed)) {
            challenge.batch.diagnostic.accept(challenge.batch.command.action()
                    + " CHALLENGE_INPUT_REJECT index=" + index + " elapsed=" + elapsed);
            finishChallenge(challenge, false, true);
            return;
        }
        // With a three-key plan, the third accepted input raises index to 3 and the player
        // resists.
        if (++challenge.index == challenge.plan.keys().length()) {
            finishChallenge(challenge, true, true);
        }
    }

    /**
     * Runs the outcome under the original cast's source, so validity checks treat it as typed or
     * voice exactly as when it started.
     */
    private static void finishChallenge(Challenge challenge, boolean resistedSuccess,
                                        boolean verifyEligibility) {
        withSource(challenge.batch.typed,
                () -> finishChallengeInSource(challenge, resistedSuccess, verifyEligibility));
    }

    private static void finishChallengeInSource(Challenge challenge, boolean resistedSuccess,
                                                boolean verifyEligibility) {
        // Removing only this exact challenge means a second finish, or a finish after a newer
        // challenge replaced it, does nothing.
        if (!CHALLENGES.remove(challenge.target.m_20148_(), challenge)) {
            return;
        }
        clearPrompt(challenge);
        VictimEcho echo = ECHOES.remove(challenge.target.m_20148_());
        if (echo != null) echo.close();
        ShotBatch batch = challenge.batch;
        // Unverified finishes, from cancellations and from timeouts before acknowledgement, go
        // straight to cancellation.
        boolean valid = verifyEligibility && challengeValid(challenge);
        if (valid) {
            // Losing a challenge on an already applied control keeps the control, schedules a
            // retry and restarts the echo.
            if (challenge.appliedControl != null && !resistedSuccess) {
                // The already applied control continues and a retry is scheduled.
                scheduleResistanceRetry(challenge, challenge.appliedControl);
                // The control still matches, so this echo is continuous and tied to it.
                echoApplied(batch.caster, challenge.target, batch.command, challenge.clip);
                batch.diagnostic.accept(batch.command.action()
                        + (challenge.retryRound ? " RETRY_FAILED" : " CHALLENGE_FAILED")
                        + " controlContinues=true");
                return;
            }
            // Winning ends any applied control and grants 2.5 seconds of immunity to this action.
            if (resistedSuccess) {
                if (challenge.appliedControl != null) {
                    stopControl(challenge.target.m_20148_());
                }
                IMMUNE.put(new EffectKey(challenge.target.m_20148_(), batch.command.action()),
                        System.currentTimeMillis() + 2_500L);
                hud(challenge.target, "RESISTED");
                batch.diagnostic.accept(batch.command.action()
                        + (challenge.retryRound ? " RETRY_RESISTED"
                        : " CHALLENGE_RESISTED")
                        + (challenge.appliedControl != null ? " controlReleased=true" : ""));
                return;
            }
            // Losing a deferred challenge applies the effect now with the stored ratio. Arrows
            // count only later, on impact, so the impact effects and retry scheduling here happen
            // only for direct application.
            boolean projectile = !CursedSpeechCommands.projectileType(batch.command.action()).isEmpty();
            boolean affected = projectile
                    ? launch(batch, challenge.target, challenge.ratio, challenge.range, challenge.megaphone)
                    : batch.command.action() == CursedSpeechCommands.Action.ATTACK
                    ? forceAttackActor(batch.caster, challenge.target,
                    batch.attackPlans.getOrDefault(challenge.target, List.of()),
                    challenge.ratio, challenge.range)
                    : apply(batch.caster, challenge.target, batch.command,
                    challenge.ratio, challenge.range, challenge.megaphone);
            if (affected && !projectile) {
                commandImpact(batch.caster, challenge.target, batch.command.action());
                hud(challenge.target, batch.command.phrase());
                hud(batch.caster, batch.command.phrase() + " x" + (++batch.affected));
                echoApplied(batch.caster, challenge.target, batch.command, challenge.clip);
                // A retry is scheduled only if the application created a matching control.
                scheduleResistanceRetry(challenge,
                        CONTROLS.get(challenge.target.m_20148_()));
            }
            batch.diagnostic.accept(batch.command.action() + " CHALLENGE_FAILED appliedOrLaunched="
                    + affected);
            return;
        }
        // A cancelled or ineligible challenge also ends a control applied before the prompt, if
        // that control is still the current one.
        if (challenge.appliedControl != null
                && CONTROLS.get(challenge.target.m_20148_()) == challenge.appliedControl) {
            // Cancellation caused by expiry or ineligibility also cancels the
            // pre-challenge manipulation and must not leave the player bound.
            stopControl(challenge.target.m_20148_());
        }
        batch.diagnostic.accept(batch.command.action() + " CHALLENGE_CANCELLED");
    }

    /**
     * No echo while a challenge is pending, since the challenge runs its own. A matching control
     * from this caster makes the echo continuous and tied to that control; otherwise it plays once
     * and is removed after 5 seconds.
     */
    private static void echoApplied(ServerPlayer caster, ServerPlayer target,
                                    CursedSpeechCommands.Command command, short[] clip) {
        if (CHALLENGES.containsKey(target.m_20148_())) return;
        Control control = CONTROLS.get(target.m_20148_());
        boolean continuous = control != null && control.caster() == caster
                && control.action() == command.action();
        long duration = continuous ? 20_000L : 5_000L;
        startEcho(caster, target, clip, continuous, duration);
    }

    /**
     * A missing or empty clip starts nothing, which is always the case for typed casts, because
     * they pass no clips.
     */
    private static void startEcho(ServerPlayer caster, ServerPlayer target, short[] clip,
                                  boolean continuous, long duration) {
        if (clip == null || clip.length == 0) return;
        VictimEcho previous = ECHOES.remove(target.m_20148_());
        if (previous != null) previous.close();
        VictimEcho echo = new VictimEcho(caster, target, clip,
                System.currentTimeMillis() + duration, continuous,
                continuous ? CONTROLS.get(target.m_20148_()) : null);
        ECHOES.put(target.m_20148_(), echo);
    }

    private static LivingEntity lookedAt(ServerPlayer caster, double range,
                                         Predicate<LivingEntity> filter) {
        // Adds the caster's validity check to the caller's filter.
        return lookedAtPool(caster, range, target -> valid(caster, target) && filter.test(target));
    }

    /**
     * Casts a ray of range blocks from the eye along the look direction. The search box is the
     * caster's bounding box stretched along that ray and grown by 1; the hit must then pass
     * m_142582_. Returns null when nothing passes the filter.
     */
    private static LivingEntity lookedAtPool(ServerPlayer caster, double range,
                                             Predicate<LivingEntity> filter) {
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_().m_82490_(range);
        EntityHitResult hit = ProjectileUtil.m_37287_(caster, eye, eye.m_82549_(look),
                caster.m_20191_().m_82369_(look).m_82400_(1.0D),
                entity -> entity instanceof LivingEntity candidate && filter.test(candidate),
                range * range);
        if (hit != null && hit.m_82443_() instanceof LivingEntity target
                && caster.m_142582_(target)) {
            return target;
        }
        return null;
    }

    /**
     * Runs every fourth tick. Entries older than 60 ticks, or stamped later than now, are dropped
     * first. A new sighting moves its entity to the front, and the deque is cut to the three
     * newest.
     */
    private static void rememberLook(ServerPlayer caster) {
        ArrayDeque<Look> history = RECENT_LOOKS.computeIfAbsent(caster.m_20148_(),
                ignored -> new ArrayDeque<>());
        long now = caster.m_284548_().m_46467_();
        history.removeIf(look -> now - look.tick() > 60L || now < look.tick());
        LivingEntity target = lookedAt(caster, 48.0D, ignored -> true);
        if (target == null) return;
        history.removeIf(look -> look.id().equals(target.m_20148_()));
        history.addFirst(new Look(target.m_20148_(), now));
        while (history.size() > 3) history.removeLast();
    }

    /**
     * The current gaze wins. Otherwise, every remembered look from the last 60 ticks that matches
     * a visible candidate must name the same entity; two different entities in the history give
     * null, so an unclear mention affects no one.
     */
    private static LivingEntity accidentalTarget(ServerPlayer caster, double range) {
        List<LivingEntity> candidates = nearby(caster, range);
        // The current crosshair wins; otherwise the recent looks must agree on one target.
        LivingEntity gaze = lookedAt(caster, range, candidates::contains);
        if (gaze != null) return gaze;
        ArrayDeque<Look> history = RECENT_LOOKS.get(caster.m_20148_());
        if (history == null) return null;
        LivingEntity current = null;
        for (Look look : history) {
            long age = caster.m_284548_().m_46467_() - look.tick();
            if (age < 0L || age > 60L) continue;
            for (LivingEntity candidate : candidates) {
                if (!candidate.m_20148_().equals(look.id()) || !caster.m_142582_(candidate)) continue;
                if (current != null && current != candidate) return null;
                current = candidate;
            }
        }
        return current;
    }

    /**
     * Order of preference: a direct ray hit; then the visible candidate best aligned with the
     * view, where a dot product above 0.94 keeps about 20 degrees either side; then the newest
     * remembered look within 60 ticks that is still visible.
     */
    private static LivingEntity referenceTarget(ServerPlayer caster, double range,
                                                List<LivingEntity> candidates) {
        if (candidates.isEmpty()) {
            return null;
        }
        LivingEntity gaze = lookedAt(caster, range, candidates::contains);
        if (gaze != null) {
            return gaze;
        }
        // Fall back to the candidate closest to the view direction, then to the most recent look.
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        List<LivingEntity> visible = candidates.stream()
                .filter(candidate -> caster.m_142582_(candidate)
                        && look.m_82526_(candidate.m_146892_().m_82546_(eye).m_82541_()) > 0.94D)
                .sorted(Comparator.comparingDouble((LivingEntity candidate) ->
                        look.m_82526_(candidate.m_146892_().m_82546_(eye).m_82541_())).reversed()).toList();
        if (!visible.isEmpty()) {
            return visible.get(0);
        }
        ArrayDeque<Look> history = RECENT_LOOKS.get(caster.m_20148_());
        if (history != null) {
            for (Look remembered : history) {
                long age = caster.m_284548_().m_46467_() - remembered.tick();
                if (age < 0L || age > 60L) continue;
                for (LivingEntity candidate : candidates) {
                    if (candidate.m_20148_().equals(remembered.id())
                            && caster.m_142582_(candidate)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each part of the suffix, split on " and ", must resolve to at least one entity, or the whole
     * result is empty. A part that is a general address or a reference also empties it. Matches
     * keep first-seen order without duplicates and are capped at 8.
     */
    private static List<LivingEntity> namedTargets(ServerPlayer caster, double range,
                                                   List<LivingEntity> candidates,
                                                   String suffix, boolean recentSamples) {
        // Every conjunction-separated part must resolve to at least one target.
        Set<LivingEntity> matches = new LinkedHashSet<>();
        for (String part : suffix.split(" and ")) {
            if (CursedSpeechCommands.generalAddress(part)
                    || CursedSpeechCommands.reference(part)) {
                return List.of();
            }
            ArrayList<SpeechTargeting.Candidate<LivingEntity>> selectable = new ArrayList<>();
            for (LivingEntity candidate : candidates) {
                String username = "";
                String defaultName = "";
                String customName = "";
                List<String> aliases = List.of();
                if (candidate instanceof ServerPlayer player) {
                    // With recentSamples, a player selector skips players inside a simple domain.
                    if (recentSamples && SpeechTargeting.playerSelector(part)
                            && CursedFateBridge.insideSimpleDomain(player)) {
                        continue;
                    }
                    username = ChantEngine.normalize(player.m_36316_().getName());
                    customName = ChantEngine.normalize(player.m_7755_().getString());
                    aliases = CursedSpeechCommands.playerAliases(
                            ChantDamageConfig.speechNameAliases(), player.m_36316_().getName());
                } else {
                    // Non-players are named by their entity type path with underscores turned into
                    // spaces, and three specific type keys get fixed names instead. A custom name
                    // is used when m_8077_ holds; otherwise the display name becomes an alias.
                    ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(candidate.m_6095_());
                    if (key != null) {
                        defaultName = ChantEngine.normalize(key.m_135815_().replace('_', ' '));
                        if (key.toString().equals("dummmmmmy:target_dummy")) {
                            defaultName = "dummy";
                        }
                        if (key.toString().equals("cursedfate:shinjuku_showdown_gojoa")) {
                            defaultName = "npc gojo";
                        }
                        if (key.toString().equals("cursedfate:shinjuku_showdown_sukunaa")) {
                            defaultName = "npc sukuna";
                        }
                    }
                    if (candidate.m_8077_()) {
                        customName = ChantEngine.normalize(candidate.m_7755_().getString());
                    }
                    if (!candidate.m_8077_()) {
                        aliases = List.of(ChantEngine.normalize(candidate.m_7755_().getString()));
                    }
                }
                selectable.add(new SpeechTargeting.Candidate<>(
                        candidate, username, customName, defaultName, aliases, caster.m_20280_(candidate)));
            }
            // The callback lets SpeechTargeting break ties by what the caster is looking at.
            List<LivingEntity> selected = SpeechTargeting.select(part, selectable,
                    choices -> lookedAtPool(caster, range, choices::contains));
            // One part matching nobody voids the whole address, so a list of names never
            // half-applies.
            if (selected.isEmpty()) return List.of();
            matches.addAll(selected);
        }
        return matches.stream().limit(8L).toList();
    }

    /**
     * All valid living entities within a sphere of range around the caster, nearest first. The box
     * query is followed by an exact squared-distance check.
     */
    private static List<LivingEntity> nearby(ServerPlayer caster, double range) {
        ArrayList<LivingEntity> all = new ArrayList<>(caster.m_284548_().m_6443_(LivingEntity.class,
                caster.m_20191_().m_82400_(range),
                candidate -> valid(caster, candidate) && caster.m_20280_(candidate) <= range * range));
        all.sort(Comparator.comparingDouble(caster::m_20280_));
        return all;
    }

    /**
     * Accepts players, and mobs for which m_21525_ does not hold. For an unaddressed command, gaze
     * picks one; otherwise exactly one candidate must remain.
     */
    private static List<LivingEntity> singleHunter(ServerPlayer caster,
                                                   CursedSpeechCommands.Command command,
                                                   double range, List<LivingEntity> targets) {
        List<LivingEntity> candidates = targets.stream().filter(entity ->
                entity instanceof ServerPlayer || entity instanceof Mob mob && !mob.m_21525_()).toList();
        if (CursedSpeechCommands.generalAddress(command.before())
                && CursedSpeechCommands.generalAddress(
                CursedSpeechCommands.targetSuffix(command))) {
            LivingEntity gaze = referenceTarget(caster, range, candidates);
            if (gaze != null) return List.of(gaze);
        }
        return candidates.size() == 1 ? candidates : List.of();
    }

    /**
     * Like singleHunter, but only players qualify.
     */
    private static List<LivingEntity> singleWorker(ServerPlayer caster,
                                                   CursedSpeechCommands.Command command,
                                                   double range,
                                                   List<LivingEntity> targets) {
        List<LivingEntity> players = targets.stream()
                .filter(entity -> entity instanceof ServerPlayer).toList();
        if (CursedSpeechCommands.generalAddress(command.before())
                && CursedSpeechCommands.generalAddress(
                CursedSpeechCommands.targetSuffix(command))) {
            LivingEntity gaze = referenceTarget(caster, range, players);
            if (gaze != null) {
                return List.of(gaze);
            }
        }
        return players.size() == 1 ? players : List.of();
    }

    private static List<LivingEntity> targets(ServerPlayer caster,
                                              CursedSpeechCommands.Command command, double range) {
        return targets(caster, command, range, nearby(caster, range));
    }

    /**
     * Resolution order. An unaddressed mention takes the referenced visible candidate, or else the
     * nearest visible one. A general address on both sides takes up to 8 nearest. Otherwise names
     * before the command are tried, then names after it when the text before is only a general
     * address or reference. Last, a reference falls back to gaze; anything else yields nothing.
     */
    private static List<LivingEntity> targets(ServerPlayer caster,
                                              CursedSpeechCommands.Command command, double range,
                                              List<LivingEntity> all) {
        String before = command.before();
        String suffix = CursedSpeechCommands.targetSuffix(command);
        if (command.unaddressedMention()) {
            // For build and work actions, a mention only considers players; HUNT also allows mobs
            // for which m_21525_ does not hold.
            List<LivingEntity> socialTargets = all.stream()
                    .filter(candidate -> caster.m_142582_(candidate))
                    .filter(candidate -> command.action() != CursedSpeechCommands.Action.BUILD
                            && !CursedSpeechCommands.workAction(command.action())
                            || candidate instanceof ServerPlayer
                            || command.action() == CursedSpeechCommands.Action.HUNT
                            && candidate instanceof Mob hunter && !hunter.m_21525_())
                    .toList();
            // Without a referenced target, the first visible candidate, which is the nearest, is
            // used.
            LivingEntity target = referenceTarget(caster, range, socialTargets);
            if (target == null) {
                // Without a referenced target, fall back to the nearest visible candidate.
                return socialTargets.stream().limit(1L).toList();
            }
            return List.of(target);
        }
        if (CursedSpeechCommands.generalAddress(before)
                && CursedSpeechCommands.generalAddress(suffix)) {
            // An unaddressed command affects up to eight nearby targets.
            return all.stream().limit(8L).toList();
        }
        List<LivingEntity> named = namedTargets(caster, range, all, before, true);
        if (named.isEmpty() && (CursedSpeechCommands.generalAddress(before)
                || CursedSpeechCommands.reference(before))) {
            named = namedTargets(caster, range, all, suffix, true);
        }
        if (!named.isEmpty()) {
            return named.stream().limit(8L).toList();
        }
        // An unresolved reference falls back to the looked-at target.
        if ((CursedSpeechCommands.generalAddress(before)
                || CursedSpeechCommands.reference(before))
                && (CursedSpeechCommands.generalAddress(suffix)
                || CursedSpeechCommands.reference(suffix))
                && (CursedSpeechCommands.reference(before)
                || CursedSpeechCommands.generalAddress(before)
                && CursedSpeechCommands.reference(suffix))) {
            // Reached only when at least one side is a reference and neither side names anyone,
            // since both sides being general returned earlier.
            LivingEntity target = referenceTarget(caster, range, all);
            return target == null ? List.of() : List.of(target);
        }
        return List.of();
    }

    /**
     * Does not remove the entry from ATTACKS. The actor's target is reset only if it is still the
     * victim: it goes back to the previous target when that one passes m_6084_, and to null
     * otherwise.
     */
    private static void releaseAttack(AttackControl control) {
        control.goal().detach();
        if (control.actor().m_5448_() == control.victim()) {
            control.actor().m_6710_(control.previous() != null
                    && control.previous().m_6084_() ? control.previous() : null);
            control.actor().m_21573_().m_26573_();
        }
    }

    private static boolean forceAttack(ServerPlayer caster, Mob actor, LivingEntity victim,
                                       double ratio, double range) {
        return forceAttack(caster, actor, victim, ratio, range, false);
    }

    private static boolean forceAttack(ServerPlayer caster, Mob actor, LivingEntity victim,
                                       double ratio, double range, boolean hunt) {
        return forceAttack(caster, actor, victim, ratio, range, hunt, false);
    }

    /**
     * Replaces any attack or control on the actor. Single plain attacks have no time limit, while
     * hunts and sequences get 30 seconds. The actor's current target is kept as previous, an
     * upkeep baseline is set if missing, and a 750 ms ATTACK immunity keeps spoken from
     * re-commanding the same actor at once.
     */
    private static boolean forceAttack(ServerPlayer caster, Mob actor, LivingEntity victim,
                                       double ratio, double range, boolean hunt, boolean sequence) {
        if (!canAddControl(caster, actor) || !validAttack(caster, actor, victim,
                range)
                || actor.m_21525_()) {
            return false;
        }
        // Replace any previous attack or movement control on this actor.
        AttackControl attack = ATTACKS.remove(actor.m_20148_());
        if (attack != null) releaseAttack(attack);
        stopControl(actor.m_20148_());
        SpeechMobGoal goal = new SpeechMobGoal(actor, victim,
                CursedSpeechCommands.Action.ATTACK);
        AttackControl replacement = new AttackControl(actor, actor.m_5448_(), caster,
                hunt || sequence ? System.currentTimeMillis() + 30_000L : Long.MAX_VALUE,
                range, goal, typedSource(), hunt, new ArrayDeque<>());
        ATTACKS.put(actor.m_20148_(), replacement);
        UPKEEP_ENERGY.putIfAbsent(caster.m_20148_(), CursedFateBridge.nativeEnergy(caster));
        actor.m_6710_(victim);
        goal.attach();
        IMMUNE.put(new EffectKey(actor.m_20148_(), CursedSpeechCommands.Action.ATTACK),
                System.currentTimeMillis() + 750L);
        return true;
    }

    private static boolean validAttack(ServerPlayer caster, LivingEntity actor,
                                       LivingEntity victim, double range) {
        return validAttack(caster, actor, victim, range, typedSource());
    }

    private static boolean validAttack(ServerPlayer caster, LivingEntity actor,
                                       LivingEntity victim, double range, boolean typed) {
        return validAttack(caster, actor, victim, range, typed, false);
    }

    /**
     * A victim must pass m_6084_, be in the caster's dimension and not be the caster, and m_7307_
     * must not hold. Players also need multiplayer speech, a server with m_129799_, m_7099_ from
     * the caster, and neither m_7500_ nor m_5833_. Other Player types never qualify.
     */
    private static boolean combatVictim(ServerPlayer caster, LivingEntity victim) {
        if (victim == caster) return false;
        if (!victim.m_6084_() || victim.m_9236_() != caster.m_9236_()
                || caster.m_7307_(victim)) return false;
        if (victim instanceof ServerPlayer player) {
            return ChantDamageConfig.speechMultiplayer()
                    && caster.m_20194_() != null
                    && caster.m_20194_().m_129799_()
                    && caster.m_7099_(player)
                    && !player.m_7500_() && !player.m_5833_();
        }
        return !(victim instanceof Player);
    }

    /**
     * Checks run in a fixed order and return the first reason: time, mute, death, dimension, the
     * three pairwise ranges, caster eligibility, actor validity, curse rejection, attack validity
     * and the hunt prey rules.
     */
    private static String attackStopReason(AttackControl attack, long now) {
        if (now >= attack.expires()) return "EXPIRED";
        if (muted(attack.caster().m_20148_())) return "CASTER_MUTED";
        if (!attack.actor().m_6084_() || !attack.victim().m_6084_()) {
            return "ACTOR_OR_VICTIM_DEAD";
        }
        if (attack.caster().m_9236_() != attack.actor().m_9236_()
                || attack.actor().m_9236_() != attack.victim().m_9236_()) {
            return "DIFFERENT_DIMENSION";
        }
        if (attack.caster().m_20280_(attack.actor()) > attack.range() * attack.range()) {
            return "ACTOR_OUT_OF_RANGE";
        }
        if (attack.caster().m_20280_(attack.victim()) > attack.range() * attack.range()) {
            return "VICTIM_OUT_OF_RANGE";
        }
        if (attack.actor().m_20280_(attack.victim()) > attack.range() * attack.range()) {
            return "ACTOR_VICTIM_OUT_OF_RANGE";
        }
        if (!enabled(attack.caster()) || !attack.caster().m_6084_()) {
            return "CASTER_INELIGIBLE";
        }
        if (!valid(attack.caster(), attack.actor(), attack.typed())) {
            return "ACTOR_INELIGIBLE";
        }
        String curseReject = curseRejection(attack.caster(), attack.actor(),
                CursedSpeechCommands.Action.ATTACK, attack.range());
        if (curseReject != null) return curseReject;
        if (!validAttack(attack.caster(), attack.actor(), attack.victim(),
                attack.range(), attack.typed())) {
            return "COMBAT_ELIGIBILITY_CHANGED";
        }
        if (attack.hunt() && (!ChantDamageConfig.speechWork() || !SpeechWorkTask.eligiblePrey(attack.actor(),
                attack.caster(), attack.victim(), attack.range()) || isControlledMob(attack.victim()))) {
            return "HUNT_PREY_INELIGIBLE";
        }
        return null;
    }

    /**
     * If the caster is the victim, it must pass m_6084_ and not hold m_7500_ or m_5833_; a player
     * actor also needs multiplayer speech, m_129799_ and m_7099_ toward the caster. Other victims
     * must pass combatVictim, and a player attacking a player needs m_7099_ from the actor. All
     * three pairwise distances must be within range.
     */
    private static boolean validAttack(ServerPlayer caster, LivingEntity actor,
                                       LivingEntity victim, double range, boolean typed,
                                       boolean reactiveGuard) {
        boolean victimValid = victim == caster
                // A player actor may only attack the caster when PvP allows it.
                ? caster.m_6084_() && !caster.m_7500_() && !caster.m_5833_()
                && (actor instanceof Mob
                || actor instanceof ServerPlayer player && (ChantDamageConfig.speechMultiplayer()
                && caster.m_20194_() != null && caster.m_20194_().m_129799_()
                && player.m_7099_(caster)))
                : combatVictim(caster, victim)
                && (!(victim instanceof ServerPlayer protectedPlayer)
                || !(actor instanceof ServerPlayer ally)
                || ally.m_7099_(protectedPlayer));
        return !muted(caster.m_20148_()) && valid(caster, actor, typed) && victimValid
                && actor != victim && !actor.m_7307_(victim)
                && caster.m_20280_(actor) <= range * range
                && caster.m_20280_(victim) <= range * range
                && actor.m_20280_(victim) <= range * range;
    }

    /**
     * Starts the first victim and queues the rest, on a mob's AttackControl or on a player's
     * ATTACK work task. A multi-victim mob attack counts as a sequence and gets the 30-second
     * limit.
     */
    private static boolean forceAttackActor(ServerPlayer caster, LivingEntity actor,
                                            List<LivingEntity> victims, double ratio,
                                            double range) {
        if (victims.isEmpty()) return false;
        LivingEntity primary = victims.get(0);
        if (!validAttack(caster, actor, primary, range)) return false;
        if (actor instanceof Mob mob) {
            if (!forceAttack(caster, mob, primary, ratio, range, false, victims.size() > 1)) {
                return false;
            }
            // forceAttack has just stored this entry, so the lookup cannot miss.
            ATTACKS.get(actor.m_20148_()).remaining().addAll(victims.subList(1, victims.size()));
            return true;
        }
        if (actor instanceof ServerPlayer player) {
            boolean started = startControl(caster, player, CursedSpeechCommands.Action.ATTACK,
                    range, primary);
            if (started) {
                CONTROLS.get(player.m_20148_()).work().queueVictims(victims.subList(1, victims.size()));
                IMMUNE.put(new EffectKey(actor.m_20148_(), CursedSpeechCommands.Action.ATTACK),
                        System.currentTimeMillis() + 750L);
            }
            return started;
        }
        return false;
    }

    /**
     * "me" or "myself" makes the caster the victim. Otherwise named victims among non-actors win.
     * A reference tries a direct ray hit, then referenceTarget. A single visible candidate is used
     * only when an actor was named explicitly; anything else gives no victim.
     */
    private static List<LivingEntity> attackVictims(ServerPlayer caster,
                                                    CursedSpeechCommands.Command command,
                                                    double range, List<LivingEntity> nearby,
                                                    List<LivingEntity> namedActors) {
        String object = CursedSpeechCommands.attackObject(command.after());
        if (object.equals("me") || object.equals("myself")) return List.of(caster);
        List<LivingEntity> candidates = nearby.stream()
                .filter(target -> !namedActors.contains(target)).toList();
        List<LivingEntity> named = namedTargets(caster, range, candidates, object, false);
        if (!named.isEmpty()) return named;
        if (!CursedSpeechCommands.reference(object)) return List.of();
        List<LivingEntity> eligible = candidates.stream()
                .filter(caster::m_142582_).toList();
        LivingEntity gaze = lookedAtPool(caster, range, eligible::contains);
        if (gaze == null) gaze = referenceTarget(caster, range, eligible);
        if (gaze != null) return List.of(gaze);
        return eligible.size() == 1 && !namedActors.isEmpty() ? eligible : List.of();
    }

    /**
     * Removes returnable summons near the caster. Candidates are filtered by returnableType and
     * the optional selector, sorted nearest first and limited to 1 or 8, then charged like other
     * commands under a fixed tier-5 cooldown key. Each one that is neither blocked nor
     * auto-resisting is removed with a particle burst; strain follows, based on the worst
     * candidate.
     */
    private static void dismissSummons(ServerPlayer caster, CursedSpeechCommands.Command command,
                                       double range, boolean collar, boolean flow,
                                       boolean megaphone, Consumer<String> diagnostic, Cast cast) {
        List<Entity> candidates = caster.m_284548_().m_6249_(caster,
                caster.m_20191_().m_82400_(range), entity -> {
                    ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                    return entity.m_6084_() && key != null
                            && CursedSpeechCommands.returnableType(key.toString())
                            && caster.m_20280_(entity) <= range * range && !caster.m_7307_(entity);
                });
        // A blank, general or filler-only selector keeps every candidate.
        String selector = (command.before() + " " + command.after()).trim();
        if (!selector.isBlank() && !CursedSpeechCommands.generalAddress(selector)
                && !selector.matches("(?:please|now|your shikigami|shikigami)")) {
            if (selector.equals("you")) {
                candidates.removeIf(entity -> !caster.m_142582_(entity)
                        || caster.m_20154_().m_82526_(entity.m_146892_()
                        .m_82546_(caster.m_146892_()).m_82541_()) < 0.94D);
            } else {
                // Names match as whole words: an entity whose normalized name is "big cat" matches
                // the selector "send big cat back" but not "big catapult".
                candidates.removeIf(entity -> !(" " + selector + " ")
                        .contains(" " + ChantEngine.normalize(entity.m_7755_().getString())
                                + " "));
            }
        }
        candidates.sort(Comparator.comparingDouble(caster::m_20280_));
        // An unaddressed mention dismisses one summon; otherwise up to 8.
        int requested = command.unaddressedMention() ? 1 : 8;
        if (candidates.size() > requested) {
            candidates = new ArrayList<>(candidates.subList(0, requested));
        }
        if (candidates.isEmpty()) {
            hud(caster, "NO ELIGIBLE SUMMON");
            diagnostic.accept("RETURN NO_ELIGIBLE_TARGET");
            return;
        }
        candidates.forEach(cast::target);
        int allocatable = CursedSpeechCommands.affordableTargets(
                CursedFateBridge.nativeEnergy(caster), cast.unitCost, cast.paid, cast.used,
                candidates.size());
        if (allocatable == 0) {
            cast.insufficient(cast.unitCost);
            return;
        }
        if (allocatable < candidates.size()) {
            candidates = candidates.subList(0, allocatable);
        }
        if (!beginCast(cast, new CastKey(caster.m_20148_(), 5),
                CursedFateBridge.noNativeCooldown(caster))) return;
        if (!cast.allocate(candidates.size())) return;
        int affected = 0;
        int resisted = 0;
        for (Entity target : candidates) {
            double targetPower = target instanceof LivingEntity living
                    ? strainStrength(living) : 10.0D;
            double relativeOpponent = SpeechResistance.effectiveOpponent(cast.power,
                    targetPower, caster.m_20270_(target), range);
            // A summon survives if it is blocked or auto-resists, and is counted as resisted.
            if (!SpeechResistance.controlBlocked(CursedSpeechCommands.Action.RETURN,
                    relativeOpponent,
                    target instanceof LivingEntity living
                            && CursedFateBridge.insideSimpleDomain(living))
                    && !SpeechResistance.automaticResist(SpeechResistance.castRatio(cast.power, targetPower,
                    caster.m_20270_(target), range))) {
                // For two specific entity types, the bridge also clears a named reference on the
                // summon before it is removed.
                if (target instanceof TamableAnimal summon) {
                    ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
                    if (key != null && key.toString().equals("cursedfate:rika")) {
                        CursedFateBridge.clearReturnedSummon(summon, "RikaUUID");
                    }
                    if (key != null && key.toString().equals("cursedfate:garuda_s")) {
                        CursedFateBridge.clearReturnedSummon(summon, "GaurdaUUID");
                    }
                }
                caster.m_284548_().m_8767_(ParticleTypes.f_123759_,
                        target.m_20185_(), target.m_20186_() + 0.5D, target.m_20189_(),
                        25, 0.3D, 0.4D, 0.3D, 0.01D);
                target.m_146870_();
                affected++;
            } else {
                resisted++;
            }
        }
        if (affected > 0) hud(caster, command.phrase() + " x" + affected);
        // Strain is computed over every charged candidate, including those that resisted.
        SpeechResistance.ControlStrain initialStrain = candidates.stream().map(entity ->
                        SpeechResistance.initialStrain(cast.fullPower,
                                entity instanceof LivingEntity living
                                        ? strainStrength(living) : 10.0D,
                                caster.m_20270_(entity), range, cast.output,
                                entity instanceof LivingEntity domainLiving
                                        && CursedFateBridge.insideSimpleDomain(domainLiving)))
                .max(Comparator.comparingDouble(SpeechResistance.ControlStrain::healthFraction))
                .orElseThrow();
        initialControlStrain(caster, CursedSpeechCommands.Action.RETURN, initialStrain, diagnostic);
        diagnostic.accept("RETURN RESULT affected=" + affected + " resisted=" + resisted
                + " failed=0 launched=0 cost=" + cast.cost() + " remainingCE="
                + CursedFateBridge.nativeEnergy(caster));
    }

    /**
     * Multiplies current health by 1 - healthFraction: a fraction of 0.25 turns 20 health into 15.
     * Nothing happens when m_6084_ fails or the fraction is zero. Slow and blind effects follow
     * only for positive tick counts.
     */
    private static void initialControlStrain(ServerPlayer caster, CursedSpeechCommands.Action action,
                                             SpeechResistance.ControlStrain strain,
                                             Consumer<String> diagnostic) {
        if (!caster.m_6084_() || strain.healthFraction() <= 0.0D) {
            return;
        }
        float health = caster.m_21223_();
        caster.m_21153_(health * (float) (1.0D - strain.healthFraction()));
        // Broadcast a damage event so clients show hurt feedback for the lost health.
        caster.m_284548_().m_269196_(caster, caster.m_269291_().m_269425_());
        // 12 particles plus one per hundredth of the fraction: 0.25 gives 37.
        int particleCount = 12 + (int) (strain.healthFraction() * 100.0D);
        caster.m_284548_().m_8767_(new BlockParticleOption(
                        ParticleTypes.f_123794_, Blocks.f_50330_.m_49966_()),
                caster.m_20185_(), caster.m_20188_() - 0.25D, caster.m_20189_(),
                particleCount, 0.18D, 0.14D, 0.18D, 0.055D);
        caster.m_284548_().m_5594_(caster, caster.m_20183_(), SoundEvents.f_12323_,
                SoundSource.PLAYERS, 0.8F, 0.85F);
        hud(caster, "CURSED SPEECH BACKLASH");
        if (strain.slowTicks() > 0) {
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    strain.slowTicks(), strain.slowAmplifier()));
        }
        if (strain.blindTicks() > 0) {
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19610_, strain.blindTicks(), 0));
        }
        diagnostic.accept(action + " INITIAL_CONTROL_STRAIN healthLost="
                + (health - caster.m_21223_()) + " healthBefore=" + health + " healthAfter="
                + caster.m_21223_() + " output="
                + CursedFateBridge.nativeOutput(caster) + " flow="
                + CursedFateBridge.speechFlow(caster)
                + " slowTicks=" + strain.slowTicks()
                + " blindTicks=" + strain.blindTicks());
    }

    /**
     * Damage is min(12, backlashDamage × 0.35 × resisted), times the output fraction, halved under
     * speech flow. A base of 10 with two resisted arrows gives 7.0 at full fraction, or 3.5 with
     * flow.
     */
    private static void backlash(ServerPlayer caster, CursedSpeechCommands.Action action,
                                 int resisted, boolean flow, Consumer<String> diagnostic) {
        float damage = (float) (Math.min(12.0F, CursedSpeechCommands.backlashDamage(action) * 0.35F * resisted)
                * SpeechResistance.outputFraction(CursedFateBridge.nativeOutput(caster))
                * (flow ? 0.5D : 1.0D));
        caster.m_6469_(caster.m_269291_().m_269425_(), damage);
        MobEffect blocked = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("cursedfate", "ability_disable"));
        // The throat block applies only when the effect is registered and m_6084_ holds. It is
        // marked at once, before the next tick would see the effect.
        if (blocked != null && caster.m_6084_()) {
            caster.m_7292_(new MobEffectInstance(blocked,
                    CursedSpeechCommands.backlashTicks(action), 0, false, false, true));
            THROAT_BLOCKED.add(caster.m_20148_());
        }
        caster.m_284548_().m_8767_(new BlockParticleOption(
                        ParticleTypes.f_123794_, Blocks.f_50330_.m_49966_()),
                caster.m_20185_(), caster.m_20188_() - 0.25D, caster.m_20189_(),
                20, 0.12D, 0.12D, 0.12D, 0.04D);
        hud(caster, "CURSED SPEECH BACKLASH");
        diagnostic.accept(action + " BACKLASH resisted=" + resisted + " damage=" + damage);
    }

    /**
     * Places four particles along the view at 0.10 to 0.35 blocks, alternating two registered
     * types, then plays a shriek and a family-specific sound. Every action's nativeFamily must be
     * one of the six cases below; any other value throws IllegalStateException.
     */
    private static void castVisual(ServerPlayer caster, CursedSpeechCommands.Action action) {
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        // Alternate two particle types at increasing distances in front of the caster.
        double[] cameraDistances = new double[]{0.10D, 0.20D, 0.30D, 0.35D};
        for (int i = 0; i < cameraDistances.length; i++) {
            String id = i % 2 == 0 ? "meleeblue" : "melee";
            Vec3 mark = eye.m_82549_(look.m_82490_(cameraDistances[i]));
            ParticleType<?> particle = ForgeRegistries.PARTICLE_TYPES
                    .getValue(new ResourceLocation("cursedfate", id));
            if (particle instanceof SimpleParticleType simple) {
                caster.m_284548_().m_8767_(simple, mark.f_82479_, mark.f_82480_, mark.f_82481_,
                        0, look.f_82479_, look.f_82480_, look.f_82481_, 0.1D + i * 0.025D);
            }
        }
        castSound(caster, "block.sculk_shrieker.shriek", 0.9F);
        switch (CursedSpeechCommands.nativeFamily(action)) {
            case EXPLODE -> castSound(caster, "entity.generic.explode", 0.95F);
            case FREEZE -> castSound(caster,
                    action == CursedSpeechCommands.Action.SLEEP
                            ? "entity.allay.item_thrown"
                            : "block.respawn_anchor.deplete", 0.0F);
            case BLAST -> castSound(caster,
                    action == CursedSpeechCommands.Action.PLUMMET
                            ? "block.piston.contract" : "block.piston.extend", 0.5F);
            case TWIST -> castSound(caster,
                    action == CursedSpeechCommands.Action.CRUSH
                            ? "entity.elder_guardian.curse" : "item.trident.riptide_3",
                    action == CursedSpeechCommands.Action.CRUSH ? 0.0F : 0.25F);
            case RETURN -> castSound(caster, "block.brewing_stand.brew", 1.5F);
            case DIE -> castSound(caster, "entity.wither.death", 0.8F);
            default -> throw new IllegalStateException();
        }
    }

    /**
     * Explosive, blast and projectile actions return early. Others get a small particle puff at
     * mid-height, and the remaining BLAST-family actions add an extra burst.
     */
    private static void commandImpact(ServerPlayer caster, LivingEntity target,
                                      CursedSpeechCommands.Action action) {
        if (action == CursedSpeechCommands.Action.EXPLODE
                || action == CursedSpeechCommands.Action.BLAST
                || !CursedSpeechCommands.projectileType(action).isEmpty()) {
            // These actions show their own impact effects.
            return;
        }
        ParticleType<?> particle = ForgeRegistries.PARTICLE_TYPES
                .getValue(new ResourceLocation("cursedfate", "meleeblue"));
        if (particle instanceof SimpleParticleType simple) {
            caster.m_284548_().m_8767_(simple, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                    3, 0.2D, 0.3D, 0.2D, 0.02D);
        }
        if (CursedSpeechCommands.nativeFamily(action)
                == CursedSpeechCommands.Action.BLAST) {
            caster.m_284548_().m_8767_(ParticleTypes.f_123759_, target.m_20185_(),
                    target.m_20186_() + 0.5D, target.m_20189_(), 12, 0.3D, 0.3D, 0.3D, 0.01D);
        }
    }

    /**
     * Looked up by id in the minecraft namespace and played at volume 3; an unregistered id plays
     * nothing.
     */
    private static void castSound(ServerPlayer caster, String id, float pitch) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(
                new ResourceLocation("minecraft", id));
        if (sound != null) {
            caster.m_284548_().m_5594_(null, caster.m_20183_(), sound, SoundSource.PLAYERS,
                    3.0F, pitch);
        }
    }

    private static boolean projectileLaunchable(ServerPlayer caster, LivingEntity target) {
        return projectileLaunchable(caster, target, typedSource());
    }

    /**
     * Needs a valid target in line of sight whose mid-height point is at least 0.1 blocks (0.01
     * squared) from the caster's eye, so a launch always has a direction.
     */
    private static boolean projectileLaunchable(ServerPlayer caster, LivingEntity target,
                                                boolean typed) {
        if (!valid(caster, target, typed) || !caster.m_142582_(target)) return false;
        Vec3 aim = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        return aim.m_82557_(caster.m_146892_()) >= 0.01D;
    }

    /**
     * Spawns one tagged arrow of the action's registered type, aimed from the eye at the target's
     * mid-height at speed 2.5 with no spread. Full capacity, a missing or non-arrow type, or a
     * refused spawn returns false.
     */
    private static boolean launch(ShotBatch batch, LivingEntity target, double ratio,
                                  double range, boolean megaphone) {
        ServerPlayer caster = batch.caster;
        CursedSpeechCommands.Action action = batch.command.action();
        if (SHOTS.size() >= 32 || !projectileLaunchable(caster, target, batch.typed)) {
            batch.diagnostic.accept(action + " PROJECTILE_REJECT capacity="
                    + (SHOTS.size() >= 32) + " visible=" + caster.m_142582_(target));
            return false;
        }
        // A held megaphone selects the type id with "_plus" appended.
        String typeId = CursedSpeechCommands.projectileType(action) + (megaphone ? "_plus" : "");
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("cursed_fate_and_speech", typeId));
        if (type == null) {
            batch.diagnostic.accept(action + " PROJECTILE_TYPE_MISSING " + typeId);
            return false;
        }
        Entity created = type.m_20615_(caster.m_284548_());
        if (!(created instanceof AbstractArrow arrow)) {
            batch.diagnostic.accept(action + " PROJECTILE_TYPE_INVALID " + typeId);
            return false;
        }
        Vec3 source = caster.m_146892_();
        Vec3 aim = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        Vec3 direction = aim.m_82546_(source);
        if (direction.m_82556_() < 0.01D) return false;
        arrow.m_5602_(caster);
        arrow.m_6034_(source.f_82479_, source.f_82480_, source.f_82481_);
        // No gravity, no pickup and no base damage; impact effects are applied
        // explicitly to the command target.
        arrow.m_20242_(true);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.m_36781_(0.0D);
        arrow.getPersistentData().m_128379_(SHOT_TAG, true);
        arrow.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 2.5f, 0f);
        // Registered before spawning, because projectileJoin cancels any tagged arrow missing from
        // SHOTS when it joins the level. If the spawn is refused, the entry is removed again.
        SHOTS.put(arrow.m_20148_(), new Shot(arrow, target, batch,
                ratio, range, megaphone, System.currentTimeMillis() + 2_500L));
        if (!caster.m_284548_().m_7967_(arrow)) {
            SHOTS.remove(arrow.m_20148_());
            arrow.m_146870_();
            batch.diagnostic.accept(action + " PROJECTILE_SPAWN_REJECTED");
            return false;
        }
        batch.diagnostic.accept(action + " PROJECTILE_LAUNCHED");
        return true;
    }

    /**
     * Reports every server-side join to SpeechProjectiles. A tagged arrow with no SHOTS entry,
     * such as one reloaded from a save, is cancelled.
     */
    public static void projectileJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_()) {
            SpeechProjectiles.joined(event.getEntity());
        }
        if (!event.getLevel().m_5776_()
                && event.getEntity().getPersistentData().m_128471_(SHOT_TAG)
                && !SHOTS.containsKey(event.getEntity().m_20148_())) {
            // Cancel direct and chunk-load replay. A save-created clone cannot
            // recover the resolved target, so leaving it would be misleading.
            event.setCanceled(true);
        }
    }

    /**
     * Frozen projectiles of any kind stop without damage before anything else. A tagged shot
     * always stops without damage and is discarded. The curse applies only when no other handler
     * cancelled or changed the impact, the hit is the recorded target, and the validity, domain,
     * expiry and range checks still pass.
     */
    public static void projectileImpact(ProjectileImpactEvent event) {
        if (!event.getProjectile().m_9236_().m_5776_()
                && SpeechProjectiles.frozen(event.getProjectile())) {
            // Frozen projectiles stop without dealing damage.
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
            return;
        }
        if (event.getProjectile().m_9236_().m_5776_()
                || !event.getProjectile().getPersistentData().m_128471_(SHOT_TAG)) {
            return;
        }
        // Only an uncancelled default impact may apply the curse; the shot is consumed either way.
        boolean allowedImpact = !event.isCanceled() && event.getImpactResult()
                == ProjectileImpactEvent.ImpactResult.DEFAULT;
        // Set before the SHOTS lookup, so even a tagged arrow with no entry never deals damage.
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
        Shot shot = SHOTS.remove(event.getProjectile().m_20148_());
        event.getProjectile().m_146870_();
        if (shot == null) return;
        ShotBatch batch = shot.batch();
        ServerPlayer caster = batch.caster;
        LivingEntity target = shot.target();
        if (!allowedImpact
                || !(event.getRayTraceResult() instanceof EntityHitResult hit)
                || hit.m_82443_() != target
                || !valid(caster, target, batch.typed)
                || CursedFateBridge.insideSimpleDomain(target)
                || System.currentTimeMillis() >= shot.expires()
                || caster.m_20280_(target) > shot.range() * shot.range()) {
            batch.diagnostic.accept(batch.command.action() + " PROJECTILE_MISS_OR_BLOCKED");
            return;
        }
        CursedSpeechCommands.Action action = batch.command.action();
        // Damage is computed once; DIE, CRUSH and PLUMMET use it.
        float damage = CursedSpeechCommands.projectileDamage(action, shot.ratio(), shot.megaphone());
        // Only TWIST, DIE, CRUSH and PLUMMET have impact effects; other actions count as
        // unaffected. CRUSH slows for 80 × ratio ticks, capped at 200, so ratio 1.5 gives 120.
        // PLUMMET ends any control, sets vertical speed to -0.8 or lower and deals innate damage.
        boolean affected = switch (action) {
            case TWIST -> nativeEffect(target, "twisted",
                    SpeechResistance.scaledImpactTicks(shot.megaphone() ? 40 : 20, shot.ratio()));
            case DIE -> target.m_6469_(caster.m_269291_().m_269425_(), damage);
            case CRUSH -> {
                boolean hurt = target.m_6469_(caster.m_269291_().m_269425_(), damage);
                if (hurt && target.m_6084_()) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                            Math.min(200, (int) (80.0D * shot.ratio())), 3));
                }
                sound(caster, target, SoundEvents.f_11880_, 0.9F);
                yield hurt;
            }
            case PLUMMET -> {
                stopControl(target.m_20148_());
                target.m_20334_(0.0D, Math.min(-0.8D, target.m_20184_().f_82480_), 0.0D);
                target.f_19864_ = true;
                boolean hurt = innateDamage(caster, target, damage);
                if (target.m_6084_()) {
                    nativeEffect(target, "super_stun",
                            SpeechResistance.scaledImpactTicks(40, shot.ratio()));
                }
                caster.m_284548_().m_8767_(ParticleTypes.f_123813_, target.m_20185_(),
                        target.m_20186_() + 0.2D, target.m_20189_(), 8,
                        0.35D, 0.15D, 0.35D, 0.0D);
                sound(caster, target, SoundEvents.f_11913_, 0.85F);
                yield hurt;
            }
            default -> false;
        };
        // A success grants 750 ms of immunity, adds to the batch total and echoes to player
        // targets.
        if (affected) {
            IMMUNE.put(new EffectKey(target.m_20148_(), action), System.currentTimeMillis() + 750L);
            hud(caster, batch.command.phrase() + " x" + (++batch.affected));
            if (target instanceof ServerPlayer player) {
                hud(player, batch.command.phrase());
                echoApplied(caster, player, batch.command, batch.clip);
            }
        }
        batch.diagnostic.accept(action + " PROJECTILE_IMPACT affected=" + affected
                + " batchAffected=" + batch.affected);
    }

    /**
     * Applies the named effect from the companion namespace at amplifier 0. Returns false when the
     * effect is unregistered or m_7292_ refuses it.
     */
    private static boolean nativeEffect(LivingEntity target, String id, int duration) {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("cursed_fate_and_speech", id));
        if (effect == null) return false;
        return target.m_7292_(new MobEffectInstance(effect, duration, 0, false, false, true));
    }

    private static void sound(ServerPlayer caster, LivingEntity target, SoundEvent sound,
                              float pitch) {
        caster.m_284548_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                sound, SoundSource.PLAYERS, 0.9F, pitch);
    }

    /**
     * Non-positive, NaN or infinite damage returns false, as does a server without the innate
     * damage type. The damage source names the caster.
     */
    private static boolean innateDamage(ServerPlayer caster, LivingEntity target, float damage) {
        if (damage <= 0.0F || !Float.isFinite(damage)) return false;
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("cursedfate", "innate"));
        var damageType = caster.m_284548_().m_9598_().m_175515_(Registries.f_268580_).m_203636_(key);
        return damageType.isPresent() && target.m_6469_(new DamageSource(damageType.get(), caster), damage);
    }

    /**
     * Applies one non-projectile effect after rechecking validity and curse permission. duration
     * is effectTicks(ratio) in ticks, and each effect caps it separately. On success, control-type
     * actions, BLAST and DISABLE (but not HUNT) cancel any directed or forced attack by the
     * target, and every success adds 750 ms of immunity.
     */
    private static boolean apply(ServerPlayer caster, LivingEntity target,
                                 CursedSpeechCommands.Command command, double ratio,
                                 double range, boolean megaphone) {
        if (!valid(caster, target) || !curseAllowed(caster, target, command.action(), range)) {
            return false;
        }
        long now = System.currentTimeMillis();
        int duration = SpeechResistance.effectTicks(ratio);
        boolean effectApplied = true;
        Vec3 away = target.m_20182_().m_82546_(caster.m_20182_());
        switch (command.action()) {
            case EXPLODE -> {
                caster.m_284548_().m_8767_(ParticleTypes.f_123813_, target.m_20185_(),
                        target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                        10, 0.25D, 0.25D, 0.25D, 0.0D);
                sound(caster, target, SoundEvents.f_11913_, 1.0F);
                effectApplied = innateDamage(caster, target,
                        CursedSpeechCommands.explodeDamage(CursedFateBridge.nativeInnateDamageBoost(caster),
                                ratio, megaphone));
            }
            case FREEZE -> {
                // Players stay frozen with no time limit until something else ends the control;
                // mobs get duration × 50 ms.
                effectApplied = target instanceof ServerPlayer
                        ? startControl(caster, target, CursedSpeechCommands.Action.FREEZE, range)
                        : startControl(caster, target, CursedSpeechCommands.Action.FREEZE, range,
                        null, now + duration * 50L);
            }
            case BLAST -> {
                stopControl(target.m_20148_());
                // Pushes horizontally away from the caster, or along the caster's view when both
                // stand at the same spot. Speed is ratio × 0.65, capped at 2, and lift is ratio ×
                // 0.1, capped at 0.25, so ratio 2 gives 1.3 and 0.2.
                Vec3 horizontal = new Vec3(away.f_82479_, 0.0D, away.f_82481_).m_82541_();
                if (horizontal.m_82556_() < 0.001D) {
                    horizontal = caster.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                }
                target.m_20334_(horizontal.f_82479_ * Math.min(2.0D, ratio * 0.65D),
                        Math.min(0.25D, ratio * 0.1D),
                        horizontal.f_82481_ * Math.min(2.0D, ratio * 0.65D));
                target.f_19864_ = true;
                // Stun lasts duration ticks, capped at 160.
                nativeEffect(target, "super_stun", Math.min(160, duration));
                caster.m_284548_().m_8767_(ParticleTypes.f_123759_, target.m_20185_(),
                        target.m_20186_() + 0.5D, target.m_20189_(),
                        30, 0.35D, 0.3D, 0.35D, 0.02D);
                sound(caster, target, SoundEvents.f_12312_, 0.9F);
            }
            case SLEEP -> effectApplied = startControl(caster, target,
                    CursedSpeechCommands.Action.SLEEP, range);
            case KNEEL, APPROACH, REPEL, FOLLOW, DEFEND, HOP, BED, EXIT, STILL, DANCE,
                    SPIN, BUILD, MINE, FARM, GATHER, WOOD, HUNT, CLIFF -> {
                if (command.action() == CursedSpeechCommands.Action.HUNT) {
                    LivingEntity prey = SpeechWorkTask.findPrey(target, caster, range,
                            CursedSpeechCommands.fishHunt(command));
                    effectApplied = prey != null && startControl(caster, target,
                            CursedSpeechCommands.Action.HUNT, range, prey);
                } else {
                    effectApplied = startControl(caster, target, command.action(), range);
                }
                // A destination action that fails returns before the immunity and attack
                // cancellation below.
                if (!effectApplied && CursedSpeechCommands.destinationAction(command.action())) {
                    return false;
                }
            }
            // Never shortens existing burning: it takes the larger of the current value and
            // duration capped at 160.
            case BURN -> target.m_7311_(Math.max(target.m_20094_(),
                    Math.min(160, duration)));
            case BLIND -> effectApplied = target.m_7292_(
                    new MobEffectInstance(MobEffects.f_19610_, Math.min(200, duration), 0));
            case WEAKEN -> effectApplied = target.m_7292_(
                    new MobEffectInstance(MobEffects.f_19613_, Math.min(240, duration), 1));
            case STRENGTHEN -> effectApplied = target.m_7292_(
                    new MobEffectInstance(MobEffects.f_19600_, Math.min(240, duration), 0));
            case RESISTANCE -> effectApplied = target.m_7292_(
                    new MobEffectInstance(MobEffects.f_19606_,
                            SpeechResistance.resistanceBuffTicks(ratio), 0));
            case SLOW -> effectApplied = target.m_7292_(
                    new MobEffectInstance(MobEffects.f_19597_, Math.min(240, duration), 2));
            case SPEED -> effectApplied = target.m_7292_(
                    new MobEffectInstance(MobEffects.f_19596_, Math.min(240, duration), 1));
            case TRIP -> {
                // Motion is cut to 15% horizontally only if the stun took hold.
                effectApplied = nativeEffect(target, "super_stun",
                        SpeechResistance.scaledImpactTicks(30, ratio));
                if (effectApplied) {
                    Vec3 motion = target.m_20184_();
                    target.m_20334_(motion.f_82479_ * 0.15D, motion.f_82480_, motion.f_82481_ * 0.15D);
                    target.f_19864_ = true;
                    if (target instanceof Mob mob) {
                        mob.m_21573_().m_26573_();
                    }
                }
            }
            case DISORIENT -> effectApplied = target.m_7292_(
                    new MobEffectInstance(MobEffects.f_19604_, Math.min(200, duration), 0));
            case LEVITATE -> effectApplied = target.m_7292_(
                    new MobEffectInstance(MobEffects.f_19620_, Math.min(100, duration), 0));
            case POISON -> effectApplied = target.m_7292_(
                    new MobEffectInstance(MobEffects.f_19614_, Math.min(160, duration), 0));
            case DISABLE -> {
                MobEffect disabled = ForgeRegistries.MOB_EFFECTS.getValue(
                        new ResourceLocation("cursedfate", "ability_disable"));
                effectApplied = disabled != null
                        && target.m_7292_(new MobEffectInstance(disabled, Math.min(200, duration), 0));
            }
            case WAKE -> {
                Control existing = CONTROLS.get(target.m_20148_());
                // Succeeds if this caster's SLEEP control is lifted or m_5803_ holds. Players then
                // use m_6145_(false, true); others use m_5796_.
                boolean cursedSleep = existing != null && existing.caster() == caster
                        && existing.action() == CursedSpeechCommands.Action.SLEEP;
                effectApplied = cursedSleep || target.m_5803_();
                if (cursedSleep) stopControl(target.m_20148_());
                if (target instanceof ServerPlayer player && player.m_5803_()) {
                    player.m_6145_(false, true);
                } else if (target.m_5803_()) {
                    target.m_5796_();
                }
            }
            case LOOK_UP, LOOK_DOWN, LOOK_FORWARD -> {
                // Forward is pitch 0, up is -75, down is 75.
                float pitch = command.action() == CursedSpeechCommands.Action.LOOK_FORWARD ? 0.0F
                        : command.action() == CursedSpeechCommands.Action.LOOK_UP ? -75.0F : 75.0F;
                if (target instanceof ServerPlayer player) {
                    player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            player.m_146908_(), pitch);
                } else {
                    target.m_146926_(pitch);
                }
            }
            case TURN, LOOK -> {
                // TURN adds 180 degrees. LOOK computes yaw from the caster-to-target vector so
                // that, under the game's yaw convention, the target faces the caster.
                float yaw = command.action() == CursedSpeechCommands.Action.TURN
                        ? target.m_146908_() + 180.0F
                        : (float) Math.toDegrees(Math.atan2(away.f_82479_, -away.f_82481_));
                if (target instanceof ServerPlayer player) {
                    player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            yaw, player.m_146909_());
                } else {
                    target.m_146922_(yaw);
                    target.m_5616_(yaw);
                    target.m_5618_(yaw);
                }
            }
            case HALT_ATTACK -> {
                // Drop any forced attack and current target before holding the target still.
                AttackControl old = ATTACKS.remove(target.m_20148_());
                if (old != null) {
                    releaseAttack(old);
                }
                if (target instanceof Mob mob) {
                    mob.m_6710_(null);
                    mob.m_21573_().m_26573_();
                }
                effectApplied = startControl(caster, target,
                        CursedSpeechCommands.Action.HALT_ATTACK, range);
            }
            case MUTE -> {
                if (target instanceof ServerPlayer player) {
                    // duration × 50 ms of wall-clock time, compared by muted.
                    VICTIM_MUTE.put(player.m_20148_(), now + duration * 50L);
                } else {
                    effectApplied = false;
                }
            }
            case TECHNIQUE -> effectApplied = SpeechTechniqueTargets.cast(
                    caster, target, command.phrase());
            case JUMP -> {
                // Adds 0.55 to the current vertical motion rather than replacing it.
                target.m_20256_(target.m_20184_().m_82520_(0.0D, 0.55D, 0.0D));
                target.f_19864_ = true;
            }
            case DROP -> {
                ItemStack held = target.m_21205_();
                if (held.m_41619_()) {
                    effectApplied = false;
                } else if (target instanceof ServerPlayer player) {
                    // The drop runs inside forcedAction so manualInputBlocked permits it. The
                    // inventory and any open menu are then resynchronised.
                    effectApplied = forcedAction(player, () -> player.m_182294_(true));
                    player.m_150109_().m_6596_();
                    player.f_36095_.m_182423_();
                    // Also resynchronise an open container menu.
                    if (player.f_36096_ != player.f_36095_) {
                        player.f_36096_.m_182423_();
                    }
                } else if (target.m_19983_(held.m_41777_()) != null) {
                    target.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                } else {
                    effectApplied = false;
                }
            }
            default -> effectApplied = false;
        }
        if (effectApplied) {
            if (command.action() != CursedSpeechCommands.Action.HUNT
                    && (SpeechResistance.requiresControlChallenge(command.action())
                    || command.action() == CursedSpeechCommands.Action.BLAST
                    || command.action() == CursedSpeechCommands.Action.DISABLE)) {
                if (target instanceof ServerPlayer player) {
                    CursedFateBridge.cancelDirectedSpeechAttack(player);
                }
                // Any forced attack by the target is dropped as well, so the new effect is not
                // undercut by an old attack.
                AttackControl attack = ATTACKS.remove(target.m_20148_());
                if (attack != null) releaseAttack(attack);
            }
            IMMUNE.put(new EffectKey(target.m_20148_(), command.action()), now + 750L);
        }
        return effectApplied;
    }

}
