/*
 * Finds and then guides an entity toward a nearby target for three speech actions: a column drop
 * of at least five cells, a bed, or a door to walk through. find runs a breadth-first search from
 * the entity's block, bounded by a radius and a node cap. It returns the first match as a
 * destination holding the target block, the cell to stand in and the route of cells to it. Callers
 * then use waypoint for the next point to walk to, arrived to end the walk and valid to drop a
 * target that has changed. index is the only mutable state.
 */
package dev.sandy.cursedchant.compat;

import dev.sandy.cursedchant.core.CursedSpeechCommands;
import dev.sandy.cursedchant.core.SpeechWalkPath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class SpeechDestination {
    /**
     * RADIUS limits the search to 12 blocks from the start on x and z, and MAX_NODES caps the
     * visited map at 1200 cells.
     */
    private static final int RADIUS = 12, MAX_NODES = 1_200;
    /**
     * block is the cell acted on (the drop cell, the bed head or the door cell), and goal is the
     * cell the entity should end up in.
     */
    final BlockPos block, goal;
    final List<BlockPos> route;
    /**
     * Index into route of the next waypoint. It only increases.
     */
    private int index;

    private SpeechDestination(BlockPos block, BlockPos goal, List<BlockPos> route) {
        this.block = block;
        this.goal = goal;
        this.route = route;
    }

    /**
     * The cell and the cells given by m_7494_ and m_7495_ must all pass the level check. The two
     * body cells must clear the body box and pass the fluid test. The m_7495_ cell must pass the
     * face test with Direction.UP. One block is excluded at the cell and three more beneath it.
     */
    static boolean walkable(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7494_()) || !level.m_46805_(pos.m_7495_())) return false;
        // In block-local coordinates the box spans 0.1875 to 0.8125 across and the full height, so
        // shapes that stay within 0.1875 (3/16) of a cell's sides do not block it.
        AABB body = new AABB(.1875, 0, .1875, .8125, 1, .8125);
        return level.m_8055_(pos).m_60812_(level, pos).m_83299_().stream().noneMatch(body::m_82381_)
                && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83299_().stream().noneMatch(body::m_82381_)
                && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                && level.m_6425_(pos).m_76178_() && level.m_6425_(pos.m_7494_()).m_76178_()
                && !level.m_8055_(pos).m_60713_(Blocks.f_50083_)
                && !level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50450_)
                && !level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50683_)
                && !level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50684_);
    }

    /**
     * Returns null for a non-server level or when nothing matches within the bounds.
     */
    static SpeechDestination find(LivingEntity entity, CursedSpeechCommands.Action action) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return null;
        BlockPos start = entity.m_20183_();
        // Players use the step rules from SpeechPlayerNavigation, anchored at the start cell, and
        // may also try one level up or down. Other entities stay on the same level and are tested
        // with walkable.
        BiPredicate<SpeechWalkPath.Cell, SpeechWalkPath.Cell> steps = entity instanceof ServerPlayer player
                ? SpeechPlayerNavigation.steps(player, cell(start)) : null;
        int[] elevations = steps == null ? new int[]{0} : new int[]{0, 1, -1};
        // parent is both the visited set and the route links. The start maps to itself, which
        // marks the root for path.
        Map<BlockPos, BlockPos> parent = new HashMap<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        parent.put(start, start);
        open.add(start);
        // FIFO order makes the search breadth-first, so the first match has the fewest steps from
        // the start. Adding stops at 1200 entries, so the search then only drains the queue.
        while (!open.isEmpty() && parent.size() <= MAX_NODES) {
            BlockPos pos = open.removeFirst();
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = pos.m_121945_(dir);
                if (!level.m_46805_(neighbor)) continue;
                BlockState state = level.m_8055_(neighbor);
                // Matches are tested on a neighbour of a cell already reached, so pos becomes the
                // goal. A target can therefore lie one step outside the radius.
                if (action == CursedSpeechCommands.Action.CLIFF && walkable(level, pos) && cliffDrop(level, neighbor))
                    return new SpeechDestination(neighbor, pos, path(parent, pos));
                // A bed needs the dimension-type check and its property to be false. A foot half
                // is redirected to the head by stepping along the facing property, and the head
                // must pass the same tests.
                if (action == CursedSpeechCommands.Action.BED && level.m_6042_().f_63862_()
                        && state.m_60734_() instanceof BedBlock && !state.m_61143_(BedBlock.f_49441_)) {
                    BlockPos head = state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD
                            ? neighbor : neighbor.m_121945_(state.m_61143_(BedBlock.f_54117_));
                    if (level.m_46805_(head) && level.m_8055_(head).m_60734_() instanceof BedBlock
                            && !level.m_8055_(head).m_61143_(BedBlock.f_49441_))
                        return new SpeechDestination(head, pos, path(parent, pos));
                }
                // A door counts only when its property is true, it is the lower half and its
                // facing lies on the step's axis. The door cell and the cell past it must both be
                // walkable. Both are appended to the route, and the cell past the door becomes the
                // goal.
                if (action == CursedSpeechCommands.Action.EXIT && state.m_60734_() instanceof DoorBlock
                        && state.m_61143_(DoorBlock.f_52727_)
                        && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                        && state.m_61143_(DoorBlock.f_52726_).m_122434_() == dir.m_122434_()) {
                    BlockPos outside = neighbor.m_121945_(dir);
                    if (walkable(level, neighbor) && walkable(level, outside)) {
                        List<BlockPos> route = new ArrayList<>(path(parent, pos)); route.add(neighbor); route.add(outside);
                        return new SpeechDestination(neighbor, outside, List.copyOf(route));
                    }
                }
                // Expansion stays within 12 blocks of the start on x and z and within 4
                // vertically. Every height offset that passes the step test is queued.
                if (Math.abs(neighbor.m_123341_() - start.m_123341_()) <= RADIUS
                        && Math.abs(neighbor.m_123343_() - start.m_123343_()) <= RADIUS)
                    for (int dy : elevations) {
                        BlockPos next = neighbor.m_6630_(dy);
                        if (parent.size() < MAX_NODES && Math.abs(next.m_123342_() - start.m_123342_()) <= 4
                                && !parent.containsKey(next)
                                && (steps == null ? walkable(level, next) : steps.test(cell(pos), cell(next)))) {
                            parent.put(next, pos);
                            open.addLast(next);
                        }
                    }
            }
        }
        return null;
    }

    /**
     * Scans the column through lip for i from -1 to 12, using m_6625_. Each cell scanned must pass
     * the level, m_151570_ and fluid tests, or the result is false. The first cell with a
     * non-empty collision shape decides: it counts only when i is 5 or more and its m_7494_
     * neighbour is walkable. For example, solid at i = 7 gives a drop, while solid at i = 3, or
     * nothing solid through i = 12, gives false.
     */
    private static boolean cliffDrop(ServerLevel level, BlockPos lip) {
        if (!level.m_6857_().m_61937_(lip)) return false;
        for (int i = -1; i <= 12; i++) {
            BlockPos cell = lip.m_6625_(i);
            if (!level.m_46805_(cell) || level.m_151570_(cell)) return false;
            BlockState state = level.m_8055_(cell);
            if (!level.m_6425_(cell).m_76178_()) return false;
            if (!state.m_60812_(level, cell).m_83281_()) return i >= 5 && walkable(level, cell.m_7494_());
        }
        return false;
    }

    /**
     * Takes the horizontal unit vector from the entity toward block, scales it to 0.78 and adds
     * 0.42 on y.
     */
    Vec3 cliffImpulse(LivingEntity entity) {
        Vec3 direction = Vec3.m_82539_(block).m_82546_(entity.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        return direction.m_82490_(.78).m_82520_(0, .42, 0);
    }

    /**
     * Follows parent links back from end to the self-mapped start, then reverses the list and
     * returns it unmodifiable. The start itself is left out, so a match found from the start gives
     * an empty route.
     */
    private static List<BlockPos> path(Map<BlockPos, BlockPos> parent, BlockPos end) {
        List<BlockPos> route = new ArrayList<>();
        for (BlockPos cursor = end; !parent.get(cursor).equals(cursor); cursor = parent.get(cursor)) route.add(cursor);
        Collections.reverse(route);
        return List.copyOf(route);
    }

    private static SpeechWalkPath.Cell cell(BlockPos pos) {
        return new SpeechWalkPath.Cell(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * For players, y comes from SpeechPlayerNavigation.standingY at the cell's x,z centre. A
     * non-finite y, or any other entity, falls back to m_82539_ of the cell.
     */
    private static Vec3 point(LivingEntity entity, BlockPos pos) {
        if (entity instanceof ServerPlayer player) {
            double y = SpeechPlayerNavigation.standingY(player.m_284548_(), cell(pos));
            if (Double.isFinite(y)) return new Vec3(pos.m_123341_() + .5, y, pos.m_123343_() + .5);
        }
        return Vec3.m_82539_(pos);
    }

    /**
     * Skips every route cell already within 0.45 blocks (0.2025 squared), then returns the next
     * cell, or the goal once the route is used up. Because index never goes back, a passed cell is
     * not revisited.
     */
    Vec3 waypoint(LivingEntity entity) {
        while (index < route.size() && entity.m_20182_().m_82557_(point(entity, route.get(index))) < .2025) index++;
        return point(entity, index < route.size() ? route.get(index) : goal);
    }

    /**
     * Arrival means being within 0.65 blocks of the goal's point.
     */
    boolean arrived(LivingEntity entity) {
        return entity.m_20182_().m_82557_(point(entity, goal)) < .65 * .65;
    }

    /**
     * Re-checks the target for the action. CLIFF needs the goal walkable and the drop still
     * present. BED needs a bed whose property is false. Every other action needs a door whose
     * property is true.
     */
    boolean valid(ServerLevel level, CursedSpeechCommands.Action action) {
        if (!level.m_46805_(block)) return false;
        BlockState state = level.m_8055_(block);
        if (action == CursedSpeechCommands.Action.CLIFF) return walkable(level, goal) && cliffDrop(level, block);
        if (action == CursedSpeechCommands.Action.BED) return state.m_60734_() instanceof BedBlock && !state.m_61143_(BedBlock.f_49441_);
        return state.m_60734_() instanceof DoorBlock && state.m_61143_(DoorBlock.f_52727_);
    }
}
