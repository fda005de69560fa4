// Stand-in for Paper, which can't be had here.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class CampfireStartEvent extends BlockEvent {
    private int totalCookTime;

    public CampfireStartEvent(Block block, int totalCookTime) {
        super(block);
        this.totalCookTime = totalCookTime;
    }

    public int getTotalCookTime() { return totalCookTime; }

    public void setTotalCookTime(int totalCookTime) { this.totalCookTime = totalCookTime; }
}
