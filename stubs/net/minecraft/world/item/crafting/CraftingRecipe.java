// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface CraftingRecipe {
    ResourceLocation m_6423_();

    boolean matches(TransientCraftingContainer input, Level level);

    ItemStack m_5874_(TransientCraftingContainer input, RegistryAccess access);

    List<ItemStack> m_7457_(TransientCraftingContainer input);
}
