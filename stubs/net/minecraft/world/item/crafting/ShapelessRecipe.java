// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final List<Item> ingredients;
    private final Item result;
    private final int count;

    public ShapelessRecipe(ResourceLocation id, List<Item> ingredients, Item result, int count) {
        this.id = id;
        this.ingredients = ingredients;
        this.result = result;
        this.count = count;
    }

    @Override
    public ResourceLocation m_6423_() { return id; }

    @Override
    public boolean matches(TransientCraftingContainer input, Level level) {
        List<Item> present = new ArrayList<>();
        for (int i = 0; i < input.getContainerSize(); i++) {
            if (!input.getItem(i).m_41619_()) present.add(input.getItem(i).m_41720_());
        }
        List<Item> needed = new ArrayList<>(ingredients);
        for (Item item : present) if (!needed.remove(item)) return false;
        return needed.isEmpty();
    }

    @Override
    public ItemStack m_5874_(TransientCraftingContainer input, RegistryAccess access) { return new ItemStack(result, count); }

    @Override
    public List<ItemStack> m_7457_(TransientCraftingContainer input) {
        // Each slot gets an empty stack here, while Minecraft keeps the crafting remainder of an
        // ingredient, such as an empty bucket.
        return new ArrayList<>(Collections.nCopies(input.getContainerSize(), ItemStack.f_41583_));
    }
}
