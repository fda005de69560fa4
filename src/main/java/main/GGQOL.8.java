package main;
import com.destroystokyo.paper.event.player.PlayerRecipeBookClickEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class GGQOL extends JavaPlugin implements Listener {

    private Villager.Profession getProfessionForJobSiteBlock(Material type) {
        if (type == null) return null;
        return switch (type) {
            case BLAST_FURNACE -> Villager.Profession.ARMORER;
            case SMOKER -> Villager.Profession.BUTCHER;
            case CARTOGRAPHY_TABLE -> Villager.Profession.CARTOGRAPHER;
            case BREWING_STAND -> Villager.Profession.CLERIC;
            case COMPOSTER -> Villager.Profession.FARMER;
            case BARREL -> Villager.Profession.FISHERMAN;
            case FLETCHING_TABLE -> Villager.Profession.FLETCHER;
            case CAULDRON -> Villager.Profession.LEATHERWORKER;
            case LECTERN -> Villager.Profession.LIBRARIAN;
            case LOOM -> Villager.Profession.SHEPHERD;
            case SMITHING_TABLE -> Villager.Profession.TOOLSMITH;
            case GRINDSTONE -> Villager.Profession.WEAPONSMITH;
            case STONECUTTER -> Villager.Profession.MASON;
            default -> null;
        };
    }

    // shulker bulk crafting
    private boolean bulkCrafting;
    private boolean bulkCraftingUseShulkers;
    private boolean bulkCraftingUseBundles;
    private int bulkCraftingBundleMaxDepth;


    private boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    private int clampShort(int v) {
        if (v < 0) return 0;
        if (v > Short.MAX_VALUE) return Short.MAX_VALUE;
        return v;
    }

    private int clampInt(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    private long blockKey(org.bukkit.block.Block b) {
        long x = (long) b.getX() & 0x3FFFFFFL;
        long y = (long) b.getY() & 0xFFFL;
        long z = (long) b.getZ() & 0x3FFFFFFL;
        long pos = (x << 38) | (z << 12) | y;
        return pos ^ b.getWorld().getUID().getMostSignificantBits() ^ b.getWorld().getUID().getLeastSignificantBits();
    }

    ////  bulk crafting with shift held


    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRecipeBookBulkCraft(PlayerRecipeBookClickEvent e) {
        if (!bulkCrafting) return;
        if (e == null) return;

        if (!e.isMakeAll()) return;

        Player p = e.getPlayer();
        if (p == null) return;

        InventoryType viewType;
        try {
            viewType = p.getOpenInventory().getType();
        } catch (Throwable ignored) {
            return;
        }

        if (viewType != InventoryType.CRAFTING && viewType != InventoryType.WORKBENCH) return;

        CraftingInventory crafting;
        try {
            if (!(p.getOpenInventory().getTopInventory() instanceof CraftingInventory found)) return;
            crafting = found;
        } catch (Throwable ignored) {
            return;
        }

        if (!matrixHasAnyFullStack(crafting.getMatrix())) return;

        NamespacedKey key;
        try {
            key = e.getRecipe();
        } catch (Throwable ignored) {
            return;
        }
        if (key == null) return;

        Recipe recipe;
        try {
            recipe = Bukkit.getRecipe(key);
        } catch (Throwable ignored) {
            return;
        }
        if (recipe == null) return;
        if (!(recipe instanceof ShapedRecipe) && !(recipe instanceof ShapelessRecipe)) return;

        if (!matrixLooksCompatibleWithRecipe(crafting.getMatrix(), recipe, viewType)) return;

        e.setCancelled(true);

        try {
            p.getScheduler().runDelayed(this, t -> tryBulkCraftNow(p, recipe, viewType), null, 1L);
        } catch (Throwable ignored) {
            tryBulkCraftNow(p, recipe, viewType);
        }
    }

    ///// shulker crafting

    private ItemStack deepCloneItemForContainers(ItemStack in, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (in == null) return null;

        ItemStack out = in.clone();
        if (isEmpty(out)) return out;

        if (useBundles && bundleDepth > 0 && isBundleItem(out)) {
            try {
                BundleMeta bm = (BundleMeta) out.getItemMeta();
                if (bm != null) {
                    List<ItemStack> items = bm.getItems();
                    List<ItemStack> newItems = new ArrayList<>(items == null ? 0 : items.size());
                    if (items != null) {
                        for (ItemStack it : items) {
                            if (it == null) continue;
                            newItems.add(deepCloneItemForContainers(it, useShulkers, useBundles, bundleDepth - 1));
                        }
                    }
                    bm.setItems(newItems);
                    out.setItemMeta(bm);
                }
            } catch (Throwable ignored) {}
            return out;
        }

        if (useShulkers && isShulkerBoxItem(out)) {
            try {
                if (out.getItemMeta() instanceof BlockStateMeta bsm) {
                    if (bsm.getBlockState() instanceof ShulkerBox shulker) {
                        Inventory inv = shulker.getInventory();
                        ItemStack[] c = inv.getContents();
                        ItemStack[] nc = new ItemStack[c == null ? 0 : c.length];
                        if (c != null) {
                            for (int i = 0; i < c.length; i++) {
                                nc[i] = deepCloneItemForContainers(c[i], useShulkers, useBundles, bundleDepth);
                            }
                        }
                        inv.setContents(nc);
                        bsm.setBlockState(shulker);
                        out.setItemMeta(bsm);
                    }
                }
            } catch (Throwable ignored) {}
        }

        return out;
    }

    private ItemStack[] deepCloneStorageContents(ItemStack[] in, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (in == null) return new ItemStack[0];
        ItemStack[] out = new ItemStack[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = deepCloneItemForContainers(in[i], useShulkers, useBundles, bundleDepth);
        }
        return out;
    }

    private void addCraftingRemainingItem(ItemStack usedOne, Map<Material, Integer> remainingItems) {
        if (isEmpty(usedOne)) return;
        if (remainingItems == null) return;
        Material used = usedOne.getType();
        Material rem = null;
        try { rem = used.getCraftingRemainingItem(); } catch (Throwable ignored) { rem = null; }
        if (rem != null && !rem.isAir()) {
            remainingItems.merge(rem, 1, Integer::sum);
        }
    }

    private boolean consumeOneFromStack(ItemStack[] items, int idx, Map<Material, Integer> remainingItems) {
        ItemStack it = items[idx];
        if (isEmpty(it)) return false;
        addCraftingRemainingItem(it, remainingItems);
        int amt = it.getAmount();
        if (amt <= 1) items[idx] = null;
        else { it.setAmount(amt - 1); items[idx] = it; }
        return true;
    }

    private boolean takeOneFromBundleForChoice(ItemStack bundleItem, org.bukkit.inventory.RecipeChoice need, Map<Material, Integer> remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (!isBundleItem(bundleItem)) return false;
        if (!useBundles || bundleDepth <= 0) return false;

        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return false;

        List<ItemStack> items;
        try { items = bm.getItems(); } catch (Throwable ignored) { return false; }
        if (items == null || items.isEmpty()) return false;

        for (int i = 0; i < items.size(); i++) {
            ItemStack inside = items.get(i);
            if (isEmpty(inside)) continue;

            boolean match = false;
            try { match = need.test(inside); } catch (Throwable ignored) { match = false; }

            if (match) {
                addCraftingRemainingItem(inside, remainingItems);
                int amt = inside.getAmount();
                if (amt <= 1) items.remove(i);
                else { inside.setAmount(amt - 1); items.set(i, inside); }
                try {
                    bm.setItems(items);
                    bundleItem.setItemMeta(bm);
                } catch (Throwable ignored) {}
                return true;
            }

            if (useBundles && bundleDepth > 1 && isBundleItem(inside)) {
                if (takeOneFromBundleForChoice(inside, need, remainingItems, useShulkers, useBundles, bundleDepth - 1)) {
                    items.set(i, inside);
                    try {
                        bm.setItems(items);
                        bundleItem.setItemMeta(bm);
                    } catch (Throwable ignored) {}
                    return true;
                }
            }

            if (useShulkers && isShulkerBoxItem(inside)) {
                if (takeOneFromShulkerForChoice(inside, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    items.set(i, inside);
                    try {
                        bm.setItems(items);
                        bundleItem.setItemMeta(bm);
                    } catch (Throwable ignored) {}
                    return true;
                }
            }
        }
        return false;
    }

    private boolean takeOneFromShulkerForChoice(ItemStack boxItem, org.bukkit.inventory.RecipeChoice need, Map<Material, Integer> remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (!useShulkers) return false;
        if (!isShulkerBoxItem(boxItem)) return false;
        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return false;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return false;

        Inventory inv = shulker.getInventory();
        int size = inv.getSize();
        for (int slot = 0; slot < size; slot++) {
            ItemStack it = inv.getItem(slot);
            if (isEmpty(it)) continue;

            boolean match = false;
            try { match = need.test(it); } catch (Throwable ignored) { match = false; }

            if (match) {
                addCraftingRemainingItem(it, remainingItems);
                int amt = it.getAmount();
                if (amt <= 1) inv.setItem(slot, null);
                else { it.setAmount(amt - 1); inv.setItem(slot, it); }
                try {
                    bsm.setBlockState(shulker);
                    boxItem.setItemMeta(bsm);
                } catch (Throwable ignored) {}
                return true;
            }

            if (useBundles && bundleDepth > 0 && isBundleItem(it)) {
                if (takeOneFromBundleForChoice(it, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    inv.setItem(slot, it);
                    try {
                        bsm.setBlockState(shulker);
                        boxItem.setItemMeta(bsm);
                    } catch (Throwable ignored) {}
                    return true;
                }
            }
        }
        return false;
    }

    private boolean takeOneFromStorageDeep(ItemStack[] storage, org.bukkit.inventory.RecipeChoice need, Map<Material, Integer> remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (storage == null) return false;
        for (int i = 0; i < storage.length; i++) {
            ItemStack it = storage[i];
            if (isEmpty(it)) continue;

            boolean match = false;
            try { match = need.test(it); } catch (Throwable ignored) { match = false; }

            if (match) return consumeOneFromStack(storage, i, remainingItems);

            if (useBundles && bundleDepth > 0 && isBundleItem(it)) {
                if (takeOneFromBundleForChoice(it, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    storage[i] = it;
                    return true;
                }
            }

            if (useShulkers && isShulkerBoxItem(it)) {
                if (takeOneFromShulkerForChoice(it, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    storage[i] = it;
                    return true;
                }
            }
        }
        return false;
    }

    private void tryBulkCraftNow(Player player, Recipe recipe, InventoryType viewType) {
        if (!bulkCrafting) return;
        if (player == null) return;
        if (recipe == null) return;

        CraftingInventory crafting;
        try {
            if (player.getOpenInventory() == null) return;
            if (player.getOpenInventory().getType() != viewType) return;
            if (!(player.getOpenInventory().getTopInventory() instanceof CraftingInventory found)) return;
            crafting = found;
        } catch (Throwable ignored) {
            return;
        }

        List<org.bukkit.inventory.RecipeChoice> needs = buildNeeds(recipe, viewType);
        if (needs == null || needs.isEmpty()) return;

        ItemStack resultProto;
        try { resultProto = recipe.getResult(); } catch (Throwable ignored) { return; }
        if (isEmpty(resultProto)) return;

        final boolean useShulkers = bulkCraftingUseShulkers;
        final boolean useBundles = bulkCraftingUseBundles;
        final int bundleDepth = bulkCraftingBundleMaxDepth;

        PlayerInventory inv = player.getInventory();

        ItemStack[] matrix = cloneItems(crafting.getMatrix());
        ItemStack[] storage = deepCloneStorageContents(inv.getStorageContents(), useShulkers, useBundles, bundleDepth);

        int crafts = 0;
        java.util.Map<Material, Integer> remainingItems = new java.util.HashMap<>();

        outer:
        while (crafts < Integer.MAX_VALUE) {
            boolean ok = true;
            for (var need : needs) {
                if (need == null) { ok = false; break outer; }

                boolean took = false;

                for (int i = 0; i < matrix.length; i++) {
                    ItemStack it = matrix[i];
                    if (isEmpty(it)) continue;

                    boolean match = false;
                    try { match = need.test(it); } catch (Throwable ignored) { match = false; }

                    if (match) {
                        took = consumeOneFromStack(matrix, i, remainingItems);
                        break;
                    }
                }

                if (took) continue;

                if (!takeOneFromStorageDeep(storage, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    ok = false;
                    break outer;
                }
            }

            if (!ok) break;
            crafts++;
        }

        if (crafts <= 0) return;

        try {
            crafting.setMatrix(matrix);
            crafting.setResult(null);
        } catch (Throwable ignored) {}

        try { inv.setStorageContents(storage); } catch (Throwable ignored) {}

        int perCraft = Math.max(1, resultProto.getAmount());
        int totalResult = crafts * perCraft;
        giveOrDropStackedAtFeet(player, resultProto.clone(), totalResult);

        for (var ent : remainingItems.entrySet()) {
            Material m = ent.getKey();
            int amt = ent.getValue();
            if (m == null || amt <= 0) continue;
            giveOrDropStackedAtFeet(player, new ItemStack(m, 1), amt);
        }

        try { player.updateInventory(); } catch (Throwable ignored) {}
    }

    private Location getFeetDropLocation(Player p) {
        if (p == null) return null;
        Location l = p.getLocation();
        if (l == null) return null;
        Block feet = l.getBlock();
        Block base = feet == null ? null : feet.getRelative(BlockFace.DOWN);
        if (base == null || base.getType().isAir()) base = feet;
        if (base == null) return l;
        return base.getLocation().add(0.5, 1.1, 0.5);
    }

    private void dropItemNeatly(World w, Location loc, ItemStack st) {
        if (w == null || loc == null) return;
        if (isEmpty(st)) return;
        try {
            Item ent = w.dropItem(loc, st);
            ent.setVelocity(new Vector(0, 0, 0));
        } catch (Throwable ignored) {
            try { w.dropItemNaturally(loc, st); } catch (Throwable ignored2) {}
        }
    }

    private void giveOrDropStackedAtFeet(Player player, ItemStack proto, int totalAmount) {
        if (player == null) return;
        if (isEmpty(proto)) return;
        if (totalAmount <= 0) return;

        Location dropLoc = getFeetDropLocation(player);
        if (dropLoc == null) dropLoc = player.getLocation();

        ItemStack one = proto.clone();
        one.setAmount(1);
        int max = one.getMaxStackSize();

        int remaining = totalAmount;
        while (remaining > 0) {
            int take = Math.min(max, remaining);
            ItemStack stack = one.clone();
            stack.setAmount(take);

            Map<Integer, ItemStack> left;
            try {
                left = player.getInventory().addItem(stack);
            } catch (Throwable ignored) {
                left = null;
            }

            if (left != null && !left.isEmpty()) {
                World w = player.getWorld();
                for (var lf : left.values()) {
                    if (isEmpty(lf)) continue;
                    dropItemNeatly(w, dropLoc, lf);
                }
            }

            remaining -= take;
        }
    }

    private boolean matrixHasAnyFullStack(ItemStack[] matrix) {
        if (matrix == null) return false;
        for (ItemStack it : matrix) {
            if (isEmpty(it)) continue;
            if (it.getAmount() >= it.getMaxStackSize()) return true;
        }
        return false;
    }

    private boolean matrixLooksCompatibleWithRecipe(ItemStack[] matrix, Recipe recipe, InventoryType viewType) {
        if (matrix == null) return false;

        List<org.bukkit.inventory.RecipeChoice> needs = buildNeeds(recipe, viewType);
        if (needs == null || needs.isEmpty()) return false;

        for (ItemStack it : matrix) {
            if (isEmpty(it)) continue;

            boolean ok = false;
            for (var c : needs) {
                try {
                    if (c != null && c.test(it)) { ok = true; break; }
                } catch (Throwable ignored) {}
            }
            if (!ok) return false;
        }

        return true;
    }

    private List<org.bukkit.inventory.RecipeChoice> buildNeeds(Recipe recipe, InventoryType viewType) {
        if (recipe == null) return null;

        int gridSize = (viewType == InventoryType.WORKBENCH) ? 3 : 2;
        int maxSlots = gridSize * gridSize;

        if (recipe instanceof ShapelessRecipe sl) {
            List<org.bukkit.inventory.RecipeChoice> list;
            try {
                list = sl.getChoiceList();
            } catch (Throwable ignored) {
                return null;
            }
            if (list == null) return null;
            if (list.size() > maxSlots) return null;

            List<org.bukkit.inventory.RecipeChoice> out = new ArrayList<>(list.size());
            for (var c : list) if (c != null) out.add(c);
            return out;
        }

        if (recipe instanceof ShapedRecipe sr) {
            String[] shape;
            Map<Character, org.bukkit.inventory.RecipeChoice> map;
            try {
                shape = sr.getShape();
                map = sr.getChoiceMap();
            } catch (Throwable ignored) {
                return null;
            }

            if (shape == null || map == null) return null;

            int minRow = 999, maxRow = -1, minCol = 999, maxCol = -1;

            for (int r = 0; r < shape.length; r++) {
                String row = shape[r];
                if (row == null) continue;
                for (int c = 0; c < row.length(); c++) {
                    char ch = row.charAt(c);
                    if (ch == ' ') continue;
                    minRow = Math.min(minRow, r);
                    maxRow = Math.max(maxRow, r);
                    minCol = Math.min(minCol, c);
                    maxCol = Math.max(maxCol, c);
                }
            }

            if (maxRow >= 0) {
                int h = (maxRow - minRow) + 1;
                int w = (maxCol - minCol) + 1;
                if (h > gridSize || w > gridSize) return null;
            }

            List<org.bukkit.inventory.RecipeChoice> out = new ArrayList<>(9);

            for (String row : shape) {
                if (row == null) continue;
                for (int c = 0; c < row.length(); c++) {
                    char ch = row.charAt(c);
                    if (ch == ' ') continue;
                    var choice = map.get(ch);
                    if (choice == null) return null;
                    out.add(choice);
                }
            }

            if (out.size() > maxSlots) return null;
            return out;
        }

        return null;
    }
}
