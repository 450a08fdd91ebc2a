// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.item;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item {
    private final Set<TagKey<Item>> tags;
    private TagKey<Block> mineable;
    private float toolSpeed = 1.0F;

    @SafeVarargs
    public Item(TagKey<Item>... tags) { this.tags = Set.of(tags); }

    public Item tool(TagKey<Block> mineable, float speed) {
        this.mineable = mineable;
        this.toolSpeed = speed;
        return this;
    }

    public boolean hasTag(TagKey<Item> tag) { return tags.contains(tag); }

    public float getDestroySpeed(BlockState state) {
        return mineable != null && state.m_204336_(mineable) ? toolSpeed : 1.0F;
    }

    /**
     * There is no tier check here, unlike Minecraft's digging tools, so a matching tag alone is
     * enough.
     */
    public boolean isCorrectToolForDrops(BlockState state) {
        return mineable != null && state.m_204336_(mineable);
    }
}
