// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

public interface FurnaceInventory extends Inventory {
    ItemStack getSmelting();

    void setSmelting(ItemStack item);

    ItemStack getFuel();

    void setFuel(ItemStack item);

    ItemStack getResult();

    void setResult(ItemStack item);
}
