// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> f_13168_ = tag("planks");
    public static final TagKey<Item> f_13182_ = tag("logs");

    private ItemTags() {}

    private static TagKey<Item> tag(String path) { return new TagKey<>("item", new ResourceLocation("minecraft", path)); }
}
