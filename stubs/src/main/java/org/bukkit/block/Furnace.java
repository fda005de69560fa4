// Stand-in for Paper, which can't be had here.
package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

public interface Furnace extends Container {
    short getBurnTime();

    void setBurnTime(short burnTime);

    short getCookTime();

    void setCookTime(short cookTime);

    @Override
    FurnaceInventory getInventory();

    @Override
    FurnaceInventory getSnapshotInventory();
}
