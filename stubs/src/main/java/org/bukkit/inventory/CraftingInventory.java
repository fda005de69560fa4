// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack[] getMatrix();

    void setMatrix(ItemStack[] contents);

    void setResult(ItemStack result);
}
