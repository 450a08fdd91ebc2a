// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    public static final BlockItem STONE = new BlockItem(Blocks.f_50069_);
    public static final BlockItem COBBLESTONE = new BlockItem(Blocks.f_50652_);
    public static final BlockItem DIRT = new BlockItem(Blocks.f_50076_);
    public static final BlockItem OAK_LOG = new BlockItem(Blocks.OAK_LOG, ItemTags.f_13182_);
    public static final BlockItem OAK_PLANKS = new BlockItem(Blocks.OAK_PLANKS, ItemTags.f_13168_);
    public static final BlockItem IRON_ORE = new BlockItem(Blocks.IRON_ORE);
    /**
     * Only the mining speed of 6 is modelled, whereas Minecraft's iron tools also carry
     * durability, attack damage and a mining tier.
     */
    public static final Item IRON_PICKAXE = new Item().tool(BlockTags.MINEABLE_WITH_PICKAXE, 6.0F);
    public static final Item IRON_AXE = new Item().tool(BlockTags.MINEABLE_WITH_AXE, 6.0F);

    static {
        for (BlockItem item : new BlockItem[]{STONE, COBBLESTONE, DIRT, OAK_LOG, OAK_PLANKS, IRON_ORE}) {
            ForgeRegistries.ITEMS.register(item.m_40614_().id(), item);
        }
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", "iron_pickaxe"), IRON_PICKAXE);
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", "iron_axe"), IRON_AXE);
    }

    private Items() {}
}
