// Stand-in for Paper, which can't be had here.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, DISPENSER, FURNACE, SMOKER, BLAST_FURNACE, WORKBENCH, CRAFTING, PLAYER, MERCHANT, ANVIL, ENDER_CHEST, SHULKER_BOX
}
