// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Property;

public class BedBlock extends Block {
    /**
     * Unlike Minecraft's typed direction, enum and boolean properties, each here is a bare named
     * Property with no allowed values.
     */
    public static final Property<Direction> f_54117_ = new Property<>("facing");
    public static final Property<BedPart> f_49440_ = new Property<>("part");
    public static final Property<Boolean> f_49441_ = new Property<>("occupied");

    public BedBlock(ResourceLocation id) {
        super(id, 0.5625, true, 0.2F, false);
        registerDefaultState(m_49966_().setValue(f_54117_, Direction.NORTH).setValue(f_49440_, BedPart.FOOT)
                .setValue(f_49441_, false));
    }
}
