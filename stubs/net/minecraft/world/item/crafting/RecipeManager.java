// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final List<CraftingRecipe> crafting = new ArrayList<>();

    public RecipeManager() {
        // This constructor adds one oak-planks recipe, while Minecraft's recipe manager starts
        // empty and loads recipes from data.
        add(new ShapelessRecipe(new ResourceLocation("minecraft", "oak_planks"), List.of(Items.OAK_LOG), Items.OAK_PLANKS, 4));
    }

    public void add(CraftingRecipe recipe) { crafting.add(recipe); }

    @SuppressWarnings("unchecked")
    public <T extends CraftingRecipe> Optional<T> m_44015_(RecipeType<T> type, TransientCraftingContainer input, Level level) {
        // The type is ignored and each recipe is tried in order, while Minecraft only looks at
        // recipes of the given type.
        for (CraftingRecipe recipe : crafting) if (recipe.matches(input, level)) return Optional.of((T) recipe);
        return Optional.empty();
    }
}
