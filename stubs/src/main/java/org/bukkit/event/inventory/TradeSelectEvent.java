// Stand-in for Paper, which can't be had here.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;

public class TradeSelectEvent extends InventoryEvent {
    private final int index;

    public TradeSelectEvent(InventoryView view, int index) {
        super(view);
        this.index = index;
    }

    public int getIndex() { return index; }

    @Override
    public MerchantInventory getInventory() { return (MerchantInventory) super.getInventory(); }

    public Merchant getMerchant() { return getInventory().getMerchant(); }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
}
