// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
