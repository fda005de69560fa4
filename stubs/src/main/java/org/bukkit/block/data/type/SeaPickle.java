// Stand-in for Paper, which can't be had here.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface SeaPickle extends Waterlogged {
    int getPickles();

    void setPickles(int pickles);

    int getMaximumPickles();
}
