// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

public interface MerchantInventory extends Inventory {
    Merchant getMerchant();

    int getSelectedRecipeIndex();

    MerchantRecipe getSelectedRecipe();
}
