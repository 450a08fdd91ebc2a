/*
 * Decides whether a spoken technique phrase may be forced onto a target and, if so, triggers it.
 * Player targets are passed to CursedFateBridge. The two cursedfate NPC classes named here are
 * first checked by rejection: world ownership, move name, NPC state, cooldown, an effect, the
 * native domain condition, a jar hash and a route hook. cast then reflectively invokes the
 * matching moves procedure's execute. While that call runs, a thread-local request lets
 * selectGojo, selectSukuna and forcingDomain steer the native roll, and directedNpcAttack reuses
 * the same path with one fixed phrase per NPC kind.
 */
package dev.sandy.cursedchant.compat;

import com.mojang.logging.LogUtils;

import dev.sandy.cursedchant.ChantDamageConfig;
import dev.sandy.cursedchant.CursedFateBridge;
import dev.sandy.cursedchant.core.CursedSpeechCommands;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Set;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All state is static: the cached hash result and the per-thread forced request.
 */
public final class SpeechTechniqueTargets {
    /**
     * Compared with target.getClass().getName(), so only the exact runtime class matches.
     */
    private static final String GOJO =
        "cursedfate.entity.ShinjukuShowdownGojoaEntity";
    private static final String SUKUNA =
        "cursedfate.entity.ShinjukuShowdownSukunaaEntity";
    private static final String SUKUNA_PROCEDURE =
        "cursedfate.procedures.ShinjukuShowdownSukunaMovesProcedure";

    private static final String PROCEDURE =
        "cursedfate.procedures.ShinjukuShowdownGojoMovesProcedure";

    /**
     * Holds the move name after domain mapping and which NPC kind it is for; selectGojo ignores
     * Sukuna requests and selectSukuna ignores Gojo ones.
     */
    private record Request(String move, boolean sukuna) {}
    /**
     * Set only around cast's execute call and always cleared in its finally block, so overrides
     * apply only to calls made on that thread during that window.
     */
    private static final ThreadLocal<Request> FORCED = new ThreadLocal<>();

    /**
     * Null means the hash has not been computed yet; once set, the result is reused for the rest
     * of the run.
     */
    private static Boolean auditedJar;

    public static boolean forcingDomain() {
        Request request = FORCED.get();
        // True only while a forced request whose mapped move is "domain" is active on this thread.
        return request != null && request.move().equals("domain");
    }

    // Overrides the native move roll while a forced Gojo request is active.
    public static int selectGojo(int original, int ordinal) {
        Request request = FORCED.get();
        if (request == null || request.sukuna()) return original;
        // Example: a forced "Lapse Blue" yields 1 for ordinal 0 and 2 for ordinal 3, while "Hollow
        // Purple" does the reverse; ordinal 4 always yields 1 and other ordinals keep the native
        // value.
        return switch (ordinal) {
            case 0 -> request.move().equals("Lapse Blue") ? 1 : 2;
            case 3 -> request.move().equals("Hollow Purple") ? 1 : 2;
            case 4 -> 1;
            default -> original;
        };
    }

    // Overrides the native move roll while a forced Sukuna request is active.
    public static int selectSukuna(int original, int ordinal) {
        Request request = FORCED.get();
        if (request == null || !request.sukuna()) return original;
        // Same scheme for Sukuna: "Dismantle" gives 1 at ordinal 0, "Cleave" gives 1 at ordinal 2,
        // ordinal 4 always gives 1, and others stay unchanged.
        return switch (ordinal) {
            case 0 -> request.move().equals("Dismantle") ? 1 : 2;
            case 2 -> request.move().equals("Cleave") ? 1 : 2;
            case 4 -> 1;
            default -> original;
        };
    }

    // Only trusts the cursedfate jar whose SHA-256 matches the audited build.
    public static boolean auditedNativeVersion() {
        if (auditedJar != null) return auditedJar;
        try {
            var file = ModList.get().getModFileById("cursedfate");
            // A missing mod returns false without caching, so later calls look again.
            if (file == null) return false;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input =
                    Files.newInputStream(file.getFile().getFilePath())) {
                // Streams the jar in 8192-byte chunks so the whole file is never held in memory at
                // once.
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    digest.update(buffer, 0, read);
                }
            }
            auditedJar = HexFormat.of()
                .formatHex(digest.digest())
                .equals("21d7fba264f1be6ed8edfa174156d070fa05138686b83026fb5110ebffd057f7");
        } catch (IOException | NoSuchAlgorithmException | RuntimeException ignored) {
            // Any read, digest or runtime failure caches false, so the check is not retried.
            auditedJar = false;
        }
        return auditedJar;
    }

    private static Class<?> npcProcedure(boolean sukuna) {
        try {
            // Without a matching hash this method returns before loading the procedure class.
            if (!auditedNativeVersion()) return null;
            Class<?> type = Class.forName(
                sukuna ? SUKUNA_PROCEDURE : PROCEDURE);
            String marker = sukuna
                ? "speechfate$sukunaRouteAvailable"
                : "speechfate$gojoRouteAvailable";
            // Matches by name prefix, so any static no-argument boolean method whose name starts
            // with the marker qualifies, and the first one found is used.
            Method hook = Arrays.stream(type.getDeclaredMethods())
                .filter(method -> method.getName().startsWith(marker)
                    && method.getParameterCount() == 0
                    && method.getReturnType() == boolean.class
                    && Modifier.isStatic(
                        method.getModifiers()))
                .findFirst().orElse(null);
            if (hook == null || !hook.trySetAccessible()) return null;
            // The class is returned only when the hook reports true; a false result, a refused
            // accessibility change or any reflective failure all give null.
            return Boolean.TRUE.equals(hook.invoke(null)) ? type : null;
        } catch (ReflectiveOperationException | LinkageError
                | RuntimeException ignored) {
            return null;
        }
    }

    private static boolean nativeDomainCondition(LivingEntity target)
            throws ReflectiveOperationException {
        var level = target.m_9236_();
        Class<?> map = Class.forName(
            "cursedfate.network.CursedfateModVariables$MapVariables");
        Object vars = map.getMethod("get", LevelAccessor.class)
            .invoke(null, level);
        // Either the world-wide DisableNPCDomains flag or the NPC's own DomainUsed flag rules the
        // domain out before anything else is asked.
        if (map.getField("DisableNPCDomains").getBoolean(vars)
                || target.getPersistentData().m_128471_("DomainUsed")) {
            return false;
        }
        boolean nearby = (boolean) Class.forName(
                "cursedfate.procedures.ReturnPlayerInDomainProcedure")
            .getMethod("execute",
                LevelAccessor.class, double.class, double.class,
                double.class)
            .invoke(null, level, target.m_20185_(), target.m_20186_(),
                target.m_20189_());
        // Otherwise the condition holds when the native procedure reports true at the target's
        // position, or when m_21223_ is under 65% of m_21233_: 60 against 100 passes (60 < 65),
        // while 70 does not.
        return nearby
            || target.m_21223_() < target.m_21233_() * 0.65f;
    }

    public static boolean supports(
            ServerPlayer caster,
            LivingEntity target,
            String phrase) {
        // Null from rejection means every check passed.
        return rejection(caster, target, phrase) == null;
    }

    public static String rejection(
            ServerPlayer caster,
            LivingEntity target,
            String phrase) {
        // The undirected form can pass only through the private-owner branch, because the LAN
        // branch needs directed.
        return rejection(caster, target, phrase, false);
    }

    private static String rejection(
            ServerPlayer caster,
            LivingEntity target,
            String phrase,
            boolean directed) {
        // Players skip all NPC checks and rely on the bridge alone.
        if (target instanceof ServerPlayer player) {
            return CursedFateBridge.supportsSpeechTechnique(player, phrase)
                ? null
                : "PLAYER_MOVE_UNAVAILABLE";
        }
        if (!(target instanceof Mob mob)) return "NO_NPC_ADAPTER";

        // Exact class-name match, so subclasses of the two NPC classes are refused.
        boolean sukuna = target.getClass().getName().equals(SUKUNA);
        if (!sukuna && !target.getClass().getName().equals(GOJO)) {
            return "NO_NPC_ADAPTER";
        }
        var server = caster.m_20194_();
        // privateOwner needs m_6982_ and m_6992_ both false and m_7779_ true for the caster's
        // m_36316_. lanDirected instead needs m_6992_ true, a directed call, m_129799_ true and
        // the speechMultiplayer config.
        boolean privateOwner = server != null
            && !server.m_6982_() && !server.m_6992_()
            && server.m_7779_(caster.m_36316_());
        boolean lanDirected = server != null
            && !server.m_6982_() && server.m_6992_()
            && directed
            && server.m_129799_()
            && ChantDamageConfig.speechMultiplayer();
        if (!privateOwner && !lanDirected) return "NPC_PRIVATE_WORLD_ONLY";
        // Only the target's own domain phrase is mapped, so "Unlimited Void" sent to Sukuna stays
        // unmapped and fails the set check below.
        String expected = CursedSpeechCommands.techniqueMove(phrase);
        if (expected.equals(sukuna
                ? "Malevolent Shrine"
                : "Unlimited Void")) {
            expected = "domain";
        }
        var moves = sukuna
            ? Set.of("Dismantle", "Cleave", "Spiderweb", "domain")
            : Set.of(
                "Lapse Blue", "Reversal Red", "Hollow Purple", "domain");
        if (!moves.contains(expected)) {
            return "NPC_MOVE_UNAVAILABLE";
        }

        var data = mob.getPersistentData();
        // An active domain or a positive LapseBlueWait means the NPC is mid-move.
        if (data.m_128471_("NPCDomainExpansionBool")
                || data.m_128459_("LapseBlueWait") > 0) {
            return "NPC_BUSY";
        }
        // Both NPC kinds share the SpeechFateForcedGojoUntil key that cast stamps after a success.
        if (data.m_128454_("SpeechFateForcedGojoUntil")
                > caster.m_284548_().m_46467_()) {
            return "NPC_COOLDOWN";
        }
        var disabled = ForgeRegistries.MOB_EFFECTS.getValue(
            new ResourceLocation("cursedfate", "ability_disable"));
        // If the effect is not registered, this check is skipped rather than failing.
        if (disabled != null && target.m_21023_(disabled)) {
            return "NPC_TECHNIQUE_DISABLED";
        }
        try {
            // The native condition must match the request: a domain request needs it true and any
            // other move needs it false, so "Cleave" is refused while Sukuna would already qualify
            // for a domain.
            if (nativeDomainCondition(target) != expected.equals("domain")) {
                return "NPC_NATIVE_DOMAIN_CONDITION";
            }
        } catch (ReflectiveOperationException | LinkageError
                | RuntimeException ignored) {
            return "NPC_DOMAIN_CHECK_FAILED";
        }
        if (!auditedNativeVersion()) return "NPC_BUILD_UNVERIFIED";
        // npcProcedure repeats the hash check, which after the first call only reads the cached
        // result.
        if (npcProcedure(sukuna) == null) return "NPC_ROUTE_HOOK_UNAVAILABLE";
        return null;
    }

    public static boolean directedNpcAttack(
            ServerPlayer caster,
            Mob actor,
            LivingEntity victim) {
        // Refuses unless the m_20280_ value is at most 256, m_142582_ holds and the actor's
        // m_5448_ is already this victim.
        if (actor.m_20280_(victim) > 256.0D
                || !actor.m_142582_(victim)
                || actor.m_5448_() != victim) return false;
        // Each NPC kind gets one fixed phrase; any other actor class yields null and returns
        // false.
        String phrase = actor.getClass().getName()
                .equals("cursedfate.entity.ShinjukuShowdownSukunaaEntity")
            ? "use dismantle"
            : actor.getClass().getName().equals(
                "cursedfate.entity.ShinjukuShowdownGojoaEntity")
                ? "use reversal red"
                : null;
        if (phrase == null) return false;
        String reason = rejection(caster, actor, phrase, true);
        if (reason != null) {
            // Cooldown and busy rejections are never logged; other reasons are logged only on
            // ticks where f_19797_ is a multiple of 100, which keeps the log volume down.
            if (!reason.equals("NPC_COOLDOWN")
                    && !reason.equals("NPC_BUSY")
                    && actor.f_19797_ % 100 == 0) {
                LogUtils.getLogger().info(
                    "SpeechFate: directed NPC attack rejected: {}",
                    reason);
            }
            return false;
        }
        // Aims the actor at a point half of the victim's m_20206_ above its m_20182_, then aligns
        // m_5616_ and m_5618_ with m_146908_ before casting.
        actor.m_7618_(EntityAnchorArgument.Anchor.EYES,
            victim.m_20182_().m_82520_(
                0.0D, victim.m_20206_() * 0.5D, 0.0D));
        actor.m_5616_(actor.m_146908_());
        actor.m_5618_(actor.m_146908_());
        // Passing directed as true lets rejection accept the LAN branch.
        boolean started = cast(caster, actor, phrase, true);
        if (started) {
            LogUtils.getLogger().info(
                "SpeechFate: directed NPC attack initiated: {}",
                phrase);
        }
        return started;
    }

    public static boolean cast(
            ServerPlayer caster,
            LivingEntity target,
            String phrase) {
        return cast(caster, target, phrase, false);
    }

    private static boolean cast(
            ServerPlayer caster,
            LivingEntity target,
            String phrase,
            boolean directed) {
        // The checks are run again here, so public callers cannot skip them.
        if (rejection(caster, target, phrase, directed) != null) return false;
        if (target instanceof ServerPlayer player) {
            return CursedFateBridge.forceSpeechTechnique(player, phrase);
        }
        // rejection has already confirmed the class is one of the two NPCs, so anything that is
        // not Sukuna is Gojo.
        boolean sukuna = target.getClass().getName().equals(SUKUNA);
        Class<?> type = npcProcedure(sukuna);
        if (type == null) return false;

        // Same mapping as in rejection; the two must stay in step, or an accepted phrase could
        // force a different move.
        String move = CursedSpeechCommands.techniqueMove(phrase);
        if (move.equals(sukuna
                ? "Malevolent Shrine"
                : "Unlimited Void")) {
            move = "domain";
        }
        // Set before invoking so that roll hooks called during execute on this thread can read it.
        FORCED.set(new Request(move, sukuna));
        try {
            // Invoked at the target's position with the target as the entity argument, using the
            // caster's m_284548_ as the level.
            Method execute = type.getMethod(
                "execute", LevelAccessor.class,
                double.class, double.class, double.class, Entity.class);
            execute.invoke(null, caster.m_284548_(),
                target.m_20185_(), target.m_20186_(), target.m_20189_(),
                target);
            // A forced domain that left neither NPCDomainExpansionBool nor DomainUsed set counts
            // as a failure and stamps no cooldown, so it can be tried again at once.
            if (forcingDomain()
                    && !target.getPersistentData()
                        .m_128471_("NPCDomainExpansionBool")
                    && !target.getPersistentData().m_128471_("DomainUsed")) {
                return false;
            }
            // Blocks further forced casts on this NPC for 200 ticks.
            target.getPersistentData().m_128356_(
                "SpeechFateForcedGojoUntil",
                caster.m_284548_().m_46467_() + 200L);
            return true;
        } catch (ReflectiveOperationException | LinkageError
                | RuntimeException ignored) {
            return false;
        } finally {
            // Cleared even on failure, so later native rolls on this thread run unmodified.
            FORCED.remove();
        }
    }

    /**
     * Holds static methods only, so no instances are created.
     */
    private SpeechTechniqueTargets() {}
}
