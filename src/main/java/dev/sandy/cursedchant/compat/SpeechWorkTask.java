/*
 * Runs one spoken work order for a player, one call to step per invocation, until the order ends
 * as DONE or FAILED. The order can be hunting prey, attacking victims, farming, mining, or
 * gathering wood or planks. A task is built by create, hunt or attack, which return null when
 * nothing can be done. The caller then calls step repeatedly to advance it, asks destination where
 * the player should move, and calls stop to undo side effects. Gathering moves through break,
 * pickup and delivery phases, held in the block, harvested and pickupUntil fields.
 */
package dev.sandy.cursedchant.compat;

import dev.sandy.cursedchant.ChantDamageConfig;
import dev.sandy.cursedchant.CursedFateBridge;
import dev.sandy.cursedchant.core.CursedSpeechCommands;
import dev.sandy.cursedchant.core.SpeechAttackPlan;
import dev.sandy.cursedchant.core.SpeechWalkPath;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One task per order. The mutable fields carry progress between step calls, so an instance is
 * meant to be driven by a single caller.
 */
final class SpeechWorkTask {
    /**
     * RUNNING asks the caller to step again. DONE and FAILED are final results.
     */
    enum Result { RUNNING, DONE, FAILED }

    private final ServerLevel level;
    private final CursedSpeechCommands.Action action;
    private final double range;
    /**
     * Level time at construction plus 600. From that time on, step always returns FAILED, whatever
     * the phase.
     */
    private final long deadline;
    private LivingEntity prey;
    /**
     * Further ATTACK victims are taken from the front of this queue when the current prey stops
     * being a valid combat target.
     */
    private final ArrayDeque<LivingEntity> remaining = new ArrayDeque<>();
    private BlockPos block;
    private BlockPos stand;
    /**
     * Block state seen when the target was chosen. If the block at that position no longer equals
     * it, step gives up.
     */
    private BlockState expected;
    /**
     * Break progress summed from the per-step values. The block breaks when the sum reaches 1.
     */
    private float progress;
    private boolean harvested;
    private long pickupUntil;
    /**
     * Earliest level time for the next offensive technique attempt, so attempts happen at most
     * once every 10 time units.
     */
    private long nextTechniqueAttempt;

    private SpeechWorkTask(ServerPlayer player, CursedSpeechCommands.Action action, double range) {
        this.action = action;
        this.range = range;
        this.level = player.m_284548_();
        deadline = level.m_46467_() + 600L;
    }

    /**
     * HUNT and ATTACK skip the last condition. Every other action also needs the f_35938_ flag
     * from player.m_150110_().
     */
    private static boolean worker(ServerPlayer player, CursedSpeechCommands.Action action) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                && (action == CursedSpeechCommands.Action.HUNT
                || action == CursedSpeechCommands.Action.ATTACK
                || player.m_150110_().f_35938_);
    }

    /**
     * Rejects targets that are not mobs, are the actor itself, fail the m_6084_ check, or are in
     * another level. Also rejects targets flagged by the other checks, tamed pets with m_21824_
     * set, and allies of actor or caster. Both distances must pass
     * SpeechAttackPlan.huntDistanceAllowed.
     */
    static boolean eligiblePrey(LivingEntity actor, ServerPlayer caster, LivingEntity target, double range) {
        if (!(target instanceof Mob) || target == actor || !target.m_6084_()
                || target.m_9236_() != actor.m_9236_() || caster.m_9236_() != actor.m_9236_()
                || target.m_6162_() || target.m_8077_()
                || target instanceof TamableAnimal tamed && tamed.m_21824_()
                || actor.m_7307_(target) || caster.m_7307_(target)
                || !SpeechAttackPlan.huntDistanceAllowed(actor.m_20280_(target),
                caster.m_20280_(target), range)) {
            return false;
        }
        // Only animals, fish and Enemy mobs count as prey among the targets that pass.
        return target instanceof Animal || target instanceof AbstractFish || target instanceof Enemy;
    }

    static LivingEntity findPrey(LivingEntity actor, ServerPlayer caster, double range) {
        return findPrey(actor, caster, range, false);
    }

    static LivingEntity findPrey(LivingEntity actor, ServerPlayer caster, double range,
                                 boolean fishOnly) {
        // The search box never grows past 16 around the actor. For example, range 10 gives 10 and
        // range 40 gives 16. Targets farther than bounds are never found, even if range allows
        // them.
        double bounds = Math.min(16.0, range);
        // Animals and fish come before hostile mobs, then the closest one wins.
        return caster.m_284548_().m_6443_(Mob.class,
                        actor.m_20191_().m_82400_(bounds),
                        target -> (!fishOnly || target instanceof AbstractFish)
                                && eligiblePrey(actor, caster, target, range)
                                && !CursedSpeechCompat.isControlledMob(target)).stream()
                .min(Comparator.comparingInt((LivingEntity target) ->
                                target instanceof Animal || target instanceof AbstractFish ? 0 : 1)
                        .thenComparingDouble(actor::m_20280_))
                .orElse(null);
    }

    /**
     * Returns null when the player cannot work or there is no prey or block to work on. Otherwise
     * the task is ready for step.
     */
    static SpeechWorkTask create(ServerPlayer player, ServerPlayer caster,
                                 CursedSpeechCommands.Action action, double range) {
        if (!worker(player, action)) return null;
        SpeechWorkTask task = new SpeechWorkTask(player, action, range);
        if (action == CursedSpeechCommands.Action.HUNT) {
            task.prey = findPrey(player, caster, task.range);
            return task.prey == null ? null : task;
        }
        // A player who already carries material gets a task with no block. step and destination
        // then go straight to delivery.
        if (task.hasMaterial(player)) return task;
        return task.findBlock(player, caster) ? task : null;
    }

    /**
     * Uses the given prey without an eligibility check here. step checks eligibility on its first
     * call.
     */
    static SpeechWorkTask hunt(ServerPlayer player, LivingEntity prey, double range) {
        if (!worker(player, CursedSpeechCommands.Action.HUNT) || prey == null) return null;
        SpeechWorkTask task = new SpeechWorkTask(player, CursedSpeechCommands.Action.HUNT, range);
        task.prey = prey;
        return task;
    }

    /**
     * Takes a single victim. More victims can be added with queueVictims.
     */
    static SpeechWorkTask attack(ServerPlayer player, LivingEntity victim, double range) {
        if (!worker(player, CursedSpeechCommands.Action.ATTACK) || victim == null) return null;
        SpeechWorkTask task = new SpeechWorkTask(player, CursedSpeechCommands.Action.ATTACK, range);
        task.prey = victim;
        return task;
    }

    void queueVictims(List<LivingEntity> victims) {
        remaining.addAll(victims);
    }

    LivingEntity currentVictim() {
        return prey;
    }

    /**
     * True if the current prey or any queued victim still passes
     * CursedSpeechCompat.combatTaskTarget.
     */
    boolean hasCombatTarget(ServerPlayer player) {
        return (prey != null && CursedSpeechCompat.combatTaskTarget(player, this, prey))
                || remaining.stream().anyMatch(victim -> CursedSpeechCompat.combatTaskTarget(player, this, victim));
    }

    private boolean gathering() {
        return action == CursedSpeechCommands.Action.GATHER || action == CursedSpeechCommands.Action.WOOD;
    }

    /**
     * GATHER accepts either logs or planks, because planks can be crafted from logs. WOOD accepts
     * only the non-plank tag.
     */
    private boolean hasMaterial(ServerPlayer player) {
        return gathering() && (slot(player, false) >= 0
                || (action == CursedSpeechCommands.Action.GATHER && slot(player, true) >= 0));
    }

    /**
     * Scans inventory indexes 0 to 35 in order and returns the first non-empty stack in the chosen
     * tag, or -1 if none.
     */
    private static int slot(ServerPlayer player, boolean planks) {
        for (int index = 0; index < 36; index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            if (!stack.m_41619_() && stack.m_204117_(planks ? ItemTags.f_13168_ : ItemTags.f_13182_)) return index;
        }
        return -1;
    }

    /**
     * Shared checks come first: the position must pass the level's checks for this player, lie
     * inside the world border, and the state must not fail m_155947_. Then each action applies its
     * own rule.
     */
    private boolean matches(ServerPlayer player, BlockPos pos, BlockState state) {
        if (!player.m_284548_().m_46805_(pos)
                || !player.m_284548_().m_7966_(player, pos)
                || !player.m_284548_().m_6857_().m_61937_(pos)
                || state.m_155947_()) return false;
        // FARM takes only crop blocks that pass the crop's own m_52307_ test on this state.
        if (action == CursedSpeechCommands.Action.FARM) {
            return state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state);
        }
        if (gathering()) return state.m_204336_(BlockTags.f_13106_);
        // HUNT and ATTACK never match a block.
        if (action != CursedSpeechCommands.Action.MINE) return false;
        boolean mineable = state.m_204336_(BlockTags.f_144262_)
                || state.m_204336_(BlockTags.f_144258_)
                || state.m_204336_(BlockTags.f_144264_)
                || state.m_204336_(BlockTags.f_13043_)
                || state.m_204336_(BlockTags.f_144260_)
                || state.m_204336_(BlockTags.f_144261_)
                || state.m_204336_(BlockTags.f_144259_)
                || state.m_204336_(BlockTags.f_144263_)
                || state.m_60713_(Blocks.f_50069_)
                || state.m_60713_(Blocks.f_152550_);
        // A MINE block matches only if some inventory stack passes the tool check for it. This is
        // the same test step repeats before breaking.
        return mineable && toolSlot(player, state, true) >= 0;
    }

    private static BlockPos pos(SpeechWalkPath.Cell cell) {
        return new BlockPos(cell.x(), cell.y(), cell.z());
    }

    /**
     * Walks outward from the player's cell over steps allowed by SpeechPlayerNavigation, with 12
     * passed as the search limit. Steps whose destination is out of the caster's range are
     * skipped. The first accepted cell fills block, stand and expected. Returns whether any cell
     * was found.
     */
    private boolean findBlock(ServerPlayer initialPlayer, ServerPlayer caster) {
        ServerLevel level = initialPlayer.m_284548_();
        BlockPos initialOrigin = initialPlayer.m_20183_();
        SpeechWalkPath.Cell start = new SpeechWalkPath.Cell(
                initialOrigin.m_123341_(), initialOrigin.m_123342_(), initialOrigin.m_123343_());
        BiPredicate<SpeechWalkPath.Cell, SpeechWalkPath.Cell> allowedStep =
                SpeechPlayerNavigation.steps(initialPlayer, start);
        // Search walkable cells for one from which a matching block is visible next to it.
        return SpeechWalkPath.nearest(start, 12, (from, to) ->
                        caster.m_20238_(Vec3.m_82539_(pos(to))) <= range * range
                        && allowedStep.test(from, to),
                cell -> {
                    BlockPos origin = pos(cell);
                    double feetY = SpeechPlayerNavigation.standingY(level, cell);
                    // A cell with no finite standing height cannot be stood on, so it is skipped.
                    if (!Double.isFinite(feetY)) return false;
                    Vec3 eye = new Vec3(origin.m_123341_() + 0.5,
                            feetY + initialPlayer.m_20192_(), origin.m_123343_() + 0.5);
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        // Heights are tried level with the cell first, then one above, one below
                        // and two above. The first visible match wins.
                        for (int yOffset : new int[]{0, 1, -1, 2}) {
                            BlockPos pos = origin.m_121945_(direction).m_6630_(yOffset);
                            if (!level.m_46805_(pos) || caster.m_20238_(Vec3.m_82512_(pos)) > range * range) continue;
                            BlockState state = level.m_8055_(pos);
                            if (!matches(initialPlayer, pos, state)) continue;
                            BlockHitResult clear = level.m_45547_(new ClipContext(eye, Vec3.m_82512_(pos),
                                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, initialPlayer));
                            // The ray from the eye must hit exactly this block. A block hidden
                            // behind another is skipped even if it matches.
                            if (clear.m_6662_() != HitResult.Type.BLOCK || !clear.m_82425_().equals(pos)) continue;
                            block = pos;
                            stand = origin;
                            expected = state;
                            return true;
                        }
                    }
                    return false;
                }) != null;
    }

    /**
     * Picks the inventory index whose stack has the highest m_41691_ value for the state. A tie
     * goes to the currently selected index. Returns -1 if nothing beats the start value.
     */
    private static int toolSlot(ServerPlayer player, BlockState state, boolean required) {
        int selected = player.m_150109_().f_35977_;
        int best = -1;
        // With required set, the start is -1, so any stack that passes m_41735_ can win. Otherwise
        // only stacks strictly better than the held item win. For example, held 1.0 and a stack at
        // 4.0 gives that stack, while all stacks at 1.0 give -1.
        float bestSpeed = required ? -1.0F : player.m_21205_().m_41691_(state);
        for (int index = 0; index < 36; index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            if (stack.m_41619_() || required && !stack.m_41735_(state)) continue;
            float speed = stack.m_41691_(state);
            if (speed > bestSpeed || (speed == bestSpeed && index == selected)) {
                best = index;
                bestSpeed = speed;
            }
        }
        return best;
    }

    /**
     * Negative or already-selected indexes do nothing. Otherwise the selection changes and the
     * client is re-synced.
     */
    private static void equip(ServerPlayer player, int slot) {
        if (slot < 0 || slot == player.m_150109_().f_35977_) return;
        // Indexes 0 to 8 are selected directly. Higher indexes go through the inventory's m_36038_
        // instead.
        if (slot >= 9) player.m_150109_().m_36038_(slot);
        else player.m_150109_().f_35977_ = slot;
        sync(player);
    }

    /**
     * False with no block. Otherwise the eye-to-block-centre distance value must be at most 16,
     * and a ray from the eye must hit the block itself.
     */
    private boolean reachable(ServerPlayer player) {
        if (block == null || player.m_146892_().m_82557_(Vec3.m_82512_(block)) > 16.0) return false;
        BlockHitResult clear = player.m_284548_().m_45547_(new ClipContext(player.m_146892_(),
                Vec3.m_82512_(block), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return clear.m_6662_() == HitResult.Type.BLOCK && clear.m_82425_().equals(block);
    }

    /**
     * Position the player should move to, chosen by phase in the same order that step checks. A
     * return of the player's own position means stay put.
     */
    Vec3 destination(ServerPlayer player, ServerPlayer caster) {
        if (prey != null) {
            // While domain input is pending, or while the prey is close and visible, the player
            // stays where it is.
            return !CursedFateBridge.domainInputPending(player)
                    && (player.m_20280_(prey) > 6.25 || !player.m_142582_(prey))
                    ? prey.m_20182_()
                    : player.m_20182_();
        }
        if (hasMaterial(player)) {
            return player.m_20280_(caster) > 9.0 || !player.m_142582_(caster)
                    ? caster.m_20182_()
                    : player.m_20182_();
        }
        // After a harvest, heads for the nearest live log item within 6 of the player and near the
        // broken block. If there is none, stays put.
        if (harvested) {
            return player.m_284548_().m_6443_(ItemEntity.class,
                            player.m_20191_().m_82400_(6.0), item -> item.m_6084_()
                                    && item.m_32055_().m_204117_(ItemTags.f_13182_)
                                    && item.m_20238_(Vec3.m_82512_(block)) <= 9.0).stream()
                    .min(Comparator.comparingDouble(player::m_20280_))
                    .map(Entity::m_20182_)
                    .orElse(player.m_20182_());
        }
        // Stays put once the block is reachable. Also stays put when there is no stand cell, as
        // for tasks created while already holding material.
        if (reachable(player) || stand == null) return player.m_20182_();
        return Vec3.m_82539_(stand);
    }

    /**
     * Marks the inventory changed and syncs the open menus. Then sends the selected index, so the
     * client shows the same held item as the server.
     */
    private static void sync(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_182423_();
        if (player.f_36096_ != player.f_36095_) player.f_36096_.m_182423_();
        player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(player.m_150109_().f_35977_));
    }

    /**
     * Crafts one item from the given index in a 2x2 grid through a throwaway menu. Returns false
     * without touching the inventory unless every check passes.
     */
    private static boolean craftPlanks(ServerPlayer player, int source) {
        ItemStack held = player.m_150109_().m_8020_(source);
        AbstractContainerMenu menu = new AbstractContainerMenu(null, -1) {
            public ItemStack m_7648_(Player player, int slot) {
                return ItemStack.f_41583_;
            }

            public boolean m_6875_(Player player) {
                return false;
            }
        };
        TransientCraftingContainer input = new TransientCraftingContainer(menu, 2, 2);
        // Only a single item goes into the grid, so the recipe must accept one log on its own.
        input.m_6836_(0, held.m_255036_(1));
        CraftingRecipe recipe = player.m_284548_().m_7465_()
                .m_44015_(RecipeType.f_44107_, input, player.m_284548_()).orElse(null);
        // Only recipes in the "minecraft" namespace are accepted.
        if (recipe == null || !recipe.m_6423_().m_135827_().equals("minecraft")) return false;
        ItemStack result = recipe.m_5874_(input, player.m_284548_().m_9598_());
        // The result must be non-empty and in the plank tag, with at most 4 items, and the recipe
        // must leave nothing behind in the grid.
        if (result.m_41619_() || !result.m_204117_(ItemTags.f_13168_) || result.m_41613_() > 4
                || recipe.m_7457_(input).stream().anyMatch(stack -> !stack.m_41619_())) return false;
        int destination = player.m_150109_().m_36062_();
        // Without a free slot the single log's own slot is reused.
        if (destination < 0 && held.m_41613_() != 1) return false;
        held.m_41774_(1);
        // This is reached only when the source held exactly one item. After shrinking, that index
        // is empty and takes the result.
        if (destination < 0) destination = source;
        player.m_150109_().m_6836_(destination, result);
        sync(player);
        return true;
    }

    /**
     * Succeeds only near and in sight of the caster. GATHER hands over planks and crafts them from
     * a log first if needed. WOOD hands over logs.
     */
    private boolean deliver(ServerPlayer player, ServerPlayer caster) {
        if (player.m_20280_(caster) > 9.0 || !player.m_142582_(caster)) return false;
        boolean planks = action == CursedSpeechCommands.Action.GATHER;
        int materialSlot = slot(player, planks);
        // For GATHER with no planks, one log is turned into planks before the slot is looked up
        // again.
        if (materialSlot < 0 && planks) {
            int logSlot = slot(player, false);
            if (logSlot < 0 || !craftPlanks(player, logSlot)) return false;
            materialSlot = slot(player, true);
        }
        if (materialSlot < 0) return false;
        equip(player, materialSlot);
        player.m_7618_(EntityAnchorArgument.Anchor.EYES, caster.m_146892_());
        // Checks the selected stack again after equip, because equip can move items when the index
        // is 9 or above.
        if (!player.m_21205_().m_204117_(planks ? ItemTags.f_13168_ : ItemTags.f_13182_)) return false;
        // Items are handed over by dropping them one at a time towards the caster.
        int amount = Math.min(4, player.m_21205_().m_41613_());
        int accepted = 0;
        for (int index = 0; index < amount && player.m_182294_(false); index++) accepted++;
        sync(player);
        return accepted > 0;
    }

    /**
     * Advances the task by one invocation. Failure checks come first, then combat, delivery,
     * pickup and breaking, in that order. The order matters: once logs are picked up, hasMaterial
     * becomes true and delivery takes over from the pickup wait.
     */
    Result step(ServerPlayer player, ServerPlayer caster) {
        ServerLevel level = player.m_284548_();
        // Every action except ATTACK also needs ChantDamageConfig.speechWork() to be enabled.
        if (!worker(player, action) || level != this.level || level.m_46467_() >= deadline
                || (action != CursedSpeechCommands.Action.ATTACK && !ChantDamageConfig.speechWork())) {
            return Result.FAILED;
        }
        if (action == CursedSpeechCommands.Action.HUNT || action == CursedSpeechCommands.Action.ATTACK) {
            // An invalid ATTACK target cancels the directed attack. The queue is then drained from
            // the front until a valid victim turns up, and any invalid ones popped along the way
            // are dropped for good.
            if (action == CursedSpeechCommands.Action.ATTACK
                    && (prey == null || !CursedSpeechCompat.combatTaskTarget(player, this, prey))) {
                CursedFateBridge.cancelDirectedSpeechAttack(player);
                prey = null;
                while (!remaining.isEmpty()) {
                    LivingEntity candidate = remaining.removeFirst();
                    if (CursedSpeechCompat.combatTaskTarget(player, this, candidate)) {
                        prey = candidate;
                        break;
                    }
                }
            }
            // Running out of targets, or a target that fails m_6084_, counts as success.
            if (prey == null || !prey.m_6084_()) return Result.DONE;
            if (!CursedSpeechCompat.combatTaskTarget(player, this, prey)
                    || (action == CursedSpeechCommands.Action.HUNT
                    && (!eligiblePrey(player, caster, prey, range)
                    || CursedSpeechCompat.isControlledMob(prey)))) {
                return Result.FAILED;
            }
            // Waits while domain input is pending, without attacking or using techniques.
            if (CursedFateBridge.domainInputPending(player)) return Result.RUNNING;
            // The supplier lets CursedFateBridge re-check, at a later point, that the task and
            // target are still valid.
            if (player.m_142582_(prey) && level.m_46467_() >= nextTechniqueAttempt) {
                nextTechniqueAttempt = level.m_46467_() + 10L;
                if (CursedFateBridge.forceOffensiveSpeechMove(player, prey,
                        () -> CursedSpeechCompat.activeCombatTask(player, this, prey)
                                && (action == CursedSpeechCommands.Action.ATTACK
                                || (eligiblePrey(player, caster, prey, range)
                                && !CursedSpeechCompat.isControlledMob(prey))))) {
                    return Result.RUNNING;
                }
            }
            // Falls back to a plain hit only when the target is close, visible, and
            // player.m_36403_(0.5F) reaches 0.9.
            if (player.m_20280_(prey) <= 6.25 && player.m_142582_(prey)
                    && player.m_36403_(0.5F) >= 0.9F) {
                player.m_7618_(EntityAnchorArgument.Anchor.EYES, prey.m_146892_());
                player.m_5706_(prey);
                player.m_21011_(InteractionHand.MAIN_HAND, true);
            }
            return Result.RUNNING;
        }
        // Holding material outranks all block work, so a loaded player only walks to the caster
        // and delivers.
        if (hasMaterial(player)) {
            if (player.m_20280_(caster) > 9.0 || !player.m_142582_(caster)) return Result.RUNNING;
            return deliver(player, caster) ? Result.DONE : Result.FAILED;
        }
        // After a harvest the task waits up to 100 time units for pickup. If hasMaterial is still
        // false by then, it fails.
        if (harvested) {
            return level.m_46467_() < pickupUntil ? Result.RUNNING : Result.FAILED;
        }
        // The block must be unchanged since it was chosen and must still pass matches. Otherwise
        // another change to the world ends the task.
        if (block == null || !level.m_46805_(block) || !expected.equals(level.m_8055_(block))
                || !matches(player, block, expected)) return Result.FAILED;
        // While out of reach, progress resets and the crack overlay (-1) is cleared, so breaking
        // starts over when the player comes back.
        if (!reachable(player)) {
            progress = 0;
            level.m_6801_(player.m_19879_(), block, -1);
            return Result.RUNNING;
        }
        int bestTool = toolSlot(player, expected, action == CursedSpeechCommands.Action.MINE);
        if (action == CursedSpeechCommands.Action.MINE && bestTool < 0) return Result.FAILED;
        // Switching tools resets progress, so progress made with a weaker tool is not carried
        // over.
        if (bestTool >= 0 && bestTool != player.m_150109_().f_35977_) {
            equip(player, bestTool);
            progress = 0;
        }
        player.m_7618_(EntityAnchorArgument.Anchor.EYES, Vec3.m_82512_(block));
        // Progress adds up per step. For example, a per-step value of 0.15 gives 0.45 after three
        // steps and shows crack stage 4. At 1.05 the block breaks on the seventh step.
        float step = expected.m_60625_(player, level, block);
        if (!Float.isFinite(step) || step <= 0) return Result.FAILED;
        progress += step;
        // Swings the arm only when the player's tick count is a multiple of 5.
        if (player.f_19797_ % 5 == 0) {
            player.m_21011_(InteractionHand.MAIN_HAND, true);
        }
        if (progress < 1) {
            level.m_6801_(player.m_19879_(), block, Math.min(9, (int) (progress * 10)));
            return Result.RUNNING;
        }
        level.m_6801_(player.m_19879_(), block, -1);
        // The break goes through f_8941_.m_9280_. If that returns false, the task fails.
        if (!player.f_8941_.m_9280_(block)) return Result.FAILED;
        sync(player);
        // FARM and MINE finish once the block breaks. Gathering moves on to the pickup phase.
        if (!gathering()) return Result.DONE;
        harvested = true;
        pickupUntil = level.m_46467_() + 100L;
        return Result.RUNNING;
    }

    /**
     * Cancels any directed attack for combat actions and clears the crack overlay if a block was
     * targeted. It does not reset the task's fields.
     */
    void stop(ServerPlayer player) {
        if (action == CursedSpeechCommands.Action.HUNT || action == CursedSpeechCommands.Action.ATTACK) {
            CursedFateBridge.cancelDirectedSpeechAttack(player);
        }
        if (block != null) level.m_6801_(player.m_19879_(), block, -1);
    }
}
