// Stand-in for Paper, which can't be had here.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.CookingRecipe;

public class FurnaceStartSmeltEvent extends BlockEvent {
    private final CookingRecipe<?> recipe;
    private int totalCookTime;

    public FurnaceStartSmeltEvent(Block furnace, CookingRecipe<?> recipe) {
        super(furnace);
        this.recipe = recipe;
        this.totalCookTime = recipe.getCookingTime();
    }

    public CookingRecipe<?> getRecipe() { return recipe; }

    public int getTotalCookTime() { return totalCookTime; }

    public void setTotalCookTime(int totalCookTime) { this.totalCookTime = totalCookTime; }
}
