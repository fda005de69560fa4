// Stand-in for Paper, which can't be had here.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.view.AnvilView;

/** Open views: a top inventory over the player's own; raw slots run through the top, then the bottom. */
public class Views implements InventoryView {
    final HumanEntity player;
    final Inventory top;
    final InventoryType type;

    Views(HumanEntity player, Inventory top, InventoryType type) {
        this.player = player;
        this.top = top;
        this.type = type;
    }

    /** What a player sees with nothing open: the 2x2 crafting grid. */
    public static InventoryView crafting(HumanEntity player) {
        return new Views(player, new SInventory.Crafting(InventoryType.CRAFTING, 4), InventoryType.CRAFTING);
    }

    public static InventoryView workbench(HumanEntity player) {
        return new Views(player, new SInventory.Crafting(InventoryType.WORKBENCH, 9), InventoryType.WORKBENCH);
    }

    public static InventoryView merchant(HumanEntity player, Merchant merchant) {
        return new Views(player, new SInventory.MerchantInv(merchant), InventoryType.MERCHANT);
    }

    public static AnvilView anvil(HumanEntity player, String renameText) { return new Anvil(player, renameText); }

    @Override
    public Inventory getTopInventory() { return top; }

    @Override
    public Inventory getBottomInventory() { return player.getInventory(); }

    @Override
    public HumanEntity getPlayer() { return player; }

    @Override
    public InventoryType getType() { return type; }

    @Override
    public ItemStack getItem(int rawSlot) {
        int n = top.getSize();
        return rawSlot < n ? top.getItem(rawSlot) : getBottomInventory().getItem(rawSlot - n);
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        int n = top.getSize();
        if (rawSlot < n) top.setItem(rawSlot, item);
        else getBottomInventory().setItem(rawSlot - n, item);
    }

    static final class Anvil extends Views implements AnvilView {
        final String renameText;
        int repairCost, maximumRepairCost = 40, itemCountCost;

        Anvil(HumanEntity player, String renameText) {
            super(player, new SInventory.Anvil(), InventoryType.ANVIL);
            this.renameText = renameText;
        }

        @Override
        public SInventory.Anvil getTopInventory() { return (SInventory.Anvil) top; }

        @Override
        public String getRenameText() { return renameText; }

        @Override
        public int getRepairCost() { return repairCost; }

        @Override
        public void setRepairCost(int cost) { repairCost = cost; }

        @Override
        public int getMaximumRepairCost() { return maximumRepairCost; }

        @Override
        public void setMaximumRepairCost(int cost) { maximumRepairCost = cost; }

        @Override
        public int getRepairItemCountCost() { return itemCountCost; }

        @Override
        public void setRepairItemCountCost(int amount) { itemCountCost = amount; }
    }
}
