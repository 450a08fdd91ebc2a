/*
 * Builds a one-block shell around a server player from block items in the player's inventory,
 * placing one block per call. create checks the player, the material count and every target cell,
 * and returns null if any check fails. Otherwise it returns a task whose queue holds the cells.
 * Each later call to step equips a material stack, finds the first queued cell that has a
 * reachable, visible support face, places a block through the player's game-mode use call and
 * dequeues that cell.
 */
package dev.sandy.cursedchant.compat;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class SpeechBuildTask {
    /**
     * Cells still to fill, in generation order: both wall layers first and the roof last. step
     * removes each cell once it is placed, and the task is finished when the queue is empty.
     */
    private final ArrayDeque<BlockPos> remaining = new ArrayDeque<>();

    /**
     * With the door offset on the ring, each wall layer keeps 7 of its 8 ring cells and the roof
     * keeps all 9, so 7 + 7 + 9 = 23 cells, the same count create demands in material. The centre
     * column of the two wall layers is never queued, and that is where the player stands.
     */
    private SpeechBuildTask(BlockPos center, Direction door) {
        // Two wall layers around the center (leaving the door gap open) topped by a full roof layer.
        for (int y = 0; y < 3; y++)
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++)
                    if (y >= 2 || ((Math.abs(x) == 1 || Math.abs(z) == 1)
                            && (x != door.m_122429_() || z != door.m_122431_())))
                        remaining.add(center.m_7918_(x, y, z));
    }

    /**
     * Accepts a stack only when it passes the m_41619_ check and holds a BlockItem whose block is
     * one of three fixed blocks or carries the BlockTags entry.
     */
    private static boolean material(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof BlockItem item
                && (item.m_40614_() == Blocks.f_50652_ || item.m_40614_() == Blocks.f_50069_
                || item.m_40614_().m_49966_().m_204336_(BlockTags.f_13090_) || item.m_40614_() == Blocks.f_50076_);
    }

    /**
     * Returns true at once if the held stack is material. Otherwise only the first material stack
     * in slots 0 to 35 is used: slots 0 to 8 are chosen by setting the selected index, and later
     * slots go through m_36038_. The client is then sent the selected index, and the inventory and
     * menus get the same calls step makes after placing. The result comes from re-testing the held
     * stack, so it is false if the swap brought no material into hand.
     */
    private static boolean equipMaterial(ServerPlayer player) {
        if (material(player.m_21205_())) return true;
        for (int i = 0; i < 36; i++) if (material(player.m_150109_().m_8020_(i))) {
            if (i >= 9) player.m_150109_().m_36038_(i);
            else player.m_150109_().f_35977_ = i;
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(player.m_150109_().f_35977_));
            player.m_150109_().m_6596_();
            player.f_36095_.m_182423_();
            if (player.f_36096_ != player.f_36095_) player.f_36096_.m_182423_();
            return material(player.m_21205_());
        }
        return false;
    }

    static SpeechBuildTask create(ServerPlayer player) {
        // Any null return means no build. First the three player-state checks must pass.
        if (player.m_7500_() || player.m_5833_() || !player.m_150110_().f_35938_) return null;
        int blocks = 0;
        for (int i = 0; i < 36; i++) if (material(player.m_150109_().m_8020_(i))) blocks += player.m_150109_().m_8020_(i).m_41613_();
        // The player needs at least 23 material blocks in slots 0 to 35, one for every queued
        // cell.
        if (blocks < 23) return null;
        BlockPos center = player.m_20183_();
        SpeechBuildTask task = new SpeechBuildTask(center, player.m_6350_());
        ServerLevel level = player.m_284548_();
        // Every cell must pass the same four checks that step repeats before placing, so one
        // failing cell rejects the whole build.
        for (BlockPos pos : task.remaining) if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
                || !level.m_8055_(pos).m_60795_() || !level.m_7966_(player, pos)) return null;
        // Each of the 3 by 3 cells one level below the centre must pass the face test with
        // Direction.UP.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos floor = center.m_7918_(x, -1, z);
            if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) return null;
        }
        return task;
    }

    /**
     * Places at most one block per call. It returns true only when a block was placed and cells
     * remain. False means stop: the queue emptied, equipping failed, a cell failed its checks, no
     * cell had a usable face, or the use call left the cell unchanged.
     */
    boolean step(ServerPlayer player) {
        if (remaining.isEmpty() || !player.m_150110_().f_35938_ || !equipMaterial(player)) return false;
        ServerLevel level = player.m_284548_();
        // A cell with no usable face is skipped, so a later cell can be filled before it. A cell
        // that fails the level checks ends the call with false instead.
        for (Iterator<BlockPos> iterator = remaining.iterator(); iterator.hasNext();) {
            BlockPos pos = iterator.next();
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_8055_(pos).m_60795_()
                    || !level.m_7966_(player, pos)) return false;
            // Each of the six faces is tried as the face of the neighbouring support that touches
            // pos. The support must pass both the face test and the player's check.
            for (Direction face : Direction.values()) {
                BlockPos support = pos.m_121945_(face.m_122424_());
                BlockState state = level.m_8055_(support);
                if (!state.m_60783_(level, support, face) || !level.m_7966_(player, support)) continue;
                // The click point lies 0.5 from the support's centre along face. Eye distances
                // above 20.25 squared, which is 4.5 blocks, are skipped.
                Vec3 hit = Vec3.m_82512_(support).m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.5));
                if (player.m_146892_().m_82557_(hit) > 20.25) continue;
                // The ray stops 0.001 short of the click point, just inside the support, and must
                // hit exactly that block on exactly that face. A face hidden behind other blocks
                // is rejected.
                BlockHitResult ray = level.m_45547_(new ClipContext(player.m_146892_(),
                        hit.m_82546_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.001)),
                        ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                if (ray.m_6662_() != HitResult.Type.BLOCK || !ray.m_82425_().equals(support)
                        || ray.m_82434_() != face) continue;
                player.f_8941_.m_7179_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND,
                        new BlockHitResult(hit, face, support, false));
                // If the cell still passes the state test required before placing, nothing was
                // placed, so the task stops instead of retrying.
                if (level.m_8055_(pos).m_60795_()) return false;
                iterator.remove();
                player.m_21011_(InteractionHand.MAIN_HAND, true);
                player.m_150109_().m_6596_();
                player.f_36095_.m_182423_();
                if (player.f_36096_ != player.f_36095_) player.f_36096_.m_182423_();
                return !remaining.isEmpty();
            }
        }
        return false;
    }
}
