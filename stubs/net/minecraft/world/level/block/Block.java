// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
    private final ResourceLocation id;
    private final double height;
    private final boolean collides;
    private final float hardness;
    private final boolean requiresTool;
    private final Set<TagKey<Block>> tags;
    private FluidState fluid = FluidState.EMPTY;
    private boolean blockEntity;
    private BlockState defaultState;
    private Item item;

    @SafeVarargs
    public Block(ResourceLocation id, double height, boolean collides, float hardness, boolean requiresTool, TagKey<Block>... tags) {
        this.id = id;
        this.height = height;
        this.collides = collides;
        this.hardness = hardness;
        this.requiresTool = requiresTool;
        this.tags = Set.of(tags);
        this.defaultState = new BlockState(this, java.util.Map.of());
    }

    public BlockState m_49966_() { return defaultState; }

    protected void registerDefaultState(BlockState state) { defaultState = state; }

    public ResourceLocation id() { return id; }

    // The outline's height in this state (what a ray hits).
    public double height(BlockState state) { return height; }

    public double collisionHeight() { return collides ? height : 0.0; }

    public float hardness() { return hardness; }

    public boolean requiresTool() { return requiresTool; }

    public boolean hasTag(TagKey<Block> tag) { return tags.contains(tag); }

    public FluidState fluid() { return fluid; }

    /**
     * The fluid is fixed for the whole block here, while Minecraft gets it from each block state.
     */
    public Block withFluid(FluidState fluid) {
        this.fluid = fluid;
        return this;
    }

    public boolean hasBlockEntity() { return blockEntity; }

    public Block withBlockEntity() {
        blockEntity = true;
        return this;
    }

    /**
     * This gives null until setItem is called, while Minecraft gives the air item for a block that
     * has no item.
     */
    public Item asItem() { return item; }

    public void setItem(Item item) { this.item = item; }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
