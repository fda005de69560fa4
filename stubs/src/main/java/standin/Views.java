// Stand-in for Paper, which can't be had here.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.view.AnvilView;

/**
 * Open views: a top inventory over the player's own. Raw slots are the server's: the top's slots, then in the
 * player's own view 5-8 the armor (head first), 9-35 the main inventory, 36-44 the hotbar, 45 the off hand; in
 * any other view the main inventory, then the hotbar.
 */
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

    /** The player inventory's index behind a raw slot past the top; -1 past the view. */
    private int bottomIndex(int rawSlot) {
        boolean own = type == InventoryType.CRAFTING;
        if (own && rawSlot < 9) return 44 - rawSlot;
        if (own && rawSlot == 45) return 40;
        int i = rawSlot - (own ? 9 : top.getSize());
        return i < 27 ? i + 9 : i < 36 ? i - 27 : -1;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        // Unlike Bukkit, which gives null for raw slot -999 (outside the window), this stub passes
        // a negative raw slot to the top inventory and asks the player inventory for index -1 past
        // the view.
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : getBottomInventory().getItem(bottomIndex(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.getSize()) top.setItem(rawSlot, item);
        else getBottomInventory().setItem(bottomIndex(rawSlot), item);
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
