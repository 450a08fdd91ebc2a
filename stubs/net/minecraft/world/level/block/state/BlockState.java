// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block m_60734_() { return block; }

    public boolean m_60713_(Block other) { return block == other; }

    public boolean m_60795_() { return block == Blocks.AIR; }

    public boolean m_204336_(TagKey<Block> tag) { return block.hasTag(tag); }

    public FluidState m_60819_() { return block.fluid(); }

    public boolean m_155947_() { return block.hasBlockEntity(); }

    @SuppressWarnings("unchecked")
    public <T> T m_61143_(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " on " + block);
        return (T) values.get(property);
    }

    /**
     * A property the block never declared is added here, while Minecraft throws.
     */
    public <T> BlockState setValue(Property<T> property, T value) {
        Map<Property<?>, Object> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    /**
     * The shape is one full-width box from the floor up to the collision height, while Minecraft
     * blocks can have any boxes.
     */
    public VoxelShape m_60812_(Level level, BlockPos pos) {
        double h = block.collisionHeight();
        return new VoxelShape(h > 0 ? java.util.List.of(new AABB(0, 0, 0, 1, h, 1)) : java.util.List.of());
    }

    public boolean m_60783_(Level level, BlockPos pos, Direction face) {
        double h = block.collisionHeight();
        return face == Direction.DOWN ? h > 0 : h >= 1.0;
    }

    public float m_60625_(Player player, Level level, BlockPos pos) {
        float hardness = block.hardness();
        if (hardness < 0) return 0.0F;
        if (hardness == 0) return 1.0F;
        ItemStack held = player.m_21205_();
        boolean harvest = !block.requiresTool() || held.m_41735_(this);
        // Only the held item's speed counts here, while Minecraft's dig speed also counts
        // enchantments, effects, being in water and being off the ground.
        return held.m_41691_(this) / hardness / (harvest ? 30.0F : 100.0F);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() { return block.id() + (values.isEmpty() ? "" : values.toString()); }
}
