/*
 * Builds the list of innate moves a player's technique would show by running the native menu
 * procedure against a throwaway ArmorStand. During that run, a thread-local Scope makes capability
 * lookups for the stand return a freshly built shadow copy of the player's key variables.
 * replacement() and suppressSync() act only while a scope is active on the calling thread, and
 * query() installs the scope and always removes it. Results are cached by technique, mastery, RCT
 * flag and fingers. Blank descriptions are then filled from a reference map built by probing every
 * discovered technique with fixed values.
 */
package dev.sandy.cursedchant.compat;

import com.mojang.logging.LogUtils;

import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.NativeMoveMetadata;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Captures Cursedfate's innate menu for a state snapshot without changing the
 * player's live capability. A short-lived proxy answers only the capability
 * reads made by GoToInnateProcedure and AbilityReturnDescrisionProcedure.
 */
public final class NativeMenuProbe {
    private NativeMenuProbe() {}

    /**
     * The four values copied into the shadow; players with equal values share one cached menu.
     */
    private record Key(String technique, double mastery, boolean rct, double fingers) {}
    private static final Map<Key, List<NativeMoveMetadata.Move>> CACHE = new ConcurrentHashMap<>();
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();
    /**
     * warned limits logging to the first probe failure. descriptions stays null until a
     * server-tick call builds it; an empty result is kept as well and is never rebuilt.
     */
    private static boolean warned;
    private static volatile Map<String, List<String>> descriptions;

    /**
     * Links one probe entity and capability to the shadow object. reads counts redirected lookups,
     * so query can tell whether the procedure consulted the shadow at all.
     */
    private static final class Scope {
        final Entity entity;
        final Capability<?> capability;
        final Object shadow;
        final LazyOptional<?> optional;
        int reads;
        Scope(Entity entity, Capability<?> capability, Object shadow) {
            this.entity = entity;
            this.capability = capability;
            this.shadow = shadow;
            // One LazyOptional per scope, invalidated in query's finally block when the probe
            // ends.
            optional = LazyOptional.of(() -> shadow);
        }
    }

    public static LazyOptional<?> replacement(Entity entity, Capability<?> capability) {
        Scope scope = ACTIVE.get();
        // Entity and capability are matched by identity, so only the probe's own capability is
        // redirected; every other lookup, and every other thread, gets null.
        if (scope == null || scope.entity != entity || scope.capability != capability) return null;
        scope.reads++;
        return scope.optional;
    }

    public static boolean suppressSync(Object variables) {
        Scope scope = ACTIVE.get();
        // True only for the exact shadow instance of this thread's active scope. The shadow is
        // always newly constructed, so the player's own variables object never matches.
        return scope != null && scope.shadow == variables;
    }

    /**
     * Looks for a static, no-argument boolean method whose name starts with the prefix and which
     * returns true when invoked. Methods that cannot be made accessible are passed over, and an
     * exception thrown by invoke propagates to the caller.
     */
    private static boolean marker(Class<?> type, String prefix) throws ReflectiveOperationException {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().startsWith(prefix) && method.getParameterCount() == 0
                    && method.getReturnType() == boolean.class && Modifier.isStatic(method.getModifiers())
                    && method.trySetAccessible() && Boolean.TRUE.equals(method.invoke(null))) {
                return true;
            }
        }
        return false;
    }

    /** Returns null when an uncached menu cannot be probed on the current thread. */
    public static List<NativeMoveMetadata.Move> read(ServerPlayer player, Object variables) {
        // An empty list means there is nothing to show, while null means the menu could not be
        // probed right now.
        if (variables == null) return List.of();
        Key key = new Key(NativeFields.safeText(variables, "Technique"),
                NativeFields.number(variables, "InnateMastery"),
                NativeFields.flag(variables, "RCTUnlocked"),
                NativeFields.number(variables, "FingersEaten"));
        if (key.technique().isBlank()) return List.of();
        List<NativeMoveMetadata.Move> cached = CACHE.get(key);
        // serverTick requires m_20194_() to be non-null, m_18695_() to be true, and no probe
        // already running on this thread, which keeps one probe from starting inside another.
        boolean serverTick = player.m_20194_() != null
                && player.m_20194_().m_18695_()
                && ACTIVE.get() == null;
        if (cached == null) {
            // Uncached keys are probed only under those conditions and when
            // SpeechTechniqueTargets.auditedNativeVersion() agrees. A failed probe is not cached,
            // so it is tried again on a later call.
            if (!serverTick || !SpeechTechniqueTargets.auditedNativeVersion()) return null;
            cached = query(player, variables, key);
            if (cached == null) {
                return null;
            }
            // Clearing the whole map at 256 entries bounds its size; later calls fill it again.
            if (CACHE.size() >= 256) CACHE.clear();
            CACHE.put(key, cached);
        }
        // When every move already has a description, the reference pass is skipped entirely.
        if (cached.stream().noneMatch(move -> move.description().isBlank())) {
            return cached;
        }
        // The reference map is built at most once and only under server-tick conditions; other
        // callers get the cached moves with blanks left as they are.
        if (descriptions == null && serverTick) {
            descriptions = referenceDescriptions(player, variables);
        }
        Map<String, List<String>> reference = descriptions;
        if (reference == null || reference.isEmpty()) return cached;
        var resolved = new ArrayList<NativeMoveMetadata.Move>();
        for (var move : cached) {
            if (!move.description().isBlank()) { resolved.add(move); continue; }
            // Candidates are descriptions from moves of any technique with the same normalized
            // name. The first candidate is used only if every candidate agrees with it on
            // offensive and range; e.g. two same-named moves with different range values leave the
            // description blank.
            var candidates = reference.getOrDefault(ChantEngine.normalize(move.name()), List.of());
            String description = candidates.isEmpty() ? "" : candidates.get(0);
            if (candidates.stream().anyMatch(candidate ->
                    NativeMoveMetadata.offensive(move.name(), candidate)
                            != NativeMoveMetadata.offensive(move.name(), candidates.get(0))
                            || NativeMoveMetadata.range(candidate)
                            != NativeMoveMetadata.range(candidates.get(0)))) description = "";
            // The new Move keeps the id, slot and name and carries only the chosen description.
            resolved.add(new NativeMoveMetadata.Move(move.id(), move.menuSlot(), move.name(), description));
        }
        return List.copyOf(resolved);
    }

    private static Map<String, List<String>> referenceDescriptions(ServerPlayer player, Object variables) {
        var result = new LinkedHashMap<String, List<String>>();
        for (String technique : nativeTechniques()) {
            // Each technique is probed with fixed values: mastery 100, RCT unlocked and 20
            // fingers. These probes reuse existing CACHE entries but never add to it.
            var key = new Key(technique, 100.0D, true, 20.0D);
            var moves = CACHE.get(key);
            if (moves == null) moves = query(player, variables, key);
            if (moves == null) continue;
            for (var move : moves) {
                if (!move.description().isBlank()) {
                    var name = ChantEngine.normalize(move.name());
                    // Descriptions are grouped by normalized name in technique order, so a list's
                    // first entry comes from the earliest technique that has that move.
                    result.computeIfAbsent(name, ignored -> new ArrayList<>()).add(move.description());
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Collects technique names from GoToInnateProcedure's execute method by matching a GETFIELD of
     * the String field Technique, then a string constant, then a call to String.equals; the
     * constant is taken as a name.
     */
    private static List<String> nativeTechniques() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        try {
            var info = ModList.get().getModFileById("cursedfate");
            try (var zip = new ZipFile(info.getFile().getFilePath().toFile());
                 var in = zip.getInputStream(zip.getEntry(
                         "cursedfate/procedures/GoToInnateProcedure.class"))) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override public MethodVisitor visitMethod(int access,
                            String name, String desc, String signature, String[] exceptions) {
                        if (!name.equals("execute")) return null;
                        return new MethodVisitor(Opcodes.ASM9) {
                            boolean technique; String candidate;
                            @Override public void visitFieldInsn(int opcode, String owner,
                                    String name, String desc) {
                                // Every field instruction resets the state; only a GETFIELD of a
                                // String field named Technique arms the next step.
                                technique = opcode == Opcodes.GETFIELD
                                        && name.equals("Technique")
                                        && desc.equals("Ljava/lang/String;");
                                candidate = null;
                            }
                            @Override public void visitLdcInsn(Object value) {
                                // A string constant right after that read becomes the candidate;
                                // any other constant clears both flags.
                                candidate = technique && value instanceof String text ? text : null;
                                technique = false;
                            }
                            @Override public void visitMethodInsn(int opcode, String owner,
                                    String name, String desc, boolean iface) {
                                // Any method call ends the pattern. Only String.equals with a
                                // non-blank candidate of at most 80 characters records it, and the
                                // LinkedHashSet collapses duplicates.
                                if (candidate != null && owner.equals("java/lang/String")
                                        && name.equals("equals") && !candidate.isBlank()
                                        && candidate.length() <= 80) names.add(candidate);
                                technique = false; candidate = null;
                            }
                        };
                    }
                }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (IOException | RuntimeException | LinkageError exception) {
            // Failures are logged, and any names gathered before the failure are still returned,
            // possibly none.
            LogUtils.getLogger().warn(
                    "SpeechFate: native technique-name discovery unavailable", exception);
        }
        return List.copyOf(names);
    }

    private static List<NativeMoveMetadata.Move> query(ServerPlayer player, Object variables, Key key) {
        Scope scope = null;
        try {
            Class<?> menu = Class.forName("cursedfate.procedures.GoToInnateProcedure");
            Class<?> descriptionProcedure = Class.forName("cursedfate.procedures.AbilityReturnDescrisionProcedure");
            // All three classes must expose a marker returning true before anything is executed;
            // otherwise the result is null and nothing is logged.
            if (!marker(menu, "speechfate$menuProbeAvailable")
                    || !marker(descriptionProcedure, "speechfate$menuProbeAvailable")
                    || !marker(variables.getClass(), "speechfate$menuSyncAvailable")) return null;
            Class<?> owner = Class.forName("cursedfate.network.CursedfateModVariables");
            Capability<?> capability = (Capability<?>) owner.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            // The shadow needs a public no-argument constructor. Only the four key fields are
            // copied in, and every other field keeps its constructor default.
            Object shadow = variables.getClass().getConstructor().newInstance();
            if (!NativeFields.setText(shadow, "Technique", key.technique())
                    || !NativeFields.setNumber(shadow, "InnateMastery", key.mastery())
                    || !NativeFields.setFlag(shadow, "RCTUnlocked", key.rct())
                    || !NativeFields.setNumber(shadow, "FingersEaten", key.fingers())) {
                return null;
            }
            // A new ArmorStand in the player's m_284548_() level is the probe, so lookups for the
            // player's own entity are never redirected.
            Entity probe = new ArmorStand(EntityType.f_20529_, player.m_284548_());
            scope = new Scope(probe, capability, shadow);
            // ACTIVE must be set before execute so replacement() can redirect the probe's lookups;
            // the finally block clears it even when the run fails.
            ACTIVE.set(scope);
            menu.getMethod("execute", LevelAccessor.class, Entity.class)
                    .invoke(null, player.m_284548_(), probe);
            // If no lookup was redirected, or the shadow's Menu is not Innate afterwards, the run
            // is treated as unusable.
            if (scope.reads == 0 || !NativeFields.safeText(shadow, "Menu").equals("Innate")) return null;
            Method describe = descriptionProcedure.getMethod("execute", Entity.class, double.class);
            var moves = new ArrayList<NativeMoveMetadata.Move>();
            // Reads slots 1 to 6 from MenuAbilitySlotId and AbilityMenuDescribsion. A slot whose
            // unlockedName is blank is skipped, so the list can be shorter than six and slot
            // numbers can have gaps.
            for (int slot = 1; slot <= 6; slot++) {
                int id = (int) NativeFields.number(shadow, "MenuAbilitySlotId" + slot);
                String name = NativeMoveMetadata.unlockedName(
                        id, NativeFields.safeText(shadow, "AbilityMenuDescribsion" + slot));
                if (name.isBlank()) continue;
                if (!NativeFields.setNumber(shadow, "AbilityToBind", id)) return null;
                StringBuilder description = new StringBuilder();
                for (int line = 1; line <= 3; line++) {
                    description.append(NativeMoveMetadata.plain(
                            (String) describe.invoke(null, probe, (double) line))).append(' ');
                }
                moves.add(new NativeMoveMetadata.Move(id, slot, name, description.toString().trim()));
            }
            return List.copyOf(moves);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Only the first failure is logged. Every failure returns null, so read() neither
            // caches it nor shows it.
            if (!warned) {
                warned = true;
                LogUtils.getLogger().warn(
                        "SpeechFate: native innate menu discovery unavailable", exception);
            }
            return null;
        } finally {
            // Removing the scope and invalidating its optional end the redirect, so anything still
            // holding the returned LazyOptional finds it empty.
            ACTIVE.remove();
            if (scope != null) scope.optional.invalidate();
        }
    }
}
