// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public class DoorBlock extends Block {
    public static final Property<Direction> f_52726_ = new Property<>("facing");
    public static final Property<Boolean> f_52727_ = new Property<>("open");
    public static final Property<DoubleBlockHalf> f_52730_ = new Property<>("half");

    public DoorBlock(ResourceLocation id) {
        // The door is a full cube here, open or shut, while Minecraft's door is a thin panel.
        super(id, 1.0, true, 3.0F, false, BlockTags.MINEABLE_WITH_AXE);
        registerDefaultState(m_49966_().setValue(f_52726_, Direction.NORTH).setValue(f_52727_, false)
                .setValue(f_52730_, DoubleBlockHalf.LOWER));
    }
}
