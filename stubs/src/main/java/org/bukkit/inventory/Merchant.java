// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

import java.util.List;

public interface Merchant {
    List<MerchantRecipe> getRecipes();

    MerchantRecipe getRecipe(int index);

    void setRecipe(int index, MerchantRecipe recipe);

    int getRecipeCount();
}
