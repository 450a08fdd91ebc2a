// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13106_ = tag("logs");
    public static final TagKey<Block> f_13090_ = tag("planks");
    public static final TagKey<Block> f_13043_ = tag("gold_ores");
    public static final TagKey<Block> f_144258_ = tag("iron_ores");
    public static final TagKey<Block> f_144259_ = tag("diamond_ores");
    public static final TagKey<Block> f_144260_ = tag("redstone_ores");
    public static final TagKey<Block> f_144261_ = tag("lapis_ores");
    public static final TagKey<Block> f_144262_ = tag("coal_ores");
    public static final TagKey<Block> f_144263_ = tag("emerald_ores");
    public static final TagKey<Block> f_144264_ = tag("copper_ores");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = tag("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_AXE = tag("mineable/axe");

    private BlockTags() {}

    /**
     * The registry is a plain string here, whereas Minecraft's TagKey holds a ResourceKey of the
     * registry.
     */
    private static TagKey<Block> tag(String path) { return new TagKey<>("block", new ResourceLocation("minecraft", path)); }
}
