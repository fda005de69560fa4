// Stand-in for Paper, which can't be had here.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockDamageEvent extends BlockEvent implements Cancellable {
    private final Player player;

    /**
     * The item is ignored; Bukkit keeps it for getItemInHand.
     */
    public BlockDamageEvent(Player player, Block block, ItemStack item) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
