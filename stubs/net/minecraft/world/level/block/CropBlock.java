// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class CropBlock extends Block {
    public static final Property<Integer> AGE = new Property<>("age");
    public static final int MAX_AGE = 7;

    public CropBlock(ResourceLocation id) {
        super(id, 0.25, false, 0.0F, false);
        registerDefaultState(m_49966_().setValue(AGE, 0));
    }

    public boolean m_52307_(BlockState state) { return state.m_61143_(AGE) >= MAX_AGE; }

    // A crop grows two pixels an age: a ripe crop fills its block.
    @Override
    public double height(BlockState state) { return (state.m_61143_(AGE) + 1) / 8.0; }
}
