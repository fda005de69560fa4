// Stand-in for Paper, which can't be had here.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() { return rawSlot; }

    /**
     * Reads the view even for outside clicks, unlike Bukkit.
     */
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }

    public void setCurrentItem(ItemStack item) { view.setItem(rawSlot, item); }
}
