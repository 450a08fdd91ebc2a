/*
 * Reads and writes another mod's per-player capability object through reflection and NativeFields,
 * and turns it into records and simple queries for the chant, menu and speech features. A chant
 * cast is armed by saving the native fields in a CastSnapshot and writing chant fields. It is then
 * settled by comparing the live fields with the snapshot, which either charges extra Focus or
 * rolls the chant back. Speech and domain triggers press a native key method reflectively and
 * store a DomainPending in DOMAIN_PENDING; tickDomain releases the key a few ticks later, and
 * DOMAIN_VERIFY keeps polling for proof that a domain opened. Static maps keyed by player UUID
 * hold this per-player state, leave and onClone clear it, and nearly every write ends with sync.
 */
package dev.sandy.cursedchant;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.sandy.cursedchant.compat.NativeAddonChants;
import dev.sandy.cursedchant.compat.NativeFields;
import dev.sandy.cursedchant.compat.NativeMenuProbe;
import dev.sandy.cursedchant.core.AddonChantCatalog;
import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.ChantProgression;
import dev.sandy.cursedchant.core.CursedSpeechCommands;
import dev.sandy.cursedchant.core.FocusBudget;
import dev.sandy.cursedchant.core.NativeAbilityCompatibility;
import dev.sandy.cursedchant.core.NativeCastGate;
import dev.sandy.cursedchant.core.NativeCastProbe;
import dev.sandy.cursedchant.core.NativeChantCatalog;
import dev.sandy.cursedchant.core.NativeDomainRoute;
import dev.sandy.cursedchant.core.NativeInnateCatalog;
import dev.sandy.cursedchant.core.NativeMoveMetadata;
import dev.sandy.cursedchant.core.SpeechAttackPlan;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CursedFateBridge {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Each of these flags lets its matching warning log only once for the whole process:
     * compareAndSet(false, true) succeeds for exactly one caller, so a failure that repeats every
     * tick does not flood the log.
     */
    private static final AtomicBoolean WARNED_CAPABILITY = new AtomicBoolean();
    private static final AtomicBoolean WARNED_SYNC = new AtomicBoolean();
    private static final AtomicBoolean WARNED_DOMAIN_RELEASE = new AtomicBoolean();
    private static final AtomicBoolean WARNED_FOCUS_WRITE = new AtomicBoolean();
    private static final AtomicBoolean WARNED_DAMAGE_REFRESH = new AtomicBoolean();
    /**
     * Cached capability handle, filled lazily by playerVariables. It is volatile so a value cached
     * on one thread is seen by others; if two threads race, both do the same lookup and store the
     * same field value.
     */
    private static volatile Capability<?> nativeCapability;

    private CursedFateBridge() {}

    /**
     * slot is a native slot 1 to 22 for equipped moves; menu code also uses editor slots, values
     * above 1000 that editorOnlySlot recognises, and 0 for locked entries.
     */
    public record Move(int slot, int nativeId, String label) {}
    /**
     * bound is false for editor-only slots and for catalog entries not yet equipped; lockReason is
     * empty for moves that came from menuMoves.
     */
    public record MenuEntry(Move move, boolean unlocked, boolean bound, String lockReason) {}
    /**
     * ready is false only when no capability object could be read, and the other fields then hold
     * zero or empty defaults.
     */
    public record State(boolean ready, boolean battle, boolean chantUnlocked, int focus,
                        String technique, List<Move> equipped) {}

    /**
     * Looks up the capability once by class and field name, caches it, and returns this player's
     * capability instance. A missing class or field, a failed cast or any runtime error logs one
     * warning and returns null, so every caller has to cope with a null result.
     */
    private static Object playerVariables(Entity player) {
        try {
            Capability<?> capability = nativeCapability;
            if (capability == null) {
                Class<?> holder = Class.forName("cursedfate.network.CursedfateModVariables");
                capability = (Capability<?>)
                        holder.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
                nativeCapability = capability;
            }
            // A player without the capability attached gets null from orElse rather than an
            // exception.
            return player.getCapability(capability).orElse(null);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            if (WARNED_CAPABILITY.compareAndSet(false, true)) {
                LOGGER.warn("Could not read Cursed Fate player data", ex);
            }
            return null;
        }
    }

    /**
     * Builds a State snapshot; with no capability it returns a not-ready State with focus 0 and no
     * moves, so callers check ready() before trusting the other fields.
     */
    public static State read(ServerPlayer player) {
        Object vars = playerVariables(player);
        if (vars == null) {
            return new State(false, false, false, 0, "", List.of());
        }
        String tech = String.valueOf(NativeFields.value(vars, "Technique"));
        // Focus is floored and then clamped to 0..3: 2.7 gives 2, 4.2 gives 3, and -0.5 floors to
        // -1 and becomes 0. NaN passes through min and max unchanged and the int cast turns it
        // into 0.
        int focus = (int) Math.max(0,
                Math.min(3.0, Math.floor(NativeFields.number(vars, "Focus"))));
        List<Move> moves = new ArrayList<>();
        // Walks every native slot 1 to 22 and keeps the ones that hold a positive id other than 15
        // whose AbilityChantFlow value NativeAbilityCompatibility.chant accepts.
        for (int slot = 1; slot <= 22; slot++) {
            int id = (int) NativeFields.number(vars, "AbilityNum" + slot);
            double flow = NativeFields.number(vars, "AbilityChantFlow" + slot);
            if (id > 0 && id != 15
                    && NativeAbilityCompatibility.chant(flow)) {
                String label = tech + " / equipped slot " + slot + " (ID " + id + ")";
                // For addon ids 113 to 118 the catalog entry, when there is one, replaces the
                // generic label and hides the move until InnateMastery meets its unlock rule.
                // Without catalog metadata the generic "slot N (ID id)" label is kept.
                if (id >= 113 && id <= 118) {
                    AddonChantCatalog.Move metadata = addonCatalog(player, vars).get(id);
                    if (metadata != null) {
                        if (!metadata.unlocked(NativeFields.number(vars, "InnateMastery"))) continue;
                        label = metadata.name();
                    }
                }
                moves.add(new Move(slot, id, label));
            }
        }
        // Chant counts as unlocked at CEMastery 40 or more; List.copyOf makes the equipped list
        // unmodifiable for callers.
        return new State(true, NativeFields.flag(vars, "CombatMode"),
                NativeFields.number(vars, "CEMastery") >= 40.0,
                focus, tech, List.copyOf(moves));
    }

    /**
     * Returns the equipped chant moves first, keeping only the first slot per native id, and then
     * every editable catalog move and unlocked addon chant move that is not already equipped. An
     * empty list means no capability.
     */
    public static List<Move> menuMoves(ServerPlayer player) {
        State state = read(player);
        if (!state.ready()) return List.of();
        List<Move> all = new ArrayList<>();
        Set<Integer> boundChantIds = new HashSet<>();
        for (Move m : state.equipped()) {
            if (boundChantIds.add(m.nativeId())) all.add(m);
        }

        Object vars = playerVariables(player);
        List<NativeChantCatalog.Available> editable = NativeChantCatalog.editable(state.technique(),
                NativeFields.number(vars, "InnateMastery"),
                NativeFields.flag(vars, "RCTUnlocked"),
                NativeFields.number(vars, "FingersEaten"));
        // Copied into a new ArrayList so that addon moves can be appended without changing the
        // list the catalog returned.
        editable = new ArrayList<>(editable);
        for (AddonChantCatalog.Move move : addonChantMoves(player, vars)) {
            editable.add(new NativeChantCatalog.Available(move.id(), move.name()));
        }
        // Moves whose id already has a chant-enabled binding were added above and are skipped
        // here.
        for (NativeChantCatalog.Available skill : editable) {
            if (boundChantIds.contains(skill.nativeId())) continue;
            // Looks for the first slot bound to this id with any flow. Because ids bound with
            // chant flow were skipped above, a slot found here holds the move without chant mode.
            int boundSlot = 0;
            for (int slot = 1; slot <= 22; slot++) {
                if ((int) NativeFields.number(vars, "AbilityNum" + slot) == skill.nativeId()) {
                    boundSlot = slot;
                    break;
                }
            }
            // For example, with technique "T" and the move found in slot 4, the label reads "T /
            // Name (slot 4: enable native Chant mode)"; when no slot holds it, the label ends with
            // "(unbound: equip to cast)".
            String label = state.technique() + " / " + skill.name()
                    + (boundSlot == 0
                    ? " (unbound: equip to cast)"
                    : " (slot " + boundSlot + ": enable native Chant mode)");
            all.add(new Move(skill.editorSlot(), skill.nativeId(), label));
        }
        return List.copyOf(all);
    }

    /**
     * Builds menu entries in a fixed order: native innate skills that support chant, then
     * chantable addon moves, then any remaining moves from menuMoves. Live moves keep their slot
     * and bound state and take the catalog's display name.
     */
    public static List<MenuEntry> menuEntries(ServerPlayer player) {
        State state = read(player);
        if (!state.ready()) return List.of();
        Map<Integer, MenuEntry> byId = new LinkedHashMap<>();
        for (Move m : menuMoves(player)) {
            // putIfAbsent keeps the first move seen for each id, matching the de-duplication that
            // menuMoves already does for equipped moves.
            byId.putIfAbsent(m.nativeId(), new MenuEntry(m, true, !editorOnlySlot(m.slot()), ""));
        }

        List<MenuEntry> ordered = new ArrayList<>();
        Object vars = playerVariables(player);
        double mastery = innateMastery(player);
        for (NativeInnateCatalog.Skill skill :
                NativeInnateCatalog.forTechnique(state.technique())) {
            if (!NativeChantCatalog.supportsOriginalChant(
                    state.technique(), skill.nativeId())) continue;
            // Taking the live entry out of byId means that the leftovers appended at the end are
            // only moves that neither catalog listed.
            MenuEntry live = byId.remove(skill.nativeId());
            if (live != null) {
                ordered.add(new MenuEntry(new Move(live.move().slot(),
                        live.move().nativeId(), skill.name()), live.unlocked(),
                        live.bound(), live.lockReason()));
                continue;
            }
            boolean nativeUnlocked = NativeInnateCatalog.unlocked(state.technique(), skill,
                    mastery, NativeFields.flag(vars, "RCTUnlocked"),
                    NativeFields.number(vars, "FingersEaten"));
            String reason = nativeUnlocked
                    ? "Unlocked; equip with native Chant mode to use voice bonus"
                    : NativeInnateCatalog.lockReason(state.technique(), skill, mastery,
                    NativeFields.flag(vars, "RCTUnlocked"),
                    NativeFields.number(vars, "FingersEaten"));
            // An unlocked skill that is not equipped gets the editor-only slot 1000 + id, so id 42
            // becomes 1042, which editorOnlySlot accepts. A locked skill gets slot 0.
            int slot = nativeUnlocked ? 1000 + skill.nativeId() : 0;
            ordered.add(new MenuEntry(new Move(slot, skill.nativeId(), skill.name()),
                    nativeUnlocked, false, reason));
        }
        for (AddonChantCatalog.Move skill : addonCatalog(player, vars).values()) {
            if (!skill.chantable()) continue;
            MenuEntry live = byId.remove(skill.id());
            if (live != null) {
                ordered.add(new MenuEntry(new Move(live.move().slot(),
                        skill.id(), skill.name()), live.unlocked(), live.bound(), live.lockReason()));
                continue;
            }
            boolean unlocked = skill.unlocked(mastery);
            int slot = unlocked ? 1000 + skill.id() : 0;
            String reason = unlocked
                    ? "Unlocked; equip with native Chant mode to use voice bonus"
                    : "Requires innate mastery " + CursedSpeechCommands.addonMastery(skill.slot());
            ordered.add(new MenuEntry(new Move(slot, skill.id(), skill.name()),
                    unlocked, false, reason));
        }
        ordered.addAll(byId.values());
        return List.copyOf(ordered);
    }

    /**
     * Rebuilds the whole menuMoves list on every call and matches on slot, so this works for
     * native slots 1 to 22 and for editor slots alike.
     */
    public static boolean hasConfigurableMove(ServerPlayer player, int editorSlot) {
        return menuMoves(player).stream().anyMatch(m -> m.slot() == editorSlot);
    }

    /**
     * The test is strictly greater than 1000, so 1000 itself is not editor-only, while any 1000 +
     * id with id of 1 or more is.
     */
    public static boolean editorOnlySlot(int slot) {
        return slot > 1000;
    }

    public static boolean isBattleMode(Entity player) {
        return NativeFields.flag(playerVariables(player), "CombatMode");
    }

    public static String energyColorName(ServerPlayer player) {
        Object raw = NativeFields.value(playerVariables(player), "CursedEnergyColour");
        // Any value that is not a String, including a missing field, yields an empty name, which
        // energyColor maps to its default colour.
        return raw instanceof String s ? s.toLowerCase(Locale.ROOT) : "";
    }

    public static int energyColor(ServerPlayer player) {
        // Names not listed here, including the empty string, fall through to the light default
        // colour.
        return switch (energyColorName(player)) {
            case "red" -> 0xFF4C54;
            case "blue" -> 0x48B7FF;
            case "green" -> 0x48E695;
            case "pink" -> 0xFF7CCD;
            case "yellow" -> 0xFFE16B;
            case "purple" -> 0xC38BFF;
            case "black" -> 0xAAAAC2;
            default -> 0xE7E7F2;
        };
    }

    public static int nativeAbilityToCast(ServerPlayer p) {
        return (int) NativeFields.number(playerVariables(p), "AbilityToCast");
    }

    public static int boundNativeAbility(ServerPlayer p, int slot) {
        // Slots outside 1..22 return 0 without touching the capability.
        return slot < 1 || slot > 22 ? 0
                : (int) NativeFields.number(playerVariables(p), "AbilityNum" + slot);
    }

    public static double boundNativeCompatibility(ServerPlayer p, int slot) {
        return slot < 1 || slot > 22 ? 0.0
                : NativeFields.number(playerVariables(p), "AbilityChantFlow" + slot);
    }

    public static boolean boundNativeMaximumPredicate(ServerPlayer p, int slot) {
        return NativeAbilityCompatibility.maximumForBoundSlot(slot,
                boundNativeCompatibility(p, slot));
    }

    public static int currentCastSlot(ServerPlayer p) {
        // A held slot outside 1..22, including the 0 that the native code appears to use for none,
        // is reported as 0.
        int slot = (int) NativeFields.number(playerVariables(p), "AbilityNumHeld");
        return slot >= 1 && slot <= 22 ? slot : 0;
    }

    /**
     * A hold counts only when the global holdability flag and the per-key flag for the slot's
     * physical key are both set; a slot that maps to no key (key of 0 or less) never counts as
     * held.
     */
    public static boolean nativeHoldActive(ServerPlayer p, int equippedSlot) {
        if (equippedSlot < 1 || equippedSlot > 22) return false;
        Object vars = playerVariables(p);
        if (vars == null || !NativeFields.flag(vars, "holdability")) return false;
        int key = NativeAbilityCompatibility.physicalKey(equippedSlot);
        return key > 0 && NativeFields.flag(vars, "holdability" + key);
    }

    public static double ceMastery(ServerPlayer p) {
        return NativeFields.number(playerVariables(p), "CEMastery");
    }

    public static double playerLevel(ServerPlayer p) {
        return NativeFields.number(playerVariables(p), "Level");
    }

    public static int maxChantStage(ServerPlayer p) {
        return ChantProgression.maxStage(ceMastery(p), playerLevel(p));
    }

    public static String gradeName(ServerPlayer p) {
        // The value is truncated to an int, so 1.9 reads as Grade 1 and anything outside 0..5
        // reads as Unknown.
        return switch ((int) NativeFields.number(playerVariables(p), "CurrentGrade")) {
            case 0 -> "Special Grade";
            case 1 -> "Grade 1";
            case 2 -> "Grade 2";
            case 3 -> "Grade 3";
            case 4 -> "Grade 4";
            case 5 -> "Ungraded";
            default -> "Unknown";
        };
    }

    public static boolean hasMove(State s, int slot) {
        return s.equipped().stream().anyMatch(m -> m.slot() == slot);
    }

    /**
     * Clears every slot bound to id 15 by zeroing its id and, only when that write worked, its
     * chant flow. It returns how many slots changed and syncs once at the end if any did.
     */
    public static int suppressLegacyChantSlot(ServerPlayer player) {
        Object vars = playerVariables(player);
        if (vars == null) return 0;
        int removed = 0;
        for (int slot = 1; slot <= 22; slot++) {
            String key = "AbilityNum" + slot;
            if ((int) NativeFields.number(vars, key) == 15
                    && NativeFields.setNumber(vars, key, 0)) {
                NativeFields.setNumber(vars, "AbilityChantFlow" + slot, 0);
                removed++;
            }
        }
        if (removed > 0) sync(vars, player);
        return removed;
    }

    /**
     * Values captured at arm time so settle and restore can tell whether the native cast fired and
     * can put the chant fields back. appliedBoost is the ChantDamageBoost value that
     * armPreparedCast writes.
     */
    public record CastSnapshot(int slot, int stages, double beforeFocus, double beforeEnergy,
                               double beforeCooldown, double beforeChantNum,
                               double previousBoost, double previousNumber,
                               double previousTickDown, boolean previousChant,
                               String previousText1, String previousText2, String previousText3,
                               String nativeTechnique, int nativeAbilityId,
                               boolean maximumOutputAtPress, double outputAtPress,
                               double appliedBoost) {
        /**
         * Convenience constructor that derives appliedBoost from
         * ChantEngine.damageMultiplier(stages); armPreparedCast uses the canonical constructor
         * with ChantDamageConfig.multiplier instead.
         */
        public CastSnapshot(int slot, int stages, double beforeFocus, double beforeEnergy,
                            double beforeCooldown, double beforeChantNum,
                            double previousBoost, double previousNumber,
                            double previousTickDown, boolean previousChant,
                            String previousText1, String previousText2, String previousText3,
                            String nativeTechnique, int nativeAbilityId,
                            boolean maximumOutputAtPress, double outputAtPress) {
            this(slot, stages, beforeFocus, beforeEnergy, beforeCooldown, beforeChantNum,
                    previousBoost, previousNumber, previousTickDown, previousChant,
                    previousText1, previousText2, previousText3, nativeTechnique,
                    nativeAbilityId, maximumOutputAtPress, outputAtPress,
                    ChantEngine.damageMultiplier(stages));
        }
    }

    /**
     * nativeFocusSpent is what the native cast used up itself, addonFocusSpent is the extra this
     * class charged afterwards, and resultingFocus is the Focus left after both.
     */
    public record CastResult(boolean confirmed, int nativeFocusSpent, int addonFocusSpent,
                             double resultingFocus) {}

    /**
     * Hands out the capability instance so a caller can later pass it back to
     * restoreInterruptedCast, which checks that it is still the same object.
     */
    static Object castCapability(ServerPlayer player) {
        return playerVariables(player);
    }

    /**
     * Rolls back an armed cast only when the capability is the same object as at arm time and
     * untouchedCast shows nothing native has happened. It returns true only when all seven chant
     * fields then read back their snapshot values.
     */
    static boolean restoreInterruptedCast(ServerPlayer player, Object capability,
                                          CastSnapshot s, List<String> phrases,
                                          boolean chantEffect) {
        Object vars = playerVariables(player);
        if (vars == null || vars != capability
                || !untouchedCast(vars, s, phrases, chantEffect)) return false;
        restorePrepared(player, s);
        return sameNumber(vars, "ChantDamageBoost", s.previousBoost())
                && sameNumber(vars, "ChantNumber", s.previousNumber())
                && sameNumber(vars, "ChantTickDown", s.previousTickDown())
                && Boolean.valueOf(s.previousChant()).equals(NativeFields.value(vars, "Chant"))
                && s.previousText1().equals(NativeFields.value(vars, "ChantText1"))
                && s.previousText2().equals(NativeFields.value(vars, "ChantText2"))
                && s.previousText3().equals(NativeFields.value(vars, "ChantText3"));
    }

    /**
     * True only when every native field still holds exactly what armPreparedCast captured or
     * wrote, covering technique, binding, Focus, energy, cooldown, ChantNum, output state, boost,
     * stage count, tick-down 5 and the Chant flag. A chant callback or too few phrases returns
     * false at once.
     */
    static boolean untouchedCast(Object vars, CastSnapshot s,
                                 List<String> phrases, boolean chantEffect) {
        if (vars == null || chantEffect || phrases.size() < s.stages()
                || !s.nativeTechnique().equals(NativeFields.value(vars, "Technique"))
                || !sameNumber(vars, "AbilityNum" + s.slot(), s.nativeAbilityId())
                || !sameNumber(vars, "Focus", s.beforeFocus())
                || !sameNumber(vars, "CursedEnegry", s.beforeEnergy())
                || !sameNumber(vars, "abilitycooldown" + s.slot(), s.beforeCooldown())
                || !sameNumber(vars, "ChantNum", s.beforeChantNum())
                || !Boolean.valueOf(s.maximumOutputAtPress()).equals(
                NativeFields.value(vars, "MaximumOutput"))
                || !sameNumber(vars, "Output", s.outputAtPress())
                || !sameNumber(vars, "ChantDamageBoost", s.appliedBoost())
                || !sameNumber(vars, "ChantNumber", s.stages())
                || !sameNumber(vars, "ChantTickDown", 5.0)
                || !NativeFields.flag(vars, "Chant")) return false;
        // This uses the same phrase layout as armPreparedCast: 1 stage gives ("", p0, ""), 2
        // stages give (p0, p1, "") and 3 stages give (p0, p1, p2).
        String first = s.stages() >= 2 ? phrases.get(0) : "";
        String middle = s.stages() == 1 ? phrases.get(0) : phrases.get(1);
        String third = s.stages() >= 3 ? phrases.get(2) : "";
        return first.equals(NativeFields.value(vars, "ChantText1"))
                && middle.equals(NativeFields.value(vars, "ChantText2"))
                && third.equals(NativeFields.value(vars, "ChantText3"));
    }

    /**
     * Compares with exact double equality; a missing or non-numeric field never matches.
     */
    private static boolean sameNumber(Object vars, String field, double expected) {
        return NativeFields.value(vars, field) instanceof Number n
                && n.doubleValue() == expected;
    }

    /**
     * Writes the snapshot's previous chant values back and ignores any write that fails. It then
     * re-runs the native damage-value procedure so the restored boost takes effect, and always
     * syncs at the end even if that procedure could not be called.
     */
    private static void restorePrepared(ServerPlayer player, CastSnapshot s) {
        Object vars = playerVariables(player);
        if (vars == null) return;
        NativeFields.setNumber(vars, "ChantDamageBoost", s.previousBoost());
        NativeFields.setNumber(vars, "ChantNumber", s.previousNumber());
        NativeFields.setNumber(vars, "ChantTickDown", s.previousTickDown());
        NativeFields.setFlag(vars, "Chant", s.previousChant());
        NativeFields.setText(vars, "ChantText1", s.previousText1());
        NativeFields.setText(vars, "ChantText2", s.previousText2());
        NativeFields.setText(vars, "ChantText3", s.previousText3());
        try {
            Class<?> procedure = Class.forName(
                    "cursedfate.procedures.DamageValuesRegisterProcedure");
            Method execute = procedure.getMethod("execute", LevelAccessor.class, Entity.class);
            // The procedure's failure is logged only once; the restored fields are still synced
            // just below.
            execute.invoke(null, player.m_284548_(), player);
        } catch (ReflectiveOperationException ex) {
            if (WARNED_DAMAGE_REFRESH.compareAndSet(false, true))
                LOGGER.warn("Could not refresh Cursed Fate damage values after restoring a chant", ex);
        }
        sync(vars, player);
    }

    /**
     * Overload with no verified ability id (0) and no verified addon release.
     */
    public static CastSnapshot armPreparedCast(ServerPlayer player, LevelAccessor level, int slot,
                                               int stages, List<String> phrases) {
        return armPreparedCast(player, level, slot, stages, phrases, 0);
    }

    public static CastSnapshot armPreparedCast(ServerPlayer player, LevelAccessor level, int slot,
                                               int stages, List<String> phrases,
                                               int verifiedNativeAbilityId) {
        return armPreparedCast(player, level, slot, stages, phrases,
                verifiedNativeAbilityId, false);
    }

    /**
     * Arms a chant on one native slot and returns the snapshot needed to settle or undo it, or
     * null when any precondition fails or a write fails. When null comes back after the writes
     * started, the chant fields have already been rolled back.
     */
    static CastSnapshot armPreparedCast(ServerPlayer player, LevelAccessor level, int slot,
                                        int stages, List<String> phrases,
                                        int verifiedNativeAbilityId,
                                        boolean verifiedAddonRelease) {
        // stages must be 1 to 3, the slot 1 to 22, and there must be at least one phrase per
        // stage.
        if (stages < 1 || stages > 3
                || slot < 1 || slot > 22 || phrases == null
                || phrases.size() < stages) return null;
        Object vars = playerVariables(player);
        // Arming needs battle mode, and a chant already marked active blocks a second one.
        if (vars == null || !NativeFields.flag(vars, "CombatMode")
                || NativeFields.flag(vars, "Chant")) return null;
        // Focus must cover one point per stage, so 2 stages need Focus of 2 or more.
        if (NativeFields.number(vars, "Focus") < stages) return null;
        if (!ChantProgression.canUse(
                NativeFields.number(vars, "CEMastery"),
                NativeFields.number(vars, "Level"), stages)) return null;
        // A slot on cooldown may still be armed if the addon release was verified, or if its key
        // is held and AbilityToCast equals the id bound to that slot.
        if (NativeFields.number(vars, "abilitycooldown" + slot) > 0
                && !verifiedAddonRelease
                && (!nativeHoldActive(player, slot)
                || (int) NativeFields.number(vars, "AbilityToCast")
                != (int) NativeFields.number(vars, "AbilityNum" + slot))) return null;
        int heldSlot = (int) NativeFields.number(vars, "AbilityNumHeld");
        // The held slot must be this slot; a held slot of 0 is accepted only when the caller
        // passes a verified native id.
        if (heldSlot != slot && (heldSlot != 0 || verifiedNativeAbilityId <= 0)) return null;

        int id = (int) NativeFields.number(vars, "AbilityToCast");
        int boundId = (int) NativeFields.number(vars, "AbilityNum" + slot);
        if (verifiedNativeAbilityId > 0) {
            // A verified id must match the slot binding and any requested ability.
            if (boundId != verifiedNativeAbilityId
                    || id > 0 && id != verifiedNativeAbilityId) return null;
            // A verified id stands in for an empty AbilityToCast, so a cast can be armed before
            // the native code has set it.
            id = verifiedNativeAbilityId;
        }
        // The final id must be positive, must not be 15, and must still be the id bound to the
        // slot.
        if (id <= 0 || id == 15
                || boundId != id) return null;
        double flow = NativeFields.number(vars, "AbilityChantFlow" + slot);
        if (!NativeAbilityCompatibility.chant(flow)) return null;
        double beforeBoost = NativeFields.number(vars, "ChantDamageBoost");
        // Only a current boost between 0.9 and 1.0001 is accepted, so a boost already raised above
        // 1.0001 blocks arming.
        if (beforeBoost > 1.0001 || beforeBoost < 0.9) return null;

        // Snapshot of the state before any write, with the boost that will be applied taken from
        // ChantDamageConfig.multiplier(stages).
        CastSnapshot snapshot = new CastSnapshot(slot, stages, NativeFields.number(vars, "Focus"),
                NativeFields.number(vars, "CursedEnegry"),
                NativeFields.number(vars, "abilitycooldown" + slot),
                NativeFields.number(vars, "ChantNum"),
                beforeBoost, NativeFields.number(vars, "ChantNumber"),
                NativeFields.number(vars, "ChantTickDown"), NativeFields.flag(vars, "Chant"),
                NativeFields.safeText(vars, "ChantText1"),
                NativeFields.safeText(vars, "ChantText2"),
                NativeFields.safeText(vars, "ChantText3"),
                NativeFields.safeText(vars, "Technique"), id,
                NativeFields.flag(vars, "MaximumOutput"),
                NativeFields.number(vars, "Output"), ChantDamageConfig.multiplier(stages));
        try {
            // Every write must succeed; a failure throws so the catch below rolls back what was
            // already written and no half-armed chant is left. ChantTickDown 5.0 is the value
            // untouchedCast later checks for.
            if (!NativeFields.setNumber(vars, "ChantDamageBoost", snapshot.appliedBoost()))
                throw new IllegalStateException();
            if (!NativeFields.setNumber(vars, "ChantNumber", stages))
                throw new IllegalStateException();
            if (!NativeFields.setNumber(vars, "ChantTickDown", 5.0))
                throw new IllegalStateException();
            if (!NativeFields.setFlag(vars, "Chant", true))
                throw new IllegalStateException();
            String first = stages >= 2 ? phrases.get(0) : "";
            String middle = stages == 1 ? phrases.get(0) : phrases.get(1);
            String third = stages >= 3 ? phrases.get(2) : "";
            if (!NativeFields.setText(vars, "ChantText1", first)
                    || !NativeFields.setText(vars, "ChantText2", middle)
                    || !NativeFields.setText(vars, "ChantText3", third))
                throw new IllegalStateException();
            // The native damage procedure runs after the chant fields are set and uses the level
            // the caller passed in.
            Class<?> procedure = Class.forName("cursedfate.procedures.DamageValuesRegisterProcedure");
            Method execute = procedure.getMethod("execute", LevelAccessor.class, Entity.class);
            execute.invoke(null, level, player);
            sync(vars, player);
            return snapshot;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Reflective failures from the procedure call also land here, so any failure after the
            // snapshot restores the previous values and returns null.
            restorePrepared(player, snapshot);
            return null;
        }
    }

    public static String nativeCastDenial(CastSnapshot snapshot) {
        // With no snapshot there is nothing to explain, so an empty string comes back.
        if (snapshot == null) return "";
        return NativeCastGate.diagnostic(snapshot.nativeTechnique(), snapshot.nativeAbilityId(),
                snapshot.maximumOutputAtPress(), snapshot.beforeEnergy(),
                snapshot.outputAtPress());
    }

    /**
     * Native settle with no chant callback, key not held, and the outcome decided from the native
     * fields.
     */
    public static CastResult settlePreparedCast(ServerPlayer player, CastSnapshot snapshot) {
        return settlePreparedCast(player, snapshot, false, false);
    }

    public static CastResult settlePreparedCast(ServerPlayer player, CastSnapshot snapshot,
                                                boolean nativeChantEffect,
                                                boolean keyStillHeld) {
        return settlePreparedCast(player, snapshot, nativeChantEffect, keyStillHeld, null);
    }

    /**
     * The addon path passes its own confirmed decision, which replaces the native probe result in
     * the private settle.
     */
    public static CastResult settleAddonCast(ServerPlayer player, CastSnapshot snapshot,
                                             boolean confirmed) {
        return settlePreparedCast(player, snapshot, false, false, confirmed);
    }

    /**
     * Decides whether the armed cast really fired, using the Focus drop, ChantNum rising, cooldown
     * rising, energy falling, the chant callback and the key state. The small tolerances absorb
     * rounding. An unconfirmed cast is rolled back with nothing charged; a confirmed one is
     * charged the extra Focus that FocusBudget.topUp asks for.
     */
    private static CastResult settlePreparedCast(ServerPlayer player, CastSnapshot snapshot,
                                                 boolean nativeChantEffect,
                                                 boolean keyStillHeld,
                                                 Boolean addonConfirmed) {
        Object vars = playerVariables(player);
        // A missing capability or snapshot reports an unconfirmed cast with zero values.
        if (vars == null || snapshot == null) return new CastResult(false, 0, 0, 0);
        double remaining = NativeFields.number(vars, "Focus");
        int nativeSpent = FocusBudget.nativeSpent(snapshot.beforeFocus(), remaining);
        boolean nativeEffect = NativeCastProbe.confirmed(nativeChantEffect, nativeSpent > 0,
                NativeFields.number(vars, "ChantNum") > snapshot.beforeChantNum() + 0.0001,
                NativeFields.number(vars, "abilitycooldown" + snapshot.slot())
                        > snapshot.beforeCooldown() + 0.0001,
                NativeFields.number(vars, "CursedEnegry") < snapshot.beforeEnergy() - 0.001,
                keyStillHeld);
        if (addonConfirmed != null) nativeEffect = addonConfirmed;
        if (!nativeEffect) {
            LOGGER.debug("native cast not confirmed: slot={}, stages={}, focusBefore={}, "
                            + "netNativeFocusChange={}, chantCallback={}",
                    snapshot.slot(), snapshot.stages(),
                    snapshot.beforeFocus(), remaining - snapshot.beforeFocus(),
                    nativeChantEffect);
            restorePrepared(player, snapshot);
            return new CastResult(false, 0, 0, remaining);
        }
        int extra = FocusBudget.topUp(snapshot.stages(), nativeSpent);
        // Focus never goes below zero: with 3 remaining and extra 2 the result is 1, and with 1
        // remaining and extra 2 it is 0.
        double finalFocus = Math.max(0, remaining - extra);
        // If the charge cannot be written, the result reports nothing extra spent and the Focus
        // actually stored.
        if (extra > 0 && !NativeFields.setNumber(vars, "Focus", finalFocus)) {
            if (WARNED_FOCUS_WRITE.compareAndSet(false, true))
                LOGGER.warn("Native cast completed, but additional Focus could not be charged");
            extra = 0;
            finalFocus = NativeFields.number(vars, "Focus");
        }
        // The addon path restores the chant fields even after a confirmed cast, while the native
        // path only syncs and leaves the armed chant in place for the native code.
        if (addonConfirmed != null) restorePrepared(player, snapshot);
        else sync(vars, player);
        LOGGER.debug("native cast confirmed: slot={}, stages={}, focusBefore={}, "
                        + "netNativeFocusChange={}, addonFocusSpent={}, finalFocus={}, chantCallback={}",
                snapshot.slot(), snapshot.stages(), snapshot.beforeFocus(),
                remaining - snapshot.beforeFocus(), extra, finalFocus, nativeChantEffect);
        return new CastResult(true, nativeSpent, extra, finalFocus);
    }

    public static double innateMastery(ServerPlayer player) {
        return NativeFields.number(playerVariables(player), "InnateMastery");
    }

    public static boolean maximumOutputSkillUnlocked(ServerPlayer player) {
        // 75 is the same innate mastery threshold that selectNativeOutput checks before writing.
        return innateMastery(player) >= 75.0;
    }

    public static boolean maximumOutputActive(ServerPlayer player) {
        return NativeFields.flag(playerVariables(player), "MaximumOutput");
    }

    public static double nativeOutput(ServerPlayer player) {
        return NativeFields.number(playerVariables(player), "Output");
    }

    /**
     * Switches MaximumOutput only in battle mode, with innate mastery of 75 or more and no active
     * domain. It returns whether the flag reads back as the requested value after sync.
     */
    public static boolean selectNativeOutput(ServerPlayer player, boolean maximum) {
        Object vars = playerVariables(player);
        if (vars == null || !NativeFields.flag(vars, "CombatMode")
                || NativeFields.number(vars, "InnateMastery") < 75.0
                || NativeFields.flag(vars, "DomainExpansionBool")
                || !NativeFields.setFlag(vars, "MaximumOutput", maximum)) return false;
        sync(vars, player);
        return NativeFields.flag(vars, "MaximumOutput") == maximum;
    }

    /**
     * Tick of each player's last successful simple domain trigger, used to space triggers at least
     * 50 ticks apart.
     */
    private static final Map<UUID, Long> SIMPLE_DOMAIN_LAST = new ConcurrentHashMap<>();

    public static boolean simpleDomainUnlocked(ServerPlayer p) {
        // 30 is the same CEMastery threshold that triggerNativeSimpleDomain enforces.
        return ceMastery(p) >= 30.0;
    }

    public static boolean nativeChantVisualActive(ServerPlayer p) {
        Object vars = playerVariables(p);
        // The chant visual counts as active only while the Chant flag is set and the tick-down is
        // still positive.
        return vars != null && NativeFields.flag(vars, "Chant")
                && NativeFields.number(vars, "ChantTickDown") > 0;
    }

    /**
     * Accepts only the two summon fields named here. It clears the owner's field only when it
     * still holds this summon's UUID text, so a field that now names a different summon is left
     * alone.
     */
    public static void clearReturnedSummon(TamableAnimal summon, String field) {
        if (!field.equals("GaurdaUUID") && !field.equals("RikaUUID")) return;
        if (!(summon.m_269323_() instanceof ServerPlayer owner)) return;
        Object vars = playerVariables(owner);
        if (summon.m_20148_().toString().equals(NativeFields.safeText(vars, field))
                && NativeFields.setText(vars, field, "")) sync(vars, owner);
    }

    /**
     * Reads the world-level NoCooldown flag through the static get(LevelAccessor) of the native
     * map-variables class; any reflective or runtime failure counts as false.
     */
    public static boolean noNativeCooldown(ServerPlayer p) {
        try {
            Class<?> type = Class.forName(
                    "cursedfate.network.CursedfateModVariables$MapVariables");
            Object vars = type.getMethod("get", LevelAccessor.class)
                    .invoke(null, p.m_284548_());
            return NativeFields.flag(vars, "NoCooldown");
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return false;
        }
    }

    /**
     * A menu addon move as recorded from a command: the technique at the time, its menu slot, its
     * id, its display name, and a tag taken from GuiAbilityFlowChant.
     */
    private record AddonMove(String technique, int slot, int id, String name, double tag) {}
    /**
     * Keyed weakly by player object, so the entry can vanish once that player object is no longer
     * referenced. tickDomain also prunes entries whose technique no longer matches.
     */
    private static final Map<ServerPlayer, Map<Integer, AddonMove>> SPEECH_ADDONS =
            new WeakHashMap<>();

    /** Records the addon move shown in the given menu slot of the command's target player. */
    public static void recordSpeechAddon(CommandContext<CommandSourceStack> ctx, int slot) {
        try {
            // The target comes from the command's "name" entity argument, and anything that is not
            // a ServerPlayer is ignored.
            if (!(EntityArgument.m_91452_(ctx, "name") instanceof ServerPlayer player)) return;
            Object vars = playerVariables(player);
            if (vars == null) return;
            Map<Integer, AddonMove> entries = SPEECH_ADDONS.computeIfAbsent(player, p -> new LinkedHashMap<>());
            // The old record for this slot is dropped first, so a slot that no longer shows an
            // addon move loses its stale entry.
            entries.remove(slot);
            int id = (int) NativeFields.number(vars, "MenuAbilitySlotId" + slot);
            String name = NativeMoveMetadata.unlockedName(id,
                    NativeFields.safeText(vars, "AbilityMenuDescribsion" + slot));
            String tech = NativeFields.safeText(vars, "Technique");
            // Only ids that equal 112 + slot are recorded, so slot 1 maps to 113 and slot 6 to
            // 118, the addon range. Blank technique or name text is rejected.
            if (id == 112 + slot && !tech.isBlank() && !name.isBlank()) {
                entries.put(slot, new AddonMove(tech, slot, id, name,
                        NativeFields.number(vars, "GuiAbilityFlowChant" + slot)));
            }
        } catch (CommandSyntaxException | RuntimeException ignored) {
        }
    }

    /**
     * Returns recorded addon moves for the player's current technique whose slot's mastery
     * requirement is met; null capability gives an empty list.
     */
    private static List<AddonMove> speechAddonMoves(ServerPlayer player, Object vars) {
        if (vars == null) return List.of();
        String tech = NativeFields.safeText(vars, "Technique");
        return SPEECH_ADDONS.getOrDefault(player, Map.of()).values().stream()
                .filter(m -> m.technique().equals(tech) && NativeFields.number(vars, "InnateMastery")
                        >= CursedSpeechCommands.addonMastery(m.slot()))
                .toList();
    }

    /**
     * Builds the addon catalog for the current technique: the built-in addon chants first, then
     * recorded speech addons with the same id replacing them. A replaced key keeps its original
     * place in the LinkedHashMap order.
     */
    private static Map<Integer, AddonChantCatalog.Move> addonCatalog(ServerPlayer player, Object vars) {
        if (vars == null) return Map.of();
        String technique = NativeFields.safeText(vars, "Technique");
        LinkedHashMap<Integer, AddonChantCatalog.Move> result = new LinkedHashMap<>();
        for (AddonChantCatalog.Move move : NativeAddonChants.moves(technique)) {
            result.put(move.id(), move);
        }
        for (AddonMove move : SPEECH_ADDONS.getOrDefault(player, Map.of()).values()) {
            if (move.technique().equals(technique)) {
                result.put(move.id(), new AddonChantCatalog.Move(move.slot(),
                        move.id(), move.tag(), move.name()));
            }
        }
        return result;
    }

    /**
     * Keeps only catalog moves that the current innate mastery unlocks.
     */
    private static List<AddonChantCatalog.Move> addonChantMoves(ServerPlayer player, Object vars) {
        double mastery = NativeFields.number(vars, "InnateMastery");
        return addonCatalog(player, vars).values().stream()
                .filter(move -> move.unlocked(mastery))
                .toList();
    }

    public static boolean deferredAddonChant(ServerPlayer player, int id) {
        // Only ids 113 to 118 whose cast lifecycle NativeAddonChants claims for the technique are
        // deferred.
        return id >= 113 && id <= 118
                && NativeAddonChants.ownsCastLifecycle(nativeTechnique(player), id);
    }

    /**
     * With catalog metadata, only the mastery unlock decides. Without it the move must be castable
     * externally, mastery must be finite and reach the threshold for slot id - 112 (id 115 uses
     * slot 3), and some slot must bind the id with a chant-compatible flow.
     */
    public static boolean addonChantEligible(ServerPlayer player, int id) {
        Object vars = playerVariables(player);
        if (vars == null || !deferredAddonChant(player, id)) return false;
        AddonChantCatalog.Move metadata = addonCatalog(player, vars).get(id);
        if (metadata != null) {
            return metadata.unlocked(NativeFields.number(vars, "InnateMastery"));
        }
        if (!NativeAddonChants.externalCast(NativeFields.safeText(vars, "Technique"), id)
                || !Double.isFinite(NativeFields.number(vars, "InnateMastery"))
                || NativeFields.number(vars, "InnateMastery")
                < CursedSpeechCommands.addonMastery(id - 112)) return false;
        for (int slot = 1; slot <= 22; slot++) {
            if ((int) NativeFields.number(vars, "AbilityNum" + slot) == id
                    && NativeAbilityCompatibility.chant(
                    NativeFields.number(vars, "AbilityChantFlow" + slot))) return true;
        }
        return false;
    }

    public static String nativeTechnique(ServerPlayer player) {
        return NativeFields.safeText(playerVariables(player), "Technique");
    }

    /**
     * Fails at once if the technique or the snapshot slot's binding has changed since arming;
     * otherwise it hands the chant read, native effect, energy drop and Focus spent to
     * AddonChantCatalog.confirmed.
     */
    public static boolean confirmedAddonCast(ServerPlayer player, CastSnapshot snapshot,
                                             boolean readChant, boolean nativeEffect,
                                             boolean activation,
                                             boolean requiresActivation) {
        Object vars = playerVariables(player);
        if (vars == null
                || !snapshot.nativeTechnique().equals(NativeFields.safeText(vars, "Technique"))
                || (int) NativeFields.number(vars, "AbilityNum" + snapshot.slot())
                != snapshot.nativeAbilityId()) return false;
        return AddonChantCatalog.confirmed(readChant, nativeEffect,
                NativeFields.number(vars, "CursedEnegry") < snapshot.beforeEnergy() - 0.001,
                FocusBudget.nativeSpent(snapshot.beforeFocus(),
                        NativeFields.number(vars, "Focus")) > 0,
                activation, requiresActivation);
    }

    /**
     * Collects speakable move names: a fixed base set, then for each other player whose m_9236_
     * matches the caster's, their probed or catalog move names and their recorded addon names. The
     * result keeps first-seen order and is capped at 128 names.
     */
    public static List<String> speechTechniqueNames(ServerPlayer caster) {
        LinkedHashSet<String> names = new LinkedHashSet<>(List.of("Dismantle", "Cleave", "Spiderweb", "Lapse Blue", "Reversal Red",
                "Hollow Purple", "Domain Expansion", "your Domain Expansion", "Unlimited Void", "Malevolent Shrine"));
        // When m_20194_ returns null, only the fixed base names are returned.
        if (caster.m_20194_() == null) return List.copyOf(names);
        for (ServerPlayer target : caster.m_20194_().m_6846_().m_11314_()) {
            if (target == caster || target.m_9236_() != caster.m_9236_()) continue;
            Object vars = playerVariables(target);
            if (vars == null) continue;
            List<NativeMoveMetadata.Move> nativeMoves = NativeMenuProbe.read(target, vars);
            if (nativeMoves != null) {
                for (NativeMoveMetadata.Move move : nativeMoves) names.add(move.name());
            } else {
                for (NativeInnateCatalog.Skill skill :
                        NativeInnateCatalog.forTechnique(NativeFields.safeText(vars, "Technique"))) {
                    names.add(skill.name());
                }
            }
            for (AddonMove move : speechAddonMoves(target, vars)) names.add(move.name());
        }
        return names.stream().limit(128).toList();
    }

    /**
     * Resolves a phrase to exactly one ability id and then to a key in the active preset. Recorded
     * addon names are tried first; native menu names, or unlocked catalog skills when the probe
     * gives null, are tried only if no addon matched. Zero or several matching ids give null.
     */
    private static NativeDomainRoute.Choice speechMoveRoute(
            ServerPlayer player, Object vars, String phrase) {
        String tech = NativeFields.safeText(vars, "Technique");
        String move = CursedSpeechCommands.techniqueMove(phrase);
        String requested = ChantEngine.normalize(move);
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        List<AddonMove> customMoves = speechAddonMoves(player, vars);
        for (AddonMove custom : customMoves) {
            if (CursedSpeechCommands.registeredMoveMatches(phrase, custom.name()))
                ids.add(custom.id());
        }
        if (ids.isEmpty()) {
            List<NativeMoveMetadata.Move> nativeMoves = NativeMenuProbe.read(player, vars);
            if (nativeMoves != null) {
                for (NativeMoveMetadata.Move skill : nativeMoves) {
                    if (!(ChantEngine.normalize(skill.name()).equals(requested)
                            || CursedSpeechCommands.registeredMoveMatches(phrase, skill.name())))
                        continue;
                    ids.add(skill.id());
                }
            } else {
                for (NativeInnateCatalog.Skill skill : NativeInnateCatalog.forTechnique(tech)) {
                    if (ChantEngine.normalize(skill.name()).equals(requested)
                            && NativeInnateCatalog.unlocked(tech, skill,
                            NativeFields.number(vars, "InnateMastery"),
                            NativeFields.flag(vars, "RCTUnlocked"),
                            NativeFields.number(vars, "FingersEaten"))) ids.add(skill.nativeId());
                }
            }
        }
        if (ids.size() != 1) return null;
        int id = ids.iterator().next();
        // If any slot bound to the id is on cooldown, the move is not routable, even when another
        // slot holding it is ready.
        for (int slot = 1; slot <= 22; slot++) {
            if ((int) NativeFields.number(vars, "AbilityNum" + slot) == id
                    && NativeFields.number(vars, "abilitycooldown" + slot) > 0) return null;
        }
        // The active preset is slots 1 to 7, or 8 to 14 when PresetSwich is set. The key index is
        // the position within the preset, so a match at slot 10 with PresetSwich gives Choice(10,
        // 3, id, false).
        int start = NativeFields.flag(vars, "PresetSwich") ? 8 : 1;
        for (int offset = 0; offset < 7; offset++) {
            if ((int) NativeFields.number(vars, "AbilityNum" + (start + offset)) == id) {
                return new NativeDomainRoute.Choice(start + offset, offset + 1, id, false);
            }
        }
        return null;
    }

    /**
     * Picks the first offensive move that routes back to its own id: probed automatic-offense
     * moves, or directed native moves when the probe gives null, and after those the offensive or
     * approved addon moves. Null means none is ready.
     */
    private static NativeDomainRoute.Choice genericSpeechMove(ServerPlayer player, Object vars) {
        List<NativeMoveMetadata.Move> moves = NativeMenuProbe.read(player, vars);
        if (moves != null) {
            for (NativeMoveMetadata.Move move : moves) {
                if (!NativeMoveMetadata.automaticOffense(move)) continue;
                NativeDomainRoute.Choice route = speechMoveRoute(
                        player, vars, "use " + move.name());
                // The id check stops a name that resolves to a different move's id from being
                // accepted for this move.
                if (route != null && route.abilityId() == move.id()) return route;
            }
        } else {
            for (NativeInnateCatalog.Skill move :
                    NativeInnateCatalog.forTechnique(NativeFields.safeText(vars, "Technique"))) {
                if (!SpeechAttackPlan.directedNativeMove(move.nativeId())) continue;
                NativeDomainRoute.Choice route = speechMoveRoute(
                        player, vars, "use " + move.name());
                if (route != null && route.abilityId() == move.nativeId()) return route;
            }
        }
        for (AddonMove move : speechAddonMoves(player, vars)) {
            if (!NativeMoveMetadata.offensive(move.name(), "")
                    && !SpeechAttackPlan.approvedAddon(ChantDamageConfig.offensiveAddonMoves(),
                    NativeFields.safeText(vars, "Technique"), move.name())) continue;
            NativeDomainRoute.Choice route =
                    speechMoveRoute(player, vars, "use " + move.name());
            if (route != null && route.abilityId() == move.id()) return route;
        }
        return null;
    }

    private static boolean hasRegisteredSpeechMove(ServerPlayer player, Object vars, String phrase) {
        return speechAddonMoves(player, vars).stream().anyMatch(move ->
                CursedSpeechCommands.registeredMoveMatches(phrase, move.name()));
    }

    /**
     * Named domains are matched to fixed techniques; the generic "domain" request works for any
     * technique whose nativeDomainId is positive.
     */
    private static boolean nativeSpeechDomain(ServerPlayer player, Object vars, String move) {
        String tech = NativeFields.safeText(vars, "Technique");
        if (move.equals("Unlimited Void")) {
            return tech.equals("LimitLess") || tech.equals("Unsealed LimitLess");
        }
        if (move.equals("Malevolent Shrine")) return tech.equals("Shrine");
        return move.equals("domain") && nativeDomainId(player) > 0;
    }

    /**
     * Check without side effects, used before forceSpeechTechnique acts. It rejects players out of
     * battle, with no energy, with key input pending, under the ability_disable effect, or holding
     * any key 1 to 11. After that the branches run in the same order that forceSpeechTechnique
     * uses.
     */
    public static boolean supportsSpeechTechnique(ServerPlayer target, String phrase) {
        Object vars = playerVariables(target);
        if (vars == null || !NativeFields.flag(vars, "CombatMode")
                || NativeFields.number(vars, "CursedEnegry") <= 0
                || DOMAIN_PENDING.containsKey(target.m_20148_())) return false;
        MobEffect disabled = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("cursedfate", "ability_disable"));
        if (disabled != null && target.m_21023_(disabled)) return false;
        String move = CursedSpeechCommands.techniqueMove(phrase);
        // "close domain" is never supported through speech.
        if (move.equals("close domain")) return false;
        for (int i = 1; i <= 11; i++) if (NativeFields.flag(vars, "holdability" + i)) return false;
        if (hasRegisteredSpeechMove(target, vars, phrase)) {
            // A generic domain request is refused while any domain state is already active.
            if (CursedSpeechCommands.genericDomain(CursedSpeechCommands.techniqueName(phrase))
                    && (NativeFields.flag(vars, "DomainExpansionBool")
                    || NativeFields.flag(vars, "DomainOpened")
                    || NativeFields.flag(vars, "SelectDomainVarient"))) return false;
            return speechMoveRoute(target, vars, phrase) != null;
        }
        if (move.equals("any technique")) return genericSpeechMove(target, vars) != null;
        // A speech domain needs a domain id, innate mastery of 90 or more, and none of the three
        // domain state flags set.
        if (nativeSpeechDomain(target, vars, move)) {
            return nativeDomainId(target) > 0
                    && NativeFields.number(vars, "InnateMastery") >= 90
                    && !NativeFields.flag(vars, "DomainExpansionBool")
                    && !NativeFields.flag(vars, "DomainOpened")
                    && !NativeFields.flag(vars, "SelectDomainVarient");
        }
        // Infinity works only for the exact LimitLess technique at innate mastery 15 or more, and
        // only when the phrase would change the toggle. With "turn off" and the toggle on, true !=
        // false, so it is allowed; with the toggle already off, false != false, so it is refused.
        if (move.equals("Infinity")) {
            return NativeFields.safeText(vars, "Technique").equals("LimitLess")
                    && NativeFields.number(vars, "InnateMastery") >= 15
                    && NativeFields.flag(vars, "InfinityToggled")
                    != !(phrase.startsWith("deactivate") || phrase.startsWith("turn off"));
        }
        return speechMoveRoute(target, vars, phrase) != null;
    }

    /**
     * Acts on a speech phrase using the same branch order as supportsSpeechTechnique, which it
     * calls first. Addon and general moves press a key as speech-forced, named domains go through
     * triggerNativeDomain, and Infinity is toggled by writing its flag directly.
     */
    public static boolean forceSpeechTechnique(ServerPlayer target, String phrase) {
        Object vars = playerVariables(target);
        if (vars == null || !NativeFields.flag(vars, "CombatMode")
                || NativeFields.number(vars, "CursedEnegry") <= 0) return false;
        MobEffect disabled = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("cursedfate", "ability_disable"));
        if (disabled != null && target.m_21023_(disabled)) return false;
        if (!supportsSpeechTechnique(target, phrase)) return false;
        String move = CursedSpeechCommands.techniqueMove(phrase);
        if (hasRegisteredSpeechMove(target, vars, phrase)) {
            return triggerSpeechMove(target, speechMoveRoute(target, vars, phrase));
        }
        if (move.equals("any technique")) return triggerSpeechMove(target, genericSpeechMove(target, vars));
        if (nativeSpeechDomain(target, vars, move)) return triggerNativeDomain(target, true);
        if (!move.equals("Infinity")) {
            return triggerSpeechMove(target, speechMoveRoute(target, vars, phrase));
        }
        String tech = NativeFields.safeText(vars, "Technique");
        if (move.equals("Infinity") && tech.equals("LimitLess")
                && !(NativeFields.number(vars, "InnateMastery") < 15)) {
            boolean turnOn = !(phrase.startsWith("deactivate") || phrase.startsWith("turn off"));
            // Asking for the state Infinity is already in does nothing and reports false.
            if (NativeFields.flag(vars, "InfinityToggled") == turnOn) return false;
            if (!NativeFields.setFlag(vars, "InfinityToggled", turnOn)) return false;
            sync(vars, target); return true;
        }
        return false;
    }

    public static double nativeEnergy(ServerPlayer p) {
        return NativeFields.number(playerVariables(p), "CursedEnegry");
    }

    public static double nativeInnateDamageBoost(ServerPlayer p) {
        return NativeFields.number(playerVariables(p), "InnateDamageBoost");
    }

    public static boolean speechTechnique(ServerPlayer p) {
        return "CursedSpeech".equals(
                NativeFields.value(playerVariables(p), "Technique"));
    }

    public static boolean speechFlow(ServerPlayer p) {
        return NativeFields.flag(playerVariables(p), "FlowAuraActivated")
                || NativeFields.flag(playerVariables(p), "Flow");
    }

    /**
     * Spends energy only for a finite, positive cost that the finite stored energy covers, for
     * example 10 minus 4 leaves 6. False means nothing was written.
     */
    public static boolean spendSpeechEnergy(ServerPlayer p, double cost) {
        Object vars = playerVariables(p);
        double energy = NativeFields.number(vars, "CursedEnegry");
        if (!Double.isFinite(cost) || cost <= 0 || !Double.isFinite(energy)
                || energy < cost) return false;
        if (!NativeFields.setNumber(vars, "CursedEnegry", Math.max(0, energy - cost))) return false;
        sync(vars, p); return true;
    }

    /** Clears addon ids 113 to 118 from every bound slot. */
    public static void removeSpeechBindings(ServerPlayer p) {
        // Each matching slot's flow is cleared even if zeroing its id failed; sync happens only
        // when at least one id write succeeded.
        Object vars = playerVariables(p);
        boolean changed = false;
        for (int slot = 1; slot <= 22; slot++) {
            int id = (int) NativeFields.number(vars, "AbilityNum" + slot);
            if (id >= 113 && id <= 118) {
                changed |= NativeFields.setNumber(vars, "AbilityNum" + slot, 0);
                NativeFields.setNumber(vars, "AbilityChantFlow" + slot, 0);
            }
        }
        if (changed) sync(vars, p);
    }

    public static double nativeBindingVow(ServerPlayer p) {
        return NativeFields.number(playerVariables(p), "CurrentBindingVow");
    }

    public static boolean insideSimpleDomain(LivingEntity entity) {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("cursedfate", "simple_domain"));
        // True if the registered simple_domain effect is on the entity or the capability's
        // SimpleDomain flag is set.
        return effect != null && entity.m_21023_(effect)
                || NativeFields.flag(playerVariables(entity), "SimpleDomain");
    }

    public static boolean masteredShadowStyle(ServerPlayer player) {
        return NativeAddonChants.masteredShadowStyle(nativeTechnique(player));
    }

    public static boolean simpleDomainActive(ServerPlayer p) {
        // Active when SimpleDomainTry is set, or, for a mastered shadow style, while the
        // persistent "kusakabeDomainUntil" long is later than the current m_46467_ value.
        return NativeFields.flag(playerVariables(p), "SimpleDomainTry")
                || masteredShadowStyle(p) && p.getPersistentData()
                        .m_128454_("kusakabeDomainUntil")
                        > p.m_284548_().m_46467_();
    }

    /**
     * Fires addon 117 only when it is unlocked and named "New Shadow", in battle mode with enough
     * mastery and energy. The route is chosen by matching the move's tag against per-slot flow
     * values, and the key is pressed without the speech-forced marker.
     */
    public static boolean triggerNewShadow(ServerPlayer player) {
        Object vars = playerVariables(player);
        if (vars == null || !masteredShadowStyle(player)
                || !NativeFields.flag(vars, "CombatMode")
                || !Double.isFinite(NativeFields.number(vars, "InnateMastery"))
                || NativeFields.number(vars, "InnateMastery")
                < CursedSpeechCommands.addonMastery(5)
                || NativeFields.number(vars, "CursedEnegry") <= 0) return false;
        AddonChantCatalog.Move move = addonCatalog(player, vars).get(117);
        if (move == null || !move.unlocked(NativeFields.number(vars, "InnateMastery"))
                || !move.name().equals("New Shadow")) return false;
        // Arrays are sized 23 so that index equals slot number 1 to 22; index 0 stays unused.
        int[] ids = new int[23];
        double[] cooldowns = new double[23];
        double[] tags = new double[23];
        for (int slot = 1; slot <= 22; slot++) {
            ids[slot] = boundNativeAbility(player, slot);
            cooldowns[slot] = NativeFields.number(vars, "abilitycooldown" + slot);
            tags[slot] = boundNativeCompatibility(player, slot);
        }
        NativeDomainRoute.Choice route = NativeDomainRoute.selectBoundWithTag(
                117, NativeFields.flag(vars, "PresetSwich"), ids, cooldowns, tags,
                move.tag());
        return triggerSpeechMove(player, route, false);
    }

    /**
     * On leave, a directed attack is cancelled with its input restored, a pending key is released
     * without a report, and the timing and verification entries for the UUID are dropped.
     */
    public static void leave(ServerPlayer p) {
        cancelDirectedSpeechAttack(p);
        DomainPending pending = DOMAIN_PENDING.get(p.m_20148_());
        if (pending != null) finishDomainInput(p, pending, false);
        SIMPLE_DOMAIN_LAST.remove(p.m_20148_());
        DOMAIN_LAST.remove(p.m_20148_());
        DOMAIN_VERIFY.remove(p.m_20148_());
    }

    /**
     * Runs the native simple domain procedure directly with a temporary cast state. It needs
     * battle mode, CEMastery 30, no domain, no pending or active cast and no held key, and at
     * least 50 ticks since the last success. It returns true only when the procedure visibly
     * changed something.
     */
    public static boolean triggerNativeSimpleDomain(ServerPlayer p) {
        Object vars = playerVariables(p);
        if (vars == null || !NativeFields.flag(vars, "CombatMode")
                || NativeFields.number(vars, "CEMastery") < 30.0
                || NativeFields.flag(vars, "DomainExpansionBool")
                || DOMAIN_PENDING.containsKey(p.m_20148_())
                || NativeFields.number(vars, "AbilityToCast") != 0.0
                || NativeFields.flag(vars, "holdability")) return false;
        for (int key = 1; key <= 11; key++) {
            if (NativeFields.flag(vars, "holdability" + key)) return false;
        }
        boolean shadow = masteredShadowStyle(p);
        // A NewShadowStyle technique without the mastered style cannot use either path.
        if ("NewShadowStyle".equals(NativeFields.safeText(vars, "Technique"))
                && !shadow) return false;

        long now = p.m_284548_().m_46467_();
        long beforeShadow = shadow ? p.getPersistentData().m_128454_("kusakabeDomainUntil") : 0L;
        // On the shadow path, a domain whose end time is still ahead blocks a new trigger.
        if (shadow && beforeShadow > now) return false;
        // Long.MIN_VALUE / 2 as the default keeps now - last from overflowing while still being
        // far more than 50. With last 1000 and now 1040 the gap is 40 and the trigger is refused.
        long last = SIMPLE_DOMAIN_LAST.getOrDefault(p.m_20148_(), Long.MIN_VALUE / 2);
        if (now - last < 50) return false;

        double[] ids = new double[23];
        double[] cooldowns = new double[23];
        for (int i = 1; i <= 22; i++) {
            ids[i] = NativeFields.number(vars, "AbilityNum" + i);
            cooldowns[i] = NativeFields.number(vars, "abilitycooldown" + i);
        }
        // simpleDomainSlot returns 0 when no slot suits. A chosen slot with id 0 is virtual, so
        // its toggle value is put back afterwards.
        int slot = NativeDomainRoute.simpleDomainSlot(ids, cooldowns);
        if (slot == 0) return false;
        boolean virtual = ids[slot] == 0;
        double previousAbility = NativeFields.number(vars, "AbilityToCast");
        double previousHeld = NativeFields.number(vars, "AbilityNumHeld");
        double previousToggle = NativeFields.number(vars, "AbilityToggleNum" + slot);
        double beforeCE = NativeFields.number(vars, "CursedEnegry");
        double beforeCD = NativeFields.number(vars, "abilitycooldown" + slot);
        boolean beforeSimple = NativeFields.flag(vars, "SimpleDomainTry");
        boolean wasSneaking = p.m_6144_();
        try {
            // The native simple domain cast expects the player to be crouching.
            if (!shadow) p.m_20260_(true);
            if (!NativeFields.setNumber(vars, "AbilityToCast", 14.0)
                    || !NativeFields.setNumber(vars, "AbilityNumHeld", slot)) return false;
            Class<?> nativeProcedure = Class.forName(shadow
                    ? "cursedfate.procedures.AbilityTicks3Procedure"
                    : "cursedfate.procedures.CEAbilitiesProcedure");
            Method execute = nativeProcedure.getMethod("execute",
                    LevelAccessor.class, double.class, double.class, double.class, Entity.class);
            execute.invoke(null, p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p);
            // Success on the shadow path means the end time moved past both now and its earlier
            // value; otherwise energy dropped, SimpleDomainTry flipped, or the slot's cooldown
            // rose.
            boolean changed = shadow
                    ? p.getPersistentData().m_128454_("kusakabeDomainUntil") > Math.max(now, beforeShadow)
                    : NativeFields.number(vars, "CursedEnegry") < beforeCE - 0.001
                    || NativeFields.flag(vars, "SimpleDomainTry") != beforeSimple
                    || NativeFields.number(vars, "abilitycooldown" + slot) > beforeCD + 0.001;
            // Only a visible change starts the 50-tick spacing, so a no-op attempt can be retried
            // at once.
            if (changed) SIMPLE_DOMAIN_LAST.put(p.m_20148_(), now);
            return changed;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return false;
        } finally {
            // This also runs after the early return on a failed write: crouch state, AbilityToCast
            // and AbilityNumHeld are always put back and synced.
            p.m_20260_(wasSneaking);
            NativeFields.setNumber(vars, "AbilityToCast", previousAbility);
            NativeFields.setNumber(vars, "AbilityNumHeld", previousHeld);
            if (virtual) NativeFields.setNumber(vars, "AbilityToggleNum" + slot, previousToggle);
            sync(vars, p);
        }
    }

    /**
     * Input state saved before a native key press so it can be released or undone later: owner and
     * capability identity, level, route, technique and start tick, the slot's original id, flow
     * and toggle, the original held and cast values, energy and domain flags, whether speech
     * forced it, and owned domain entity ids (null unless the domain is audited).
     */
    private record DomainPending(ServerPlayer owner, Object capability, LevelAccessor level,
                                 NativeDomainRoute.Choice route, String technique, long started,
                                 double originalAbility, double originalFlow, double originalToggle,
                                 double originalHeld, double originalCast,
                                 double beforeCE, boolean beforeOpened, boolean beforeVariant,
                                 boolean speechForced,
                                 Set<UUID> beforeDomainEntities) {}
    /**
     * At most one pressed, unreleased key per player; removal with remove(key, value) makes sure
     * only the code holding that exact instance finishes or cancels it.
     */
    private static final Map<UUID, DomainPending> DOMAIN_PENDING = new ConcurrentHashMap<>();
    /**
     * Tick of the last domain key press per player, used to space domain presses at least 80 ticks
     * apart.
     */
    private static final Map<UUID, Long> DOMAIN_LAST = new ConcurrentHashMap<>();
    /**
     * Released domain presses still waiting for proof that the domain opened; verifyReleasedDomain
     * polls these.
     */
    private static final Map<UUID, DomainPending> DOMAIN_VERIFY = new ConcurrentHashMap<>();

    /**
     * Returns the technique's own domain id if it has one. Otherwise it returns an addon domain id
     * only when that domain is unconditional, has catalog metadata with tag 0, has no bound copy
     * on cooldown, and sits with flow 0 in one of the seven active preset slots. It returns 0 in
     * every other case.
     */
    public static int nativeDomainId(ServerPlayer player) {
        Object vars = playerVariables(player);
        if (vars == null) return 0;
        String technique = NativeFields.safeText(vars, "Technique");
        int original = NativeDomainRoute.abilityId(technique);
        if (original > 0) return original;
        int addon = NativeAddonChants.domainId(technique);
        if (addon == 0) return 0;
        if (NativeAddonChants.conditionalDomain(technique)) return 0;
        AddonChantCatalog.Move metadata = addonCatalog(player, vars).get(addon);
        if (metadata == null || metadata.tag() != 0) return 0;
        // Any bound copy on cooldown blocks it; otherwise it must sit untagged in the active preset.
        int start = NativeFields.flag(vars, "PresetSwich") ? 8 : 1;
        for (int slot = 1; slot <= 22; slot++) {
            if (boundNativeAbility(player, slot) == addon
                    && NativeFields.number(vars, "abilitycooldown" + slot) > 0) return 0;
        }
        for (int slot = start; slot < start + 7; slot++) {
            if (boundNativeAbility(player, slot) == addon
                    && boundNativeCompatibility(player, slot) == 0) return addon;
        }
        return 0;
    }
    public static boolean domainInputPending(ServerPlayer player) {
        return DOMAIN_PENDING.containsKey(player.m_20148_());
    }
    public static boolean alternatePreset(ServerPlayer player) {
        return NativeFields.flag(playerVariables(player), "PresetSwich");
    }

    /**
     * Lists bound slots as "slot:id/fflow", comma separated, with flow truncated to an int, for
     * example "3:42/f1,9:113/f0". It returns "unavailable" with no capability and "none" when no
     * slot is bound.
     */
    public static String nativeBindSummary(ServerPlayer p) {
        Object vars = playerVariables(p);
        if (vars == null) return "unavailable";
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= 22; i++) {
            int id = (int) NativeFields.number(vars, "AbilityNum" + i);
            if (id <= 0) continue;
            if (out.length() > 0) out.append(',');
            out.append(i).append(':').append(id).append("/f")
                    .append((int) NativeFields.number(vars, "AbilityChantFlow" + i));
        }
        return out.length() == 0 ? "none" : out.toString();
    }

    /**
     * Ties a speech-forced key press to its victim; the pending instance lets tickDomain tell
     * whether the press it tracks is still the current one, and eligible is re-checked every tick.
     */
    private record DirectedSpeechAttack(DomainPending pending, LivingEntity victim,
                                        BooleanSupplier eligible) {}
    private static final Map<UUID, DirectedSpeechAttack> DIRECTED_ATTACKS =
            new ConcurrentHashMap<>();

    /**
     * Picks a ready offensive move for the victim, aims at it and presses the
     * move's native key.
     */
    public static boolean forceOffensiveSpeechMove(ServerPlayer player, LivingEntity victim,
                                                   BooleanSupplier eligible) {
        Object vars = playerVariables(player);
        if (vars == null || !eligible.getAsBoolean() || domainInputPending(player)
                || NativeFields.flag(vars, "DomainExpansionBool")) return false;

        // Every candidate is listed, ready or not, and is ready only if it routes to its own id
        // and passes supportsSpeechTechnique. Addon moves get a fixed range of 16.0 and the addon
        // marker.
        ArrayList<SpeechAttackPlan.Move> moves = new ArrayList<>();
        String tech = NativeFields.safeText(vars, "Technique");
        List<NativeMoveMetadata.Move> nativeMoves = NativeMenuProbe.read(player, vars);
        if (nativeMoves != null) {
            for (NativeMoveMetadata.Move skill : nativeMoves) {
                if (!NativeMoveMetadata.automaticOffense(skill)) continue;
                String phrase = "use " + skill.name();
                NativeDomainRoute.Choice route = speechMoveRoute(player, vars, phrase);
                boolean ready = route != null && route.abilityId() == skill.id()
                        && supportsSpeechTechnique(player, phrase);
                moves.add(new SpeechAttackPlan.Move(skill.id(), skill.name(), ready,
                        NativeMoveMetadata.range(skill.description()), false));
            }
        } else {
            for (NativeInnateCatalog.Skill skill : NativeInnateCatalog.forTechnique(tech)) {
                if (!SpeechAttackPlan.directedNativeMove(skill.nativeId())) continue;
                String phrase = "use " + skill.name();
                NativeDomainRoute.Choice route = speechMoveRoute(player, vars, phrase);
                boolean ready = route != null && route.abilityId() == skill.nativeId()
                        && supportsSpeechTechnique(player, phrase);
                moves.add(new SpeechAttackPlan.Move(skill.nativeId(), skill.name(), ready,
                        SpeechAttackPlan.nativeRange(skill.nativeId()), false));
            }
        }
        for (AddonMove move : speechAddonMoves(player, vars)) {
            if (!NativeMoveMetadata.offensive(move.name(), "")
                    && !SpeechAttackPlan.approvedAddon(ChantDamageConfig.offensiveAddonMoves(),
                    tech, move.name())) continue;
            String phrase = "use " + move.name();
            NativeDomainRoute.Choice route = speechMoveRoute(player, vars, phrase);
            boolean ready = route != null && route.abilityId() == move.id()
                    && supportsSpeechTechnique(player, phrase);
            moves.add(new SpeechAttackPlan.Move(move.id(), move.name(), ready, 16.0, true));
        }
        // The choice also depends on the value of m_20270_ to the victim, which tickDomain
        // compares against 16.0, and on the m_142582_ result.
        SpeechAttackPlan.Move choice = SpeechAttackPlan.chooseDiscovered(moves,
                player.m_20270_(victim), player.m_142582_(victim));
        if (choice == null) {
            // The no-move message is logged only when f_19797_ is a multiple of 100, to keep
            // repeated failures quiet.
            if (player.f_19797_ % 100 == 0) {
                LOGGER.info("SpeechFate: directed player attack has no ready bound move "
                        + "(technique={}, candidates={})", tech, moves.size());
            }
            return false;
        }
        // The route is resolved again for the chosen name, and a mismatch aborts before the player
        // is aimed or any key is pressed.
        NativeDomainRoute.Choice route = speechMoveRoute(player, vars,
                "use " + choice.name());
        if (route == null || route.abilityId() != choice.id()) return false;
        aimSpeechAttack(player, victim);
        if (!triggerSpeechMove(player, route)) return false;
        // Reads back the exact pending instance that triggerSpeechMove stored, so the directed
        // attack can later be matched to it by identity.
        DomainPending pending = DOMAIN_PENDING.get(player.m_20148_());
        if (pending == null) return false;
        DIRECTED_ATTACKS.put(player.m_20148_(),
                new DirectedSpeechAttack(pending, victim, eligible));
        LOGGER.info("SpeechFate: directed player attack initiated: {}", choice.name());
        return true;
    }

    private static void aimSpeechAttack(ServerPlayer player, LivingEntity victim) {
        // Turns the player's eyes toward the victim's m_20182_ position raised by half of
        // m_20206_.
        player.m_7618_(EntityAnchorArgument.Anchor.EYES,
                victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.5, 0.0));
    }

    /**
     * Cancels input only when the removed pending is the same instance the attack recorded, and
     * restores fields only when owner and capability are still those of that press.
     */
    public static void cancelDirectedSpeechAttack(ServerPlayer player) {
        DirectedSpeechAttack attack = DIRECTED_ATTACKS.remove(player.m_20148_());
        if (attack == null || !DOMAIN_PENDING.remove(player.m_20148_(), attack.pending())) return;
        Object vars = playerVariables(player);
        if (attack.pending().owner() == player && attack.pending().capability() == vars) {
            cancelDomainInput(vars, attack.pending());
            sync(vars, player);
        }
    }

    /** Releases a stuck manual move while preserving speech-owned charge input. */
    public static void cancelManualHeldInput(ServerPlayer player) {
        UUID id = player.m_20148_();
        DomainPending pending = DOMAIN_PENDING.get(id);
        Object vars = playerVariables(player);
        if (vars == null) return;
        // A speech-forced press owned by this player is left alone entirely, hold flags included,
        // so a manual release cannot interrupt speech-owned charge input.
        if (pending != null && pending.speechForced() && pending.owner() == player && pending.capability() == vars) return;
        boolean changed = false;
        if (pending != null && pending.owner() == player && pending.capability() == vars
                && DOMAIN_PENDING.remove(id, pending)) {
            cancelDomainInput(vars, pending);
            changed = true;
        }
        // Every per-key hold flag 1 to 11 is cleared; if any hold was found, the global flag is
        // cleared and AbilityToCast is zeroed too.
        boolean held = NativeFields.flag(vars, "holdability");
        for (int i = 1; i <= 11; i++) if (NativeFields.flag(vars, "holdability" + i)) {
            held = true; NativeFields.setFlag(vars, "holdability" + i, false);
        }
        if (held) { NativeFields.setFlag(vars, "holdability", false); NativeFields.setNumber(vars, "AbilityToCast", 0.0); changed = true; }
        if (changed) sync(vars, player);
    }

    /**
     * Per-thread marker holding the player whose key this class is pressing, set only for the
     * length of a reflective press or release call.
     */
    private static final ThreadLocal<ServerPlayer> FORCED_NATIVE_KEY = new ThreadLocal<>();

    /** True while this class is pressing a native key on the player's behalf. */
    public static boolean forcedNativeKey(ServerPlayer player) {
        return FORCED_NATIVE_KEY.get() == player;
    }

    /**
     * Sets the marker around one pressAction call and then restores whatever marker was there
     * before, so nested calls unwind correctly. This class passes type 0 to press and 1 to
     * release.
     */
    private static void invokeSpeechKey(Method method, ServerPlayer player, int type)
            throws ReflectiveOperationException {
        ServerPlayer previous = FORCED_NATIVE_KEY.get();
        FORCED_NATIVE_KEY.set(player);
        try {
            method.invoke(null, player, type, 0);
        } finally {
            if (previous == null) FORCED_NATIVE_KEY.remove();
            else FORCED_NATIVE_KEY.set(previous);
        }
    }

    private static boolean triggerSpeechMove(ServerPlayer player, NativeDomainRoute.Choice route) {
        return triggerSpeechMove(player, route, true);
    }

    /**
     * Presses the route's native key for a non-domain move and records a DomainPending that
     * tickDomain releases later. It refuses while a press is pending, a domain is active, a key is
     * held or a cast is in progress.
     */
    private static boolean triggerSpeechMove(
            ServerPlayer player, NativeDomainRoute.Choice route, boolean speechForced) {
        Object vars = playerVariables(player);
        if (vars == null || route == null || DOMAIN_PENDING.containsKey(player.m_20148_())
                || NativeFields.flag(vars, "DomainExpansionBool")) return false;
        for (int i = 1; i <= 11; i++) if (NativeFields.flag(vars, "holdability" + i)) return false;
        int slot = route.nativeSlot();
        double held = NativeFields.number(vars, "AbilityNumHeld");
        double casting = NativeFields.number(vars, "AbilityToCast");
        if (casting != 0) return false;
        long now = player.m_284548_().m_46467_();
        // No entity audit is taken here, so finishDomainInput uses the state-flag checks for these
        // presses.
        DomainPending pending = new DomainPending(player, vars, player.m_284548_(), route,
                NativeFields.safeText(vars, "Technique"), now,
                NativeFields.number(vars, "AbilityNum" + slot),
                NativeFields.number(vars, "AbilityChantFlow" + slot),
                NativeFields.number(vars, "AbilityToggleNum" + slot), held, casting,
                NativeFields.number(vars, "CursedEnegry"),
                NativeFields.flag(vars, "DomainOpened")
                        || NativeFields.flag(vars, "DomainExpansionActive"),
                NativeFields.flag(vars, "SelectDomainVarient"), speechForced, null);
        boolean pressed = false;
        try {
            Class<?> key = Class.forName("cursedfate.network.Ability" + route.keyIndex() + "Message");
            Method press = key.getMethod("pressAction", Player.class, int.class, int.class);
            if (speechForced) invokeSpeechKey(press, player, 0);
            else press.invoke(null, player, 0, 0);
            // A press counts only if the native handler then sets the per-key hold flag; only then
            // is the pending stored.
            pressed = NativeFields.flag(vars, "holdability" + route.keyIndex());
            if (pressed) DOMAIN_PENDING.put(player.m_20148_(), pending);
            return pressed;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return false;
        } finally {
            // On any failure the saved input state is restored and synced, and no pending entry
            // remains.
            if (!pressed) {
                cancelDomainInput(vars, pending);
                sync(vars, player);
            }
        }
    }

    public static boolean triggerNativeDomain(ServerPlayer player) {
        return triggerNativeDomain(player, false);
    }

    /**
     * Presses the native key for the player's domain and records it for a delayed release. It
     * needs battle mode, innate mastery 90, no domain flags, no pending press, no held key and no
     * active cast, and at least 80 ticks since the last domain press.
     */
    private static boolean triggerNativeDomain(ServerPlayer player, boolean speechForced) {
        Object vars = playerVariables(player);
        if (vars == null || !NativeFields.flag(vars, "CombatMode")
            || NativeFields.number(vars, "InnateMastery") < 90.0
            || NativeFields.flag(vars, "DomainExpansionBool")
            || NativeFields.flag(vars, "DomainOpened")
            || NativeFields.flag(vars, "SelectDomainVarient")
            || DOMAIN_PENDING.containsKey(player.m_20148_())) {
            return false;
        }
        for (int i = 1; i <= 11; i++) {
            if (NativeFields.flag(vars, "holdability" + i)) return false;
        }
        if (NativeFields.number(vars, "AbilityToCast") != 0.0
                || NativeFields.flag(vars, "holdability")) return false;

        int[] ids = new int[23];
        double[] cooldown = new double[23];
        double[] tags = new double[23];
        for (int i = 1; i <= 22; i++) {
            ids[i] = (int) NativeFields.number(vars, "AbilityNum" + i);
            cooldown[i] = NativeFields.number(vars, "abilitycooldown" + i);
            tags[i] = NativeFields.number(vars, "AbilityChantFlow" + i);
        }
        String tech = NativeFields.safeText(vars, "Technique");
        int domain = nativeDomainId(player);
        // Domain 118 for these two techniques is audited by counting owned domain entities, and a
        // new press waits until the previous verification has finished.
        boolean auditedDomain = domain == 118
                && (tech.equals("BlackBirdManipulation")
                || tech.equals("AntigravitySystem"));
        if (auditedDomain && DOMAIN_VERIFY.containsKey(player.m_20148_())) return false;
        // Addon domains 113 to 118 must already be bound with flow 0; other domains use
        // NativeDomainRoute.select, which may return a temporary route onto an empty slot.
        NativeDomainRoute.Choice route = domain >= 113 && domain <= 118
                ? NativeDomainRoute.selectBoundWithTag(domain,
                NativeFields.flag(vars, "PresetSwich"), ids, cooldown, tags, 0.0)
                : NativeDomainRoute.select(tech,
                NativeFields.flag(vars, "PresetSwich"), ids, cooldown);
        if (route == null) return false;
        long now = player.m_284548_().m_46467_();
        if (now - DOMAIN_LAST.getOrDefault(player.m_20148_(), Long.MIN_VALUE / 2) < 80) return false;

        int slot = route.nativeSlot();
        double originalId = NativeFields.number(vars, "AbilityNum" + slot);
        double originalFlow = NativeFields.number(vars, "AbilityChantFlow" + slot);
        double originalToggle = NativeFields.number(vars, "AbilityToggleNum" + slot);
        double originalHeld = NativeFields.number(vars, "AbilityNumHeld");
        double originalCast = NativeFields.number(vars, "AbilityToCast");
        double originalCE = NativeFields.number(vars, "CursedEnegry");
        // Either open flag counts, so a change in either one after release is a sign that the
        // domain opened.
        boolean beforeOpened = NativeFields.flag(vars, "DomainOpened")
                || NativeFields.flag(vars, "DomainExpansionActive");
        boolean beforeVariant = NativeFields.flag(vars, "SelectDomainVarient");
        Set<UUID> beforeDomainEntities = auditedDomain ? ownedDomainEntities(player) : null;
        boolean pressed = false;
        try {
            // A temporary route only writes into an empty slot. The binding is synced before the
            // press so that the native handler sees it.
            if (route.temporary()) {
                if (originalId != 0.0
                        || !NativeFields.setNumber(vars, "AbilityNum" + slot, route.abilityId())) {
                    return false;
                }
                if (!NativeFields.setNumber(vars, "AbilityChantFlow" + slot, 0.0)) return false;
                sync(vars, player);
            }
            Class<?> key = Class.forName(
                "cursedfate.network.Ability" + route.keyIndex() + "Message");
            Method press = key.getMethod("pressAction", Player.class, int.class, int.class);
            if (speechForced) invokeSpeechKey(press, player, 0);
            else press.invoke(null, player, 0, 0);
            pressed = NativeFields.flag(vars, "holdability" + route.keyIndex());
            if (!pressed) return false;
            DOMAIN_PENDING.put(player.m_20148_(), new DomainPending(player, vars,
                player.m_284548_(), route, tech, now, originalId, originalFlow,
                originalToggle, originalHeld, originalCast, originalCE, beforeOpened,
                beforeVariant, speechForced, beforeDomainEntities));
            DOMAIN_LAST.put(player.m_20148_(), now);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return false;
        } finally {
            // If the press did not register, holds are cleared, held and cast values are restored
            // only where they still show this press, and a temporary binding is undone only if the
            // slot still holds the route's id.
            if (!pressed) {
                NativeFields.setFlag(vars, "holdability" + route.keyIndex(), false);
                NativeFields.setFlag(vars, "holdability", false);
                if ((int) NativeFields.number(vars, "AbilityNumHeld") == slot) {
                    NativeFields.setNumber(vars, "AbilityNumHeld", originalHeld);
                }
                if ((int) NativeFields.number(vars, "AbilityToCast") == route.abilityId()) {
                    NativeFields.setNumber(vars, "AbilityToCast", originalCast);
                }
                if (route.temporary()
                        && (int) NativeFields.number(vars, "AbilityNum" + slot) == route.abilityId()) {
                    NativeFields.setNumber(vars, "AbilityNum" + slot, originalId);
                    NativeFields.setNumber(vars, "AbilityChantFlow" + slot, originalFlow);
                    NativeFields.setNumber(vars, "AbilityToggleNum" + slot, originalToggle);
                }
                sync(vars, player);
            }
        }
    }

    /**
     * Called every tick for each player. It prunes recorded addons for other techniques, keeps a
     * directed attack aimed or cancels it, drops or cancels a pending press that no longer matches
     * the player, and after the hold delay releases the key with a report. With nothing pending it
     * polls domain verification instead.
     */
    public static void tickDomain(ServerPlayer player) {
        Map<Integer, AddonMove> registered = SPEECH_ADDONS.get(player);
        if (registered != null) {
            String technique = NativeFields.safeText(playerVariables(player), "Technique");
            registered.values().removeIf(move -> !move.technique().equals(technique));
            if (registered.isEmpty()) SPEECH_ADDONS.remove(player);
        }
        DomainPending pending = DOMAIN_PENDING.get(player.m_20148_());
        if (pending == null) {
            DIRECTED_ATTACKS.remove(player.m_20148_());
            verifyReleasedDomain(player);
            return;
        }
        DirectedSpeechAttack directed = DIRECTED_ATTACKS.get(player.m_20148_());
        if (directed != null) {
            if (directed.pending() != pending) {
                DIRECTED_ATTACKS.remove(player.m_20148_(), directed);
            } else {
                // A directed attack ends when it is no longer eligible, the victim is more than
                // 16.0 away, or m_142582_ no longer holds; cancelling restores the native input.
                if (!directed.eligible().getAsBoolean()
                        || player.m_20270_(directed.victim()) > 16.0f
                        || !player.m_142582_(directed.victim())) {
                    cancelDirectedSpeechAttack(player);
                    return;
                }
                aimSpeechAttack(player, directed.victim());
            }
        }
        Object vars = playerVariables(player);
        // A pending press for a different player object, capability or technique is dropped
        // without restoring, since its saved values do not belong to the current data.
        if (pending.owner() != player || pending.capability() != vars
                || !pending.technique().equals(NativeFields.safeText(vars, "Technique"))) {
            DOMAIN_PENDING.remove(player.m_20148_(), pending);
            DIRECTED_ATTACKS.remove(player.m_20148_());
            return;
        }
        // When m_6084_ is false or the level has changed, the press is cancelled and restored
        // rather than released.
        if (!player.m_6084_() || player.m_284548_() != pending.level()) {
            if (DOMAIN_PENDING.remove(player.m_20148_(), pending)) {
                DIRECTED_ATTACKS.remove(player.m_20148_());
                cancelDomainInput(vars, pending);
                sync(vars, player);
            }
            return;
        }
        // Keep the native key held for a few ticks before releasing it.
        if (player.m_284548_().m_46467_() - pending.started() < 3) return;
        // Reached only when the key has been held at least three ticks.
        finishDomainInput(player, pending, true);
    }

    /**
     * Releases a pending key once, since remove(key, pending) lets only one caller through. It
     * skips the release if the binding changed, cancels when held or cast values no longer belong
     * to this press, and always undoes a temporary binding. With report set it then checks for
     * evidence that the cast started.
     */
    private static void finishDomainInput(ServerPlayer player, DomainPending pending, boolean report) {
        if (!DOMAIN_PENDING.remove(player.m_20148_(), pending)) return;
        DIRECTED_ATTACKS.remove(player.m_20148_());
        Object vars = playerVariables(player);
        if (pending.owner() != player || pending.capability() != vars
                || !pending.technique().equals(NativeFields.safeText(vars, "Technique"))) return;
        NativeDomainRoute.Choice route = pending.route();
        if ((int) NativeFields.number(vars, "AbilityNum" + route.nativeSlot())
                != route.abilityId()) return;
        int held = (int) NativeFields.number(vars, "AbilityNumHeld");
        int casting = (int) NativeFields.number(vars, "AbilityToCast");
        if (!player.m_6084_() || player.m_284548_() != pending.level()
                || (held != route.nativeSlot() && held != (int) pending.originalHeld())
                || (casting != route.abilityId() && casting != (int) pending.originalCast()
                && casting != 0)) {
            cancelDomainInput(vars, pending); sync(vars, player); return;
        }
        try {
            Class<?> key = Class.forName(
                    "cursedfate.network.Ability" + route.keyIndex() + "Message");
            Method release = key.getMethod("pressAction", Player.class, int.class, int.class);
            if (pending.speechForced()) invokeSpeechKey(release, player, 1);
            else release.invoke(null, player, 1, 0);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // If release fails, the hold flags are cleared directly so the key does not stay
            // pressed.
            if (WARNED_DOMAIN_RELEASE.compareAndSet(false, true))
                LOGGER.warn("Could not release native domain input", ex);
            NativeFields.setFlag(vars, "holdability" + route.keyIndex(), false);
            NativeFields.setFlag(vars, "holdability", false);
        } finally {
            if (vars != null && route.temporary()
                    && (int) NativeFields.number(vars, "AbilityNum" + route.nativeSlot())
                    == route.abilityId()) {
                NativeFields.setNumber(vars, "AbilityNum" + route.nativeSlot(), pending.originalAbility());
                NativeFields.setNumber(vars, "AbilityChantFlow" + route.nativeSlot(), pending.originalFlow());
                NativeFields.setNumber(vars, "AbilityToggleNum" + route.nativeSlot(), pending.originalToggle());
                NativeFields.setNumber(vars, "AbilityNumHeld", pending.originalHeld());
            }
            sync(vars, player);
        }
        if (report && vars != null) {
            // Audited domains are judged only by new owned domain entities; if none appear yet,
            // the press moves to DOMAIN_VERIFY for delayed checks.
            if (pending.beforeDomainEntities() != null) {
                if (NativeDomainRoute.newDomainObserved(
                        pending.beforeDomainEntities(), ownedDomainEntities(player))) {
                    LOGGER.info("SpeechFate: new owned addon domain entity observed");
                } else {
                    DOMAIN_VERIFY.put(player.m_20148_(), pending);
                }
                return;
            }
            // Signs of a cast are an energy drop, a change in either open flag, a change in the
            // variant flag, or a positive cooldown on the route slot.
            boolean signal = NativeFields.number(vars, "CursedEnegry") < pending.beforeCE() - 0.001
                    || (NativeFields.flag(vars, "DomainOpened")
                    || NativeFields.flag(vars, "DomainExpansionActive")) != pending.beforeOpened()
                    || NativeFields.flag(vars, "SelectDomainVarient") != pending.beforeVariant()
                    || NativeFields.number(vars, "abilitycooldown" + route.nativeSlot()) > 0.0;
            if (!signal) {
                // An unverified addon domain 118 may start late, so it is queued for verification
                // instead of warning the player at once.
                if (route.abilityId() == 118
                        && NativeAddonChants.domainId(pending.technique()) == 118) {
                    DOMAIN_VERIFY.put(player.m_20148_(), pending);
                } else {
                    player.m_213846_(Component.m_237113_("Native ability input "
                            + "released; no immediate cast state detected. Check "
                            + "technique, native cooldown, CE and variant conditions."));
                }
            }
        }
    }

    /**
     * Collects UUIDs of live entities within the player's m_20191_ box expanded by 51.0 whose
     * registered type and persistent "CurrentDomainOwner" text NativeDomainRoute.ownsDomainEntity
     * accepts for this player's m_20149_ value.
     */
    private static Set<UUID> ownedDomainEntities(ServerPlayer player) {
        Set<UUID> ids = new HashSet<>();
        for (Entity e : player.m_284548_().m_6443_(Entity.class,
                player.m_20191_().m_82400_(51.0),
                candidate -> {
                    ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(candidate.m_6095_());
                    return type != null && !candidate.m_213877_() && NativeDomainRoute.ownsDomainEntity(
                            type.toString(),
                            candidate.getPersistentData().m_128461_("CurrentDomainOwner"), player.m_20149_());
                })) ids.add(e.m_20148_());
        return ids;
    }

    /**
     * Polls one queued domain verification. The entry is dropped if the player, capability, level,
     * technique or binding changed. It logs once a domain is seen, or warns the player and gives
     * up when the age reaches 120 ticks without one.
     */
    private static void verifyReleasedDomain(ServerPlayer player) {
        UUID id = player.m_20148_();
        DomainPending pending = DOMAIN_VERIFY.get(id);
        if (pending == null) return;
        Object vars = playerVariables(player);
        if (pending.owner() != player || pending.capability() != vars
                || !player.m_6084_() || player.m_284548_() != pending.level()
                || !pending.technique().equals(NativeFields.safeText(vars, "Technique"))
                || boundNativeAbility(player, pending.route().nativeSlot())
                != pending.route().abilityId()) {
            DOMAIN_VERIFY.remove(id, pending); return;
        }
        long age = player.m_284548_().m_46467_() - pending.started();
        // Before 120 ticks it checks only every fifth tick (age 10 is checked, age 7 is not); from
        // 120 on, the first check that finds nothing ends the wait.
        if (age < 120 && age % 5 != 0) return;
        boolean audited = pending.beforeDomainEntities() != null;
        boolean observed = audited
                ? NativeDomainRoute.newDomainObserved(
                pending.beforeDomainEntities(), ownedDomainEntities(player))
                : NativeFields.flag(vars, "DomainOpened")
                || NativeFields.flag(vars, "DomainExpansionActive")
                || NativeFields.flag(vars, "DomainExpansionBool")
                || NativeFields.flag(vars, "SelectDomainVarient")
                || NativeFields.number(vars, "abilitycooldown"
                + pending.route().nativeSlot()) > 0.0;
        if (observed) {
            if (DOMAIN_VERIFY.remove(id, pending)) {
                LOGGER.info(audited
                        ? "SpeechFate: new owned addon domain entity observed"
                        : "SpeechFate: addon domain native state observed");
            }
        } else if (age >= 120 && DOMAIN_VERIFY.remove(id, pending)) {
            player.m_213846_(Component.m_237113_(audited
                    ? "No new owned domain entity observed after release. Check native addon conditions."
                    : "No native domain state detected after release. Check "
                    + "cooldown and addon requirements."));
        }
    }

    /**
     * Clears all per-UUID state for the replacement player. A press owned by the original player
     * is undone on the replacement's capability, and no sync follows.
     */
    public static void onClone(ServerPlayer original, ServerPlayer replacement) {
        UUID id = replacement.m_20148_();
        DIRECTED_ATTACKS.remove(id);
        DomainPending pending = DOMAIN_PENDING.remove(id);
        SIMPLE_DOMAIN_LAST.remove(id);
        DOMAIN_LAST.remove(id);
        DOMAIN_VERIFY.remove(id);
        if (pending == null || pending.owner() != original) return;
        Object vars = playerVariables(replacement);
        cancelDomainInput(vars, pending);
    }

    /**
     * Undoes a press only when the technique and the slot binding still match. Hold flags and held
     * and cast values are reset only when they still look like this press; a temporary binding is
     * always restored. Callers sync afterwards.
     */
    private static void cancelDomainInput(Object vars, DomainPending pending) {
        if (vars == null || !pending.technique().equals(NativeFields.safeText(vars, "Technique"))) return;
        NativeDomainRoute.Choice route = pending.route();
        int slot = route.nativeSlot();
        if ((int) NativeFields.number(vars, "AbilityNum" + slot) != route.abilityId()) return;
        int held = (int) NativeFields.number(vars, "AbilityNumHeld");
        int casting = (int) NativeFields.number(vars, "AbilityToCast");
        if ((held == slot || held == (int) pending.originalHeld())
                && (casting == route.abilityId() || casting == (int) pending.originalCast()
                || casting == 0)) {
            NativeFields.setFlag(vars, "holdability" + route.keyIndex(), false);
            NativeFields.setFlag(vars, "holdability", false);
            NativeFields.setNumber(vars, "AbilityNumHeld", pending.originalHeld());
            NativeFields.setNumber(vars, "AbilityToCast", pending.originalCast());
        }
        if (route.temporary()) {
            NativeFields.setNumber(vars, "AbilityNum" + slot, pending.originalAbility());
            NativeFields.setNumber(vars, "AbilityChantFlow" + slot, pending.originalFlow());
            NativeFields.setNumber(vars, "AbilityToggleNum" + slot, pending.originalToggle());
        }
    }

    /**
     * Pushes the capability's values out by calling its syncPlayerVariables(Entity) method
     * reflectively. A null capability does nothing, and a failure is logged once and otherwise
     * ignored.
     */
    private static void sync(Object vars, ServerPlayer player) {
        if (vars == null) return;
        try {
            Method m = vars.getClass().getMethod("syncPlayerVariables", Entity.class);
            m.invoke(vars, player);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            if (WARNED_SYNC.compareAndSet(false, true))
                LOGGER.warn("Could not sync Cursed Fate player data", ex);
        }
    }

}
