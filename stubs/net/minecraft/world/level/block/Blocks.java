// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = new Block(id("air"), 0.0, false, 0.0F, false);
    public static final Block f_50069_ = new Block(id("stone"), 1.0, true, 1.5F, true, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block f_50652_ = new Block(id("cobblestone"), 1.0, true, 2.0F, true, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block f_50076_ = new Block(id("dirt"), 1.0, true, 0.5F, false);
    public static final Block f_152550_ = new Block(id("deepslate"), 1.0, true, 3.0F, true, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block f_50330_ = new Block(id("redstone_block"), 1.0, true, 5.0F, true, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block f_50083_ = new Block(id("fire"), 0.0, false, 0.0F, false);
    public static final Block f_50084_ = new Block(id("soul_fire"), 0.0, false, 0.0F, false);
    public static final Block f_50450_ = new Block(id("magma_block"), 1.0, true, 0.5F, true, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block f_50683_ = new Block(id("campfire"), 0.4375, true, 2.0F, false, BlockTags.MINEABLE_WITH_AXE);
    public static final Block f_50684_ = new Block(id("soul_campfire"), 0.4375, true, 2.0F, false, BlockTags.MINEABLE_WITH_AXE);
    public static final Block f_50128_ = new Block(id("cactus"), 1.0, true, 0.4F, false);
    public static final Block f_152499_ = new Block(id("powder_snow"), 1.0, false, 0.25F, false);
    /**
     * The outline here stays half a block tall, while Minecraft's bush outline grows with its age.
     */
    public static final Block f_50685_ = new Block(id("sweet_berry_bush"), 0.5, false, 0.0F, false);
    public static final Block f_50070_ = new Block(id("wither_rose"), 0.3, false, 0.0F, false);
    public static final Block GRASS_BLOCK = new Block(id("grass_block"), 1.0, true, 0.6F, false);
    public static final Block WATER = new Block(id("water"), 0.0, false, 100.0F, false).withFluid(new FluidState("minecraft:water"));
    public static final Block OAK_LOG = new Block(id("oak_log"), 1.0, true, 2.0F, false, BlockTags.f_13106_, BlockTags.MINEABLE_WITH_AXE);
    public static final Block OAK_PLANKS = new Block(id("oak_planks"), 1.0, true, 2.0F, false, BlockTags.f_13090_, BlockTags.MINEABLE_WITH_AXE);
    public static final Block IRON_ORE = new Block(id("iron_ore"), 1.0, true, 3.0F, true, BlockTags.f_144258_, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block CHEST = new Block(id("chest"), 0.875, true, 2.5F, false, BlockTags.MINEABLE_WITH_AXE).withBlockEntity();
    public static final CropBlock WHEAT = new CropBlock(id("wheat"));
    public static final DoorBlock OAK_DOOR = new DoorBlock(id("oak_door"));
    public static final BedBlock RED_BED = new BedBlock(id("red_bed"));

    private Blocks() {}

    private static ResourceLocation id(String path) { return new ResourceLocation("minecraft", path); }
}
