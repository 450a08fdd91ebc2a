// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    @SafeVarargs
    public BlockItem(Block block, TagKey<Item>... tags) {
        super(tags);
        this.block = block;
        block.setItem(this);
    }

    public Block m_40614_() { return block; }
}
