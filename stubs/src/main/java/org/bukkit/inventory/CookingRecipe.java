// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final int cookingTime;

    /**
     * The experience is ignored; Bukkit keeps it for getExperience.
     */
    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        this.key = key;
        this.result = result;
        this.input = input;
        this.cookingTime = cookingTime;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public ItemStack getResult() { return result.clone(); }

    public RecipeChoice getInputChoice() { return input; }

    public int getCookingTime() { return cookingTime; }
}
