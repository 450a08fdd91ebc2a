/*
 * Keeps each online player's chant state on the server in two layers: caches keyed by player UUID
 * for the session, selected slot, active slot, mic flag and equipped-move signature, and a saved
 * tag in the player's persistent data that holds phrase lists and settings. Phrases are saved
 * under a key built from the technique name and the move's native id, not under the slot, so each
 * slot number is resolved to a key through CursedFateBridge on every call. The event handlers
 * drive the lifecycle. Login warms the caches, and each player tick rebuilds the grammar when the
 * equipped moves change. Logout and clone drop every cache so that the next access reloads it from
 * the saved tag.
 */
package dev.sandy.cursedchant;

import dev.sandy.cursedchant.compat.CursedSpeechCompat;
import dev.sandy.cursedchant.core.ChantEngine;
import dev.sandy.cursedchant.core.VoiceChantAliases;
import dev.sandy.cursedchant.core.VoiceRules;
import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server chant store, lifecycle, and cleanup for each online player. */
public final class ChantProfiles {
    private static final String TAG = "CursedFateVoiceChant";
    /**
     * Matches any character other than ASCII letters, digits, underscore and hyphen; stableMoveKey
     * replaces each match so a technique name can be used inside a tag key.
     */
    private static final Pattern TECHNIQUE_KEY = Pattern.compile("[^A-Za-z0-9_-]");
    /**
     * Filled lazily by session() and emptied only on logout or clone, so the same session object
     * is returned between those events.
     */
    private static final Map<UUID, ChantEngine.Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Lazy cache of the saved SelectedSlot value; choose keeps it and the saved tag in step.
     */
    private static final Map<UUID, Integer> SELECTED = new ConcurrentHashMap<>();
    /**
     * A slot of 0 means no active chant and is stored as a missing entry, so a missing entry and 0
     * read the same.
     */
    private static final Map<UUID, Integer> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Lazy cache of the saved MicEnabled flag; the UUID overload of micEnabled reads only this
     * cache and returns false until it has been filled.
     */
    private static final Map<UUID, Boolean> MIC = new ConcurrentHashMap<>();
    /**
     * Last signature built by refreshAfterNativeChange; a null previous value marks the first
     * sighting since login or clone.
     */
    private static final Map<UUID, String> NATIVE_BINDING_SIGNATURE =
            new ConcurrentHashMap<>();

    private ChantProfiles() {
    }

    public static ChantEngine.Session session(ServerPlayer player) {
        return SESSIONS.computeIfAbsent(player.m_20148_(), id -> new ChantEngine.Session());
    }

    public static int active(ServerPlayer player) {
        return ACTIVE.getOrDefault(player.m_20148_(), 0);
    }

    public static void setActive(ServerPlayer player, int slot) {
        if (slot == 0) ACTIVE.remove(player.m_20148_());
        else ACTIVE.put(player.m_20148_(), slot);
    }

    /**
     * Resets only the in-memory session and active slot; saved phrases and the selected slot are
     * left untouched.
     */
    public static void clear(ServerPlayer player) {
        session(player).clear();
        setActive(player, 0);
    }

    /** Clears chant state and tells the client that the chant expired. */
    public static void clearAndNotify(ServerPlayer player) {
        clear(player);
        ChantNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ChantNetwork.ChantExpired());
    }

    /**
     * Only the first call reads the saved tag; later calls are answered from the cache.
     */
    public static int selected(ServerPlayer player) {
        return SELECTED.computeIfAbsent(player.m_20148_(),
                id -> load(player).m_128451_("SelectedSlot"));
    }

    /**
     * Writes both the cache and the saved tag, so the same slot comes back after the cache is
     * dropped.
     */
    public static void choose(ServerPlayer player, int slot) {
        SELECTED.put(player.m_20148_(), slot);
        CompoundTag tag = load(player);
        tag.m_128405_("SelectedSlot", slot);
        save(player, tag);
    }

    public static boolean micEnabled(UUID playerId) {
        return MIC.getOrDefault(playerId, false);
    }
    /**
     * On a cache miss this overload loads the saved flag, unlike the UUID overload, which only
     * defaults to false.
     */
    public static boolean micEnabled(ServerPlayer player) {
        return MIC.computeIfAbsent(player.m_20148_(),
                id -> load(player).m_128471_("MicEnabled"));
    }

    public static void setMic(ServerPlayer player, boolean enabled) {
        // Returning early skips rewriting the tag and recomputing eligibility when nothing
        // changes; the comparison itself fills the cache.
        if (micEnabled(player) == enabled) return;
        MIC.put(player.m_20148_(), enabled);
        CompoundTag tag = load(player);
        tag.m_128379_("MicEnabled", enabled);
        save(player, tag);
        CursedFateVoicePlugin.updateEligibility(player);
    }

    /** Current stable key for one equipped technique slot; empty means it is gone. */
    private static String moveKey(ServerPlayer player, int slot) {
        // Equipped moves are searched first, and menuMoves is searched only for slots that
        // editorOnlySlot accepts. For example, technique "Blood Manipulation" with native id 4
        // gives "Technique_Blood_Manipulation_move_4".
        CursedFateBridge.State state = CursedFateBridge.read(player);
        for (CursedFateBridge.Move move : state.equipped())
            if (move.slot() == slot) return stableMoveKey(state.technique(), move.nativeId());
        if (CursedFateBridge.editorOnlySlot(slot)) {
            for (CursedFateBridge.Move move : CursedFateBridge.menuMoves(player))
                if (move.slot() == slot)
                    return stableMoveKey(state.technique(), move.nativeId());
        }
        return "";
    }

    /**
     * Each disallowed character becomes one underscore, so "Ice Wall" and "Ice-Wall" map to
     * "Ice_Wall" and "Ice-Wall" respectively, while "Ice Wall" and "Ice.Wall" both map to
     * "Ice_Wall" and share a key.
     */
    private static String stableMoveKey(String technique, int nativeId) {
        String label = TECHNIQUE_KEY.matcher(technique).replaceAll("_");
        return "Technique_" + label + "_move_" + nativeId;
    }

    /**
     * Returns an unmodifiable copy so callers cannot change the list that was read.
     */
    private static List<String> readStrings(ListTag tag) {
        List<String> values = new ArrayList<>();
        for (int index = 0; index < tag.size(); index++) {
            values.add(tag.m_128778_(index));
        }
        return List.copyOf(values);
    }

    /**
     * A blank key, meaning the move is gone, yields no phrases. If nothing matches under the move
     * key, the list stored as "Slot" plus the slot number, such as Slot2, is read instead.
     */
    private static List<String> phrases(CompoundTag saved, String key, int slot) {
        if (key.isBlank()) return List.of();
        return readStrings(saved.m_128425_(key, 9)
                ? saved.m_128437_(key, 8)
                : saved.m_128437_("Slot" + slot, 8));
    }

    /**
     * Aliases are saved beside the phrases under the key with "_SpokenAs" appended and are matched
     * to them by index.
     */
    private static List<String> aliases(CompoundTag saved, String key) {
        if (key.isBlank()) return List.of();
        return readStrings(saved.m_128437_(key + "_SpokenAs", 8));
    }

    public static List<String> phrases(ServerPlayer player, int slot) {
        return phrases(load(player), moveKey(player, slot), slot);
    }

    public static List<String> spokenAliases(ServerPlayer player, int slot) {
        return aliases(load(player), moveKey(player, slot));
    }

    /** Editable fields combining each phrase with its spoken alias, in the form accepted by set. */
    public static List<String> editablePhrases(ServerPlayer player, int slot) {
        CompoundTag saved = load(player);
        String key = moveKey(player, slot);
        List<String> canonical = phrases(saved, key, slot);
        List<String> pronunciations = aliases(saved, key);
        List<String> edit = new ArrayList<>();
        for (int i = 0; i < canonical.size(); i++)
            edit.add(VoiceChantAliases.editValue(canonical.get(i),
                    i < pronunciations.size() ? pronunciations.get(i) : ""));
        return List.copyOf(edit);
    }

    /** All equipped phrase sequences with canonical and spoken values. */
    public static List<List<VoiceChantAliases.Phrase>> voicePhrases(ServerPlayer player) {
        // Only equipped moves are read, not menu-only slots, giving one inner list per move in the
        // order that state.equipped() returns.
        CompoundTag saved = load(player);
        CursedFateBridge.State state = CursedFateBridge.read(player);
        List<List<VoiceChantAliases.Phrase>> equipped = new ArrayList<>();
        for (CursedFateBridge.Move move : state.equipped()) {
            String key = stableMoveKey(state.technique(), move.nativeId());
            List<String> canonical = phrases(saved, key, move.slot());
            List<String> pronunciations = aliases(saved, key);
            List<VoiceChantAliases.Phrase> chants = new ArrayList<>();
            for (int i = 0; i < canonical.size(); i++) {
                chants.add(new VoiceChantAliases.Phrase(canonical.get(i),
                        i < pronunciations.size() ? pronunciations.get(i) : ""));
            }
            equipped.add(List.copyOf(chants));
        }
        return List.copyOf(equipped);
    }

    /**
     * Parses each field, rejects banned words, normalises the phrases through a throwaway Profile,
     * validates the sequence, resolves the key and checks for a third-chant clash before writing
     * anything, so an input that throws IllegalArgumentException leaves the saved data unchanged.
     */
    public static void set(ServerPlayer player, int slot, List<String> phrases) {
        List<String> canonical = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        for (String field : phrases) {
            VoiceChantAliases.Field entry = VoiceChantAliases.parse(field);
            if (VoiceRules.banned(ChantDamageConfig.chantBlacklist(), entry.canonical())
                    || VoiceRules.banned(ChantDamageConfig.chantBlacklist(), entry.spokenAs())) {
                throw new IllegalArgumentException("Chant contains a banned voice word");
            }
            canonical.add(entry.canonical());
            aliases.add(entry.spokenAs());
        }
        // This Profile is used only to run configure's processing; the phrases read back from it,
        // not the raw input, are what gets saved.
        ChantEngine.Profile validator = new ChantEngine.Profile();
        validator.configure("slot" + slot, canonical);
        List<String> checked = validator.phrases("slot" + slot);
        List<VoiceChantAliases.Phrase> sequence = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++)
            sequence.add(new VoiceChantAliases.Phrase(checked.get(i), aliases.get(i)));
        // The complete sequence must remain uniquely recognisable.
        VoiceChantAliases.validateSequence(sequence);
        String key = moveKey(player, slot);
        if (key.isBlank()) throw new IllegalArgumentException("Technique is no longer available");
        // Only three-phrase sequences are compared, against every other menu move's saved phrases
        // through terminalClash, skipping the same slot and any move that resolves to the same
        // key.
        if (checked.size() == 3 && !ChantDamageConfig.allowSharedThirdChant()) {
            CursedFateBridge.State state = CursedFateBridge.read(player);
            CompoundTag savedProfile = load(player);
            for (CursedFateBridge.Move other : CursedFateBridge.menuMoves(player)) {
                String otherKey = stableMoveKey(state.technique(), other.nativeId());
                if (other.slot() == slot || key.equals(otherKey)) continue;
                List<String> saved = phrases(savedProfile, otherKey, other.slot());
                if (ChantEngine.terminalClash(saved, checked)) {
                    throw new IllegalArgumentException("Third chant must differ from other techniques: " + checked.get(2));
                }
            }
        }
        // Phrases and aliases are written into one loaded tag and saved together, so the two lists
        // stay paired.
        ListTag list = new ListTag();
        for (String phrase : checked) list.add(StringTag.m_129297_(phrase));
        ListTag spoken = new ListTag();
        for (String alias : aliases) spoken.add(StringTag.m_129297_(alias));
        CompoundTag tag = load(player);
        tag.m_128365_(key, list);
        tag.m_128365_(key + "_SpokenAs", spoken);
        save(player, tag);
        // If the edited move is the one currently chanting, the session is cleared and the client
        // told, so the running chant does not continue against the old phrases.
        if (active(player) > 0 && key.equals(moveKey(player, active(player)))) clearAndNotify(player);
        CursedFateVoicePlugin.refreshGrammar(player);
    }

    public static ChantEngine.Profile engineProfile(ServerPlayer player) {
        return engineProfile(player, CursedFateBridge.read(player));
    }

    /**
     * Builds a new Profile on each call, with the cached mic flag and one "slot" plus N entry per
     * equipped move; the two-argument form lets a caller reuse a state it has already read.
     */
    public static ChantEngine.Profile engineProfile(ServerPlayer player, CursedFateBridge.State state) {
        ChantEngine.Profile profile = new ChantEngine.Profile();
        profile.enableVoice(micEnabled(player));
        CompoundTag saved = load(player);
        for (CursedFateBridge.Move move : state.equipped()) {
            String key = stableMoveKey(state.technique(), move.nativeId());
            profile.configure("slot" + move.slot(), phrases(saved, key, move.slot()));
        }
        return profile;
    }

    private static void refreshAfterNativeChange(ServerPlayer player) {
        CursedFateBridge.State state = CursedFateBridge.read(player);
        // The signature is the technique followed by "|slot:nativeId" for each equipped move, such
        // as "Blood|1:4|2:7", so any change of technique, slot, id or order gives a different
        // string.
        StringBuilder sig = new StringBuilder(state.technique());
        for (CursedFateBridge.Move move : state.equipped()) {
            sig.append('|').append(move.slot()).append(':').append(move.nativeId());
        }
        String updated = sig.toString();
        String before = NATIVE_BINDING_SIGNATURE.put(player.m_20148_(), updated);
        if (!updated.equals(before)) {
            // On the first sighting only the grammar is rebuilt. Later changes also reset the
            // chant, notifying the client only when a stage is in progress.
            if (before != null) {
                if (session(player).stage() > 0) clearAndNotify(player);
                else clear(player);
            }
            CursedFateVoicePlugin.refreshGrammar(player);
        }
    }

    private static CompoundTag load(ServerPlayer player) {
        return player.getPersistentData().m_128469_(TAG);
    }
    private static void save(ServerPlayer player, CompoundTag updated) {
        player.getPersistentData().m_128365_(TAG, updated);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Work runs only in the END phase and only for server players. The first group runs every
        // tick, the rest only when f_19797_ is a multiple of 10, and a forced grammar refresh
        // needs a multiple of 100 with speech compat enabled.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        CursedSpeechCompat.tick(player);
        ChantServerEvents.onTick(player);
        CursedFateVoicePlugin.updateEligibility(player);
        CursedFateBridge.tickDomain(player);
        if (player.f_19797_ % 10 != 0) return;
        int removed = CursedFateBridge.suppressLegacyChantSlot(player);
        // A removed slot ends the chant the same way a native change does: notify the client only
        // if a stage had started.
        if (removed > 0) {
            if (session(player).stage() > 0) clearAndNotify(player);
            else clear(player);
        }
        // Rebuild grammar when the equipped moves change.
        refreshAfterNativeChange(player);
        if (player.f_19797_ % 100 == 0 && CursedSpeechCompat.enabled(player))
            CursedFateVoicePlugin.refreshGrammar(player);
        // Eligibility is recomputed again because the clearing and grammar steps above may have
        // changed the state it depends on.
        CursedFateVoicePlugin.updateEligibility(player);
        CursedFateVoicePlugin.flushIdle(player.m_20148_());
    }

    /**
     * LOWEST priority with receiveCanceled means this sees each impact after other listeners,
     * including impacts they canceled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onSpeechProjectileImpact(ProjectileImpactEvent event) {
        CursedSpeechCompat.projectileImpact(event);
    }

    /**
     * LOWEST priority lets the lock apply after any other listener has changed the target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onControlledMobTarget(LivingChangeTargetEvent event) {
        CursedSpeechCompat.lockMobTarget(event);
    }

    /** Prepares mobs for speech-controlled combat on the server each tick. */
    @SubscribeEvent
    public static void onControlledMobTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob mob
                && !mob.m_9236_().m_5776_()) {
            CursedSpeechCompat.prepareNativeMobCombat(mob);
        }
    }

    /** Blocks manual attacks while the player's input is locked. */
    @SubscribeEvent
    public static void onControlledAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && CursedSpeechCompat.manualInputBlocked(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onControlledInteraction(PlayerInteractEvent event) {
        // Some PlayerInteractEvent subtypes cannot be canceled, so the cancelable check keeps
        // setCanceled from being called on them.
        if (event.isCancelable() && event.getEntity() instanceof ServerPlayer player
                && CursedSpeechCompat.manualInputBlocked(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onSpeechProjectileJoin(EntityJoinLevelEvent event) {
        CursedSpeechCompat.projectileJoin(event);
    }

    @SubscribeEvent
    public static void onSpeechServerStop(ServerStoppingEvent event) {
        CursedSpeechCompat.clear();
    }

    @SubscribeEvent
    public static void onSpeechLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            CursedSpeechCompat.tickLevel(event.level);
        }
    }

    @SubscribeEvent
    public static void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // The first signature is recorded here, so moves that differ from the previous session do
        // not clear anything at login.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Warm the mic cache from the saved data.
            micEnabled(player);
            refreshAfterNativeChange(player);
            CursedFateVoicePlugin.updateEligibility(player);
        }
    }

    @SubscribeEvent
    public static void onLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // ChantServerEvents gets the player object when it is a ServerPlayer and only the id
        // otherwise. Every cache is then dropped, so a rejoin reloads from the saved tag.
        if (event.getEntity() instanceof ServerPlayer player) ChantServerEvents.onLeave(player);
        else ChantServerEvents.onLeave(id);
        SESSIONS.remove(id); SELECTED.remove(id); MIC.remove(id); ACTIVE.remove(id);
        NATIVE_BINDING_SIGNATURE.remove(id);
        CursedFateVoicePlugin.drop(id); CursedSpeechCompat.leave(id); ChantNetwork.forgetRequests(id);
        if (event.getEntity() instanceof ServerPlayer player)
            CursedFateBridge.leave(player);
    }

    /** Copies saved chant data to the new player and resets cached state. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClone(PlayerEvent.Clone event) {
        // The original's chant tag is copied onto the new player before the caches are reset, so
        // the next lazy reads load the carried-over values.
        CompoundTag stored = event.getOriginal().getPersistentData()
                .m_128469_(TAG).m_6426_();
        event.getEntity().getPersistentData().m_128365_(TAG, stored);
        if (event.getEntity() instanceof ServerPlayer player) {
            if (event.getOriginal() instanceof ServerPlayer original)
                CursedFateBridge.onClone(original, player);
            // Caches under the new player's id are emptied, and removing the signature makes the
            // next refresh a first sighting that does not clear the chant.
            UUID id = player.m_20148_();
            SESSIONS.remove(id); ACTIVE.remove(id); SELECTED.remove(id); MIC.remove(id);
            NATIVE_BINDING_SIGNATURE.remove(id);
            CursedFateVoicePlugin.drop(id); CursedSpeechCompat.leave(id);
            ChantNetwork.forgetRequests(id); ChantServerEvents.onLeave(id);
        }
    }
}
