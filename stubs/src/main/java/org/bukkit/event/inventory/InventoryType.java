// Stand-in for Paper, which can't be had here.
package org.bukkit.event.inventory;

public enum InventoryType {
    /**
     * Bukkit has many more types.
     */
    CHEST, DISPENSER, FURNACE, WORKBENCH, CRAFTING, PLAYER, MERCHANT, ANVIL, ENDER_CHEST
}
