// Stand-in for Paper, which can't be had here.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Container extends BlockState {
    Inventory getInventory();

    Inventory getSnapshotInventory();
}
