// Stand-in for Paper, which can't be had here.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    boolean update(boolean force, boolean applyPhysics);
}
