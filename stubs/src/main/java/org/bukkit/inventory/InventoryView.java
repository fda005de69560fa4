// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    /** The item at a raw slot: the top inventory's slots first, then the bottom's. */
    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);
}
