/*
 * Steers a player toward a destination or away from a threat by producing a Drive, which is a
 * horizontal direction plus a jump flag. standingY decides whether a cell can be stood in and at
 * what height, and step decides whether the body fits across from one cell to a neighbour. steps
 * wraps both as the cached predicate that SpeechWalkPath's searches use. An instance keeps its
 * path, waypoint index and planning and progress timers between calls, so repeated calls for one
 * player continue the same plan. In the m_20069_ state both toward and away skip planning and
 * steer straight.
 */
package dev.sandy.cursedchant.compat;

import dev.sandy.cursedchant.core.SpeechWalkPath;

import java.util.HashMap;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class SpeechPlayerNavigation {
    record Drive(Vec3 direction, boolean jump) {}

    /**
     * Zero direction with no jump, returned whenever there is no usable move.
     */
    private static final Drive STOP = new Drive(Vec3.f_82478_, false);
    /**
     * Cells still to walk; index points at the first waypoint not yet reached, and index >=
     * path.size() means the path is finished or was dropped.
     */
    private List<SpeechWalkPath.Cell> path = List.of();
    private int index;
    /**
     * Game-time stamps handed to SpeechWalkPath.shouldReplan; each plan sets nextPlan six ticks
     * after it was made.
     */
    private long nextPlan;
    private long lastPlan;
    private SpeechWalkPath.Cell goal;
    /**
     * The last spot the player moved at least 0.25 blocks away from, and when; 12 ticks without
     * such movement while a path remains counts as stuck.
     */
    private Vec3 progressPosition;
    private long progressAt;
    /**
     * Flee target used by away, re-chosen at most once every 12 ticks.
     */
    private SpeechWalkPath.Cell escapeGoal;
    private long nextEscapePlan;

    private static final double HALF_WIDTH = 0.31;
    private static final double HEIGHT = 1.8;
    /**
     * Lifts the body box just above the floor so that resting on it does not count as a collision.
     */
    private static final double EPSILON = 1.0E-5;

    private static SpeechWalkPath.Cell cell(BlockPos p) {
        return new SpeechWalkPath.Cell(p.m_123341_(), p.m_123342_(), p.m_123343_());
    }

    private static BlockPos pos(SpeechWalkPath.Cell c) {
        return new BlockPos(c.x(), c.y(), c.z());
    }

    /**
     * A state is hazardous when its m_60819_ result fails m_76178_ or when it is any of the listed
     * blocks.
     */
    private static boolean hazardous(BlockState s) {
        return !s.m_60819_().m_76178_() || s.m_60713_(Blocks.f_50083_) || s.m_60713_(Blocks.f_50084_)
                || s.m_60713_(Blocks.f_50450_) || s.m_60713_(Blocks.f_50683_) || s.m_60713_(Blocks.f_50684_)
                || s.m_60713_(Blocks.f_50128_) || s.m_60713_(Blocks.f_152499_)
                || s.m_60713_(Blocks.f_50685_) || s.m_60713_(Blocks.f_50070_);
    }

    /**
     * Returns the feet height for standing in the cell, or NaN when any level check on the cell or
     * the cells above and below fails, when any of the three is hazardous, when the cell is
     * filled, when an empty cell has no full floor, or when the body would collide. Example: a
     * cell holding a bottom half-height shape gives top 0.5, so feet stand at y + 0.5.
     */
    static double standingY(ServerLevel level, SpeechWalkPath.Cell cell) {
        BlockPos pos = pos(cell);
        BlockPos below = pos.m_7495_();
        if (!level.m_46805_(pos) || level.m_151570_(below) || level.m_151570_(pos.m_7494_())
                || !level.m_6857_().m_61937_(pos)) return Double.NaN;
        BlockState floor = level.m_8055_(below), here = level.m_8055_(pos);
        if (hazardous(floor) || hazardous(here) || hazardous(level.m_8055_(pos.m_7494_()))) return Double.NaN;
        double top = surface(level, pos, here);
        // A surface at 1.0 or higher fills the cell, so the player would stand in the cell above
        // instead.
        if (top >= 1.0) return Double.NaN;
        // With nothing to stand on inside the cell, the block below must reach its full height
        // within EPSILON, so a half-height block underneath rejects the cell.
        if (top <= 0.0 && Math.abs(surface(level, below, floor) - 1.0) > EPSILON) return Double.NaN;
        double y = pos.m_123342_() + top;
        AABB body = bodyAt(pos, y);
        return level.m_186434_(null, body).iterator().hasNext() ? Double.NaN : y;
    }

    /**
     * Highest collision-box top among boxes reaching into the central 0.19 to 0.81 square in x and
     * z; boxes only near the edges are skipped because feet at the centre would not rest on them.
     * An empty shape gives 0.
     */
    private static double surface(ServerLevel level, BlockPos pos, BlockState state) {
        double top = 0.0;
        for (AABB box : state.m_60812_(level, pos).m_83299_()) {
            if (box.f_82291_ <= 0.19 || box.f_82288_ >= 0.81 || box.f_82293_ <= 0.19 || box.f_82290_ >= 0.81) continue;
            top = Math.max(top, box.f_82292_);
        }
        return top;
    }

    private static AABB bodyAt(BlockPos base, double y) {
        double x = base.m_123341_() + 0.5, z = base.m_123343_() + 0.5;
        return new AABB(x - HALF_WIDTH, y + EPSILON, z - HALF_WIDTH,
                x + HALF_WIDTH, y + HEIGHT, z + HALF_WIDTH);
    }

    /**
     * Rejects rises that reachableRise refuses, then tests the two body boxes combined by m_82367_
     * at the higher of the two heights, so stepping up needs clearance at the raised height over
     * both cells.
     */
    private static boolean step(ServerLevel level, SpeechWalkPath.Cell from, SpeechWalkPath.Cell to, double start, double end) {
        if (!SpeechWalkPath.reachableRise(start, end)) return false;
        double high = Math.max(start, end);
        AABB crossing = bodyAt(pos(from), high).m_82367_(bodyAt(pos(to), high));
        return !level.m_186434_(null, crossing).iterator().hasNext();
    }

    /**
     * Heights are cached per returned predicate, so one search reads each cell once. The origin is
     * seeded with the player's actual m_20186_ rather than standingY, so the start cell is never
     * rejected.
     */
    static BiPredicate<SpeechWalkPath.Cell, SpeechWalkPath.Cell> steps(ServerPlayer player, SpeechWalkPath.Cell origin) {
        ServerLevel level = player.m_284548_();
        HashMap<SpeechWalkPath.Cell, Double> heights = new HashMap<>();
        heights.put(origin, player.m_20186_());
        return (from, to) -> step(level, from, to,
                heights.computeIfAbsent(from, key -> standingY(level, key)),
                heights.computeIfAbsent(to, key -> standingY(level, key)));
    }

    Drive away(ServerPlayer player, Vec3 threat) {
        ServerLevel level = player.m_284548_();
        // In the m_20069_ state, aims four blocks straight away from the threat and one block up,
        // then lets toward's direct steering handle it.
        if (player.m_20069_()) {
            Vec3 away = player.m_20182_().m_82546_(threat)
                    .m_82542_(1.0, 0.0, 1.0).m_82541_();
            // When the player is directly above or below the threat, the flattened offset
            // normalizes to zero, so the reverse of the m_20154_ direction is used.
            if (away.m_82556_() == 0.0) away = player.m_20154_()
                    .m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(-1.0);
            return toward(player, player.m_20182_()
                    .m_82549_(away.m_82490_(4.0)).m_82520_(0.0, 1.0, 0.0));
        }
        long now = level.m_46467_();
        SpeechWalkPath.Cell start = cell(player.m_20183_());
        SpeechWalkPath.Cell from = cell(BlockPos.m_274446_(threat));
        // Re-chooses the flee target only on ground and after the 12-tick wait, and only when
        // there is none, the current path is used up, f_19862_ is set, the target is no longer
        // standable, or the target is no farther from the threat than the player is.
        if (player.m_20096_() && now >= nextEscapePlan
                && (escapeGoal == null || index >= path.size() || player.f_19862_
                || !Double.isFinite(standingY(level, escapeGoal))
                || Vec3.m_82539_(pos(escapeGoal)).m_82557_(threat) <= player.m_20238_(threat))) {
            escapeGoal = SpeechWalkPath.fleeTarget(start, from, steps(player, start));
            nextEscapePlan = now + 12L;
        }
        if (escapeGoal == null) return STOP;
        double floor = standingY(level, escapeGoal);
        // Heads to the target's standing point through toward, which plans its own path there.
        return Double.isFinite(floor) ? toward(player, point(escapeGoal, floor)) : STOP;
    }

    Drive toward(ServerPlayer player, Vec3 destination) {
        ServerLevel level = player.m_284548_();
        // In the m_20069_ state, steers horizontally straight at the destination, jumping when it
        // lies more than 0.25 above. It stops when m_45756_ rejects the bounding box moved 0.35
        // blocks that way.
        if (player.m_20069_()) {
            Vec3 delta = destination.m_82546_(player.m_20182_());
            Vec3 horizontal = delta.m_82542_(1.0, 0.0, 1.0).m_82541_();
            if (horizontal.m_82556_() > 0.0 && !level.m_45756_(player,
                    player.m_20191_().m_82383_(horizontal.m_82490_(0.35)))) return STOP;
            return new Drive(horizontal, delta.f_82480_ > 0.25);
        }

        SpeechWalkPath.Cell target = cell(BlockPos.m_274446_(destination));
        long now = level.m_46467_();
        // Manhattan distance between the new target cell and the goal of the current plan; with no
        // goal it is Integer.MAX_VALUE. Example: goal (0,64,0) and target (2,64,-1) give drift 3.
        int drift = goal == null ? Integer.MAX_VALUE
                : Math.abs(target.x() - goal.x()) + Math.abs(target.y() - goal.y()) + Math.abs(target.z() - goal.z());
        // Squared distances are compared, so 0.25 * 0.25 = 0.0625 means a 0.25-block move resets
        // the progress clock.
        if (progressPosition == null || progressPosition.m_82557_(player.m_20182_()) >= 0.25 * 0.25) {
            progressPosition = player.m_20182_();
            progressAt = now;
        }
        boolean stuck = index < path.size() && now - progressAt >= 12L;

        // Plans only on ground. Resetting progressAt gives the new path a fresh 12 ticks before it
        // can count as stuck.
        if (player.m_20096_() && SpeechWalkPath.shouldReplan(
                now, nextPlan, lastPlan, index >= path.size(), player.f_19862_ || stuck, drift)) {
            goal = target; lastPlan = now; nextPlan = now + 6L; progressAt = now;
            SpeechWalkPath.Cell start = cell(player.m_20183_());
            path = SpeechWalkPath.findProgress(start, goal, steps(player, start));
            index = 0;
        }

        Vec3 delta = Vec3.f_82478_;
        // Skips waypoints already reached and stops at the first one not yet reached, validating
        // it on the way.
        while (index < path.size()) {
            SpeechWalkPath.Cell next = path.get(index);
            double floor = standingY(level, next);
            // A waypoint that can no longer be stood in drops the whole path, which leaves index
            // >= path.size() so the next grounded call can replan.
            if (!Double.isFinite(floor)) {
                path = List.of(); index = 0;
                return STOP;
            }
            delta = point(next, floor).m_82546_(player.m_20182_());
            if (!SpeechWalkPath.waypointReached(delta.m_165924_(), delta.f_82480_)) {
                if (player.m_20096_()) {
                    SpeechWalkPath.Cell currentCell = cell(player.m_20183_());
                    // A horizontal distance over 1 (a diagonal counts 2) means the player has left
                    // the path. A distance of 1 must pass step from the player's actual height,
                    // and 0 is always allowed.
                    int horizontal = Math.abs(currentCell.x() - next.x())
                            + Math.abs(currentCell.z() - next.z());
                    if (horizontal > 1 || (horizontal == 1 && !step(level, currentCell, next,
                            player.m_20186_(), floor))) {
                        path = List.of(); index = 0;
                        return STOP;
                    }
                }
                break;
            }
            index++;
        }
        // With the path finished, makes a last approach only while on ground inside the target
        // cell itself, and stops once its centre is reached.
        if (index >= path.size()) {
            SpeechWalkPath.Cell current = cell(player.m_20183_());
            double floor = standingY(level, current);
            if (!current.equals(target) || !player.m_20096_() || !Double.isFinite(floor)) return STOP;
            delta = point(current, floor).m_82546_(player.m_20182_());
            if (SpeechWalkPath.waypointReached(delta.m_165924_(), delta.f_82480_)) return STOP;
        }

        // Jumps only when the waypoint is higher than m_274421_ plus EPSILON. Otherwise on ground
        // the direction is scaled by steeringScale from the remaining horizontal distance and
        // current horizontal speed.
        boolean jump = player.m_20096_() && delta.f_82480_ > player.m_274421_() + EPSILON;
        Vec3 direction = delta.m_82542_(1.0, 0.0, 1.0).m_82541_();
        if (!jump && player.m_20096_()) {
            direction = direction.m_82490_(SpeechWalkPath.steeringScale(
                    delta.m_165924_(), player.m_20184_().m_165924_()));
        }
        return new Drive(direction, jump);
    }

    /**
     * Centre of the cell's column at the given feet height.
     */
    private static Vec3 point(SpeechWalkPath.Cell cell, double floor) {
        return new Vec3(cell.x() + 0.5, floor, cell.z() + 0.5);
    }
}
