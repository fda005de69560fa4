// Stand-in for Paper, which can't be had here.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;

/** Slots of item stacks; an empty slot holds null. */
public class SInventory implements Inventory {
    final InventoryType type;
    final ItemStack[] slots;

    SInventory(InventoryType type, int size) {
        this.type = type;
        this.slots = new ItemStack[size];
    }

    SInventory copy() {
        SInventory c = newOfSameKind();
        c.setContents(getContents());
        return c;
    }

    SInventory newOfSameKind() { return new SInventory(type, slots.length); }

    static ItemStack norm(ItemStack it) { return it == null || it.getType().isAir() || it.getAmount() <= 0 ? null : it; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public InventoryType getType() { return type; }

    /** The stack in a slot; one used up to nothing (as a held item is) leaves the slot empty. */
    @Override
    public ItemStack getItem(int index) { return slots[index] = norm(slots[index]); }

    @Override
    public void setItem(int index, ItemStack item) { slots[index] = norm(item); }

    /** The slots addItem may fill. */
    int storageSize() { return slots.length; }

    /** Fills similar stacks up to their max, then empty slots; answers what did not fit, by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack it = norm(items[i]);
            // A null or empty argument is skipped, where Bukkit rejects a null item.
            if (it == null) continue;
            int amount = it.getAmount();
            int max = it.getMaxStackSize();
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                ItemStack cur = getItem(s);
                if (cur != null && cur.isSimilar(it) && cur.getAmount() < max) {
                    int n = Math.min(amount, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + n);
                    amount -= n;
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (getItem(s) == null) {
                    int n = Math.min(amount, max);
                    ItemStack put = it.clone();
                    put.setAmount(n);
                    slots[s] = put;
                    amount -= n;
                }
            }
            if (amount > 0) {
                ItemStack rest = it.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        // Returns copies, so changing them leaves the slots alone, whereas Bukkit's contents
        // mirror the stacks in the slots.
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i) == null ? null : slots[i].clone();
        return out;
    }

    @Override
    public void setContents(ItemStack[] items) {
        // Entries past the size are ignored, where Bukkit throws for an array longer than the
        // inventory.
        for (int i = 0; i < slots.length; i++) slots[i] = i < items.length && items[i] != null ? norm(items[i].clone()) : null;
    }

    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }

    @Override
    public void setStorageContents(ItemStack[] items) {
        for (int i = 0; i < storageSize(); i++) slots[i] = i < items.length && items[i] != null ? norm(items[i].clone()) : null;
    }

    /** A player's: 0-8 hotbar, 9-35 main, 36-39 boots, legs, chest, helmet, 40 off hand. */
    static final class Player extends SInventory implements PlayerInventory {
        int held;

        Player() { super(InventoryType.PLAYER, 41); }

        @Override
        int storageSize() { return 36; }

        @Override
        public ItemStack getItemInMainHand() { return getItem(held); }

        @Override
        public void setItemInMainHand(ItemStack item) { setItem(held, item); }

        @Override
        public ItemStack getItemInOffHand() { return getItem(40); }

        @Override
        public void setItemInOffHand(ItemStack item) { setItem(40, item); }

        @Override
        public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }

        @Override
        public void setArmorContents(ItemStack[] items) {
            for (int i = 0; i < 4; i++) setItem(36 + i, i < items.length && items[i] != null ? items[i].clone() : null);
        }
    }

    /** Slot 0 the result, then the grid (4 slots for a player's own, 9 for a crafting table). */
    static final class Crafting extends SInventory implements CraftingInventory {
        Crafting(InventoryType type, int gridSize) { super(type, gridSize + 1); }

        @Override
        SInventory newOfSameKind() { return new Crafting(type, slots.length - 1); }

        @Override
        public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, slots.length); }

        @Override
        public void setMatrix(ItemStack[] contents) {
            for (int i = 1; i < slots.length; i++) setItem(i, i - 1 < contents.length && contents[i - 1] != null ? contents[i - 1].clone() : null);
        }

        @Override
        public void setResult(ItemStack result) { setItem(0, result); }
    }

    /** 0 smelting, 1 fuel, 2 result. */
    static final class Furnace extends SInventory implements FurnaceInventory {
        Furnace() { super(InventoryType.FURNACE, 3); }

        @Override
        SInventory newOfSameKind() { return new Furnace(); }

        @Override
        public ItemStack getSmelting() { return getItem(0); }

        @Override
        public void setSmelting(ItemStack item) { setItem(0, item); }

        @Override
        public ItemStack getFuel() { return getItem(1); }

        @Override
        public void setFuel(ItemStack item) { setItem(1, item); }

        @Override
        public ItemStack getResult() { return getItem(2); }

        @Override
        public void setResult(ItemStack item) { setItem(2, item); }
    }

    /** 0 and 1 the payment, 2 the result; the selected trade is the merchant's. */
    static final class MerchantInv extends SInventory implements MerchantInventory {
        final org.bukkit.inventory.Merchant merchant;
        /**
         * Never changes from 0 here, so the first trade always counts as selected, where the game
         * follows the player's choice.
         */
        int selected;

        MerchantInv(org.bukkit.inventory.Merchant merchant) {
            super(InventoryType.MERCHANT, 3);
            this.merchant = merchant;
        }

        @Override
        public org.bukkit.inventory.Merchant getMerchant() { return merchant; }

        @Override
        public int getSelectedRecipeIndex() { return selected; }

        @Override
        public MerchantRecipe getSelectedRecipe() { return selected < merchant.getRecipeCount() ? merchant.getRecipe(selected) : null; }
    }

    static final class Anvil extends SInventory implements AnvilInventory {
        Anvil() { super(InventoryType.ANVIL, 3); }
    }
}
