// Stand-in for Paper, which can't be had here.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replacedState;
    /**
     * Kept but never returned: there is no getPlayer here, unlike Bukkit's event.
     */
    private final Player player;

    public BlockPlaceEvent(Block placed, BlockState replacedState, Player player) {
        super(placed);
        this.replacedState = replacedState;
        this.player = player;
    }

    public Block getBlockPlaced() { return block; }

    public BlockState getBlockReplacedState() { return replacedState; }
}
