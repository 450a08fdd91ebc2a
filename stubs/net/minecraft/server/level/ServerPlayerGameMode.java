// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // Places only block items, as their default state; Minecraft first tries the clicked
        // block's use action and the item's own useOn.
        if (player.m_5833_() || !(stack.m_41720_() instanceof BlockItem item)) return InteractionResult.PASS;
        BlockPos target = hit.m_82425_().m_121945_(hit.m_82434_());
        if (!level.m_8055_(target).m_60795_() || !level.m_7966_(player, target)) return InteractionResult.FAIL;
        level.setBlock(target, item.m_40614_().m_49966_());
        if (!player.m_7500_()) stack.m_41774_(1);
        return InteractionResult.SUCCESS;
    }

    public boolean m_9280_(BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_60734_().hardness() < 0 || !level.m_7966_(player, pos)) return false;
        level.setBlock(pos, Blocks.AIR.m_49966_());
        // One item of the block's own kind drops, whereas Minecraft rolls the block's loot table.
        boolean drops = !player.m_7500_() && (!state.m_60734_().requiresTool() || player.m_21205_().m_41735_(state));
        if (drops && state.m_60734_().asItem() != null) {
            player.m_9236_().m_7967_(new net.minecraft.world.entity.item.ItemEntity(level,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, new ItemStack(state.m_60734_().asItem(), 1)));
        }
        return true;
    }
}
