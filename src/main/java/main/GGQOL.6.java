package main;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.event.block.CampfireStartEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {
    private final Set<Long> smeltLocks = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Material, Integer> fuelTicksCache = new ConcurrentHashMap<>();

    private boolean instantBrewing;
    private boolean instantCampfire;

    // Auto-replant options
    private boolean autoPlantUseShulkers;
    private boolean autoPlantUseBundles;
    private int autoPlantBundleMaxDepth;

    // ---------------------------------------------------------------------------------------------
    // Bamboo leaves (failures are ignored)
    private void setBambooLeavesSafe(Block b, Bamboo.Leaves leaves) {
        if (b == null) return;
        try {
            BlockData bd = b.getBlockData();
            if (bd instanceof Bamboo) {
                Bamboo bamboo = (Bamboo) bd;
                bamboo.setLeaves(leaves);
                b.setBlockData(bamboo, false);
            }
        } catch (Throwable ignored) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Inventory helpers for auto-planting

    private void takeOneFromHand(Player player, EquipmentSlot hand) {
        ItemStack held = (hand == EquipmentSlot.HAND)
                ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();

        if (isEmpty(held)) return;
        if (held.getType() != Material.BONE_MEAL) return;

        int amt = held.getAmount();
        if (amt <= 1) {
            if (hand == EquipmentSlot.HAND) player.getInventory().setItemInMainHand(null);
            else player.getInventory().setItemInOffHand(null);
            return;
        }

        held = held.clone();
        held.setAmount(amt - 1);

        if (hand == EquipmentSlot.HAND) player.getInventory().setItemInMainHand(held);
        else player.getInventory().setItemInOffHand(held);
    }

    private boolean growPitcherPlant(Block crop) {
        Block below = crop.getRelative(BlockFace.DOWN);
        if (below.getType() != Material.FARMLAND) return false;

        Block top = crop.getRelative(BlockFace.UP);
        if (!top.getType().isAir()) return false;

        crop.setType(Material.PITCHER_PLANT, false);
        top.setType(Material.PITCHER_PLANT, false);

        BlockData bdBottom = crop.getBlockData();
        if (bdBottom instanceof Bisected) {
            Bisected b = (Bisected) bdBottom;
            b.setHalf(Bisected.Half.BOTTOM);
            crop.setBlockData(b, false);
        }

        BlockData bdTop = top.getBlockData();
        if (bdTop instanceof Bisected) {
            Bisected b = (Bisected) bdTop;
            b.setHalf(Bisected.Half.TOP);
            top.setBlockData(b, false);
        }

        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Crop helpers

    private boolean isAgeBasedCrop(Material cropType) {
        return cropType == Material.WHEAT
                || cropType == Material.CARROTS
                || cropType == Material.POTATOES
                || cropType == Material.BEETROOTS
                || cropType == Material.NETHER_WART
                || cropType == Material.TORCHFLOWER_CROP
                || cropType == Material.PITCHER_CROP
                || cropType == Material.MELON_STEM
                || cropType == Material.PUMPKIN_STEM
                || cropType == Material.ATTACHED_MELON_STEM
                || cropType == Material.ATTACHED_PUMPKIN_STEM;
    }

    private Material getReplantSeedForCrop(Material cropType) {
        switch (cropType) {
            case WHEAT: return Material.WHEAT_SEEDS;
            case CARROTS: return Material.CARROT;
            case POTATOES: return Material.POTATO;
            case BEETROOTS: return Material.BEETROOT_SEEDS;
            case NETHER_WART: return Material.NETHER_WART;
            case TORCHFLOWER_CROP: return Material.TORCHFLOWER_SEEDS;
            case PITCHER_CROP: return Material.PITCHER_POD;
            case MELON_STEM:
            case ATTACHED_MELON_STEM: return Material.MELON_SEEDS;
            case PUMPKIN_STEM:
            case ATTACHED_PUMPKIN_STEM: return Material.PUMPKIN_SEEDS;
            default: return null;
        }
    }

    private Material getReplantPlantForCrop(Material cropType) {
        switch (cropType) {
            case WHEAT: return Material.WHEAT;
            case CARROTS: return Material.CARROTS;
            case POTATOES: return Material.POTATOES;
            case BEETROOTS: return Material.BEETROOTS;
            case NETHER_WART: return Material.NETHER_WART;
            case TORCHFLOWER_CROP: return Material.TORCHFLOWER_CROP;
            case PITCHER_CROP: return Material.PITCHER_CROP;
            case MELON_STEM:
            case ATTACHED_MELON_STEM: return Material.MELON_STEM;
            case PUMPKIN_STEM:
            case ATTACHED_PUMPKIN_STEM: return Material.PUMPKIN_STEM;
            default: return null;
        }
    }

    private boolean removeOneFromDrops(List<ItemStack> drops, Material type) {
        if (type == null) return false;
        for (int i = 0; i < drops.size(); i++) {
            ItemStack st = drops.get(i);
            if (isEmpty(st)) continue;
            if (st.getType() != type) continue;

            int amt = st.getAmount();
            if (amt <= 1) {
                drops.remove(i);
            } else {
                st.setAmount(amt - 1);
            }
            return true;
        }
        return false;
    }

    private void giveToPlayerThenShulkersThenDrop(Player player, ItemStack stack, Location dropAt) {
        if (isEmpty(stack)) return;

        Map<Integer, ItemStack> left = player.getInventory().addItem(stack);
        if (left == null || left.isEmpty()) return;

        for (ItemStack leftover : left.values()) {
            if (isEmpty(leftover)) continue;

            // Optional: try filling BUNDLES with the leftover (respect toggle)
            ItemStack afterContainers = leftover;

            boolean useShulkers = autoPlantUseShulkers;
            boolean useBundles = autoPlantUseBundles;
            int depth = autoPlantBundleMaxDepth;

            if (useBundles) {
                afterContainers = tryPutInBundlesPlayerAndShulkers(player, afterContainers, useShulkers, depth);
            }

            if (!isEmpty(afterContainers) && useShulkers) {
                afterContainers = tryPutInShulkers(player, afterContainers, useBundles, depth);
            }

            if (!isEmpty(afterContainers)) {
                player.getWorld().dropItemNaturally(dropAt, afterContainers);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Bundles

    private boolean isBundleItem(ItemStack it) {
        if (isEmpty(it)) return false;
        return it.getType() == Material.BUNDLE && (it.getItemMeta() instanceof BundleMeta);
    }

    private int bundleUnitWeight(ItemStack it) {
        if (isEmpty(it)) return 0;
        int max;
        try {
            max = Math.max(1, it.getMaxStackSize());
        } catch (Throwable ignored) {
            max = 64;
        }

        int unit = 64 / max;
        if (unit < 1) unit = 64;
        if (unit > 64) unit = 64;
        return unit;
    }

    private int bundleUsedWeight(BundleMeta bm) {
        if (bm == null) return 0;
        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return 0;
        }
        if (items == null || items.isEmpty()) return 0;

        int used = 0;
        for (ItemStack it : items) {
            if (isEmpty(it)) continue;
            int unit = bundleUnitWeight(it);
            long add = (long) unit * (long) Math.max(1, it.getAmount());
            long next = (long) used + add;
            used = (next > 64L) ? 64 : (int) next;
            if (used >= 64) return 64;
        }
        return used;
    }

    private ItemStack tryPutInBundleItem(ItemStack bundleItem, ItemStack toAdd, int depth, boolean allowNestedBundles) {
        if (isEmpty(bundleItem) || isEmpty(toAdd)) return toAdd;
        if (!isBundleItem(bundleItem)) return toAdd;
        if (depth <= 0) return toAdd;

        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return toAdd;

        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return toAdd;
        }

        if (items == null) items = new ArrayList<>();

        // Try nested bundles first
        if (allowNestedBundles && depth > 1 && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                ItemStack inside = items.get(i);
                if (!isBundleItem(inside)) continue;

                ItemStack rem = tryPutInBundleItem(inside, toAdd, depth - 1, true);
                if (rem != toAdd) {
                    items.set(i, inside);
                    toAdd = rem;
                    if (isEmpty(toAdd)) break;
                }
            }
        }

        if (isEmpty(toAdd)) {
            try {
                bm.setItems(items);
                bundleItem.setItemMeta(bm);
            } catch (Throwable ignored) { }
            return null;
        }

        int used = bundleUsedWeight(bm);
        int free = 64 - used;
        if (free <= 0) return toAdd;

        int unit = bundleUnitWeight(toAdd);
        if (unit <= 0) return toAdd;

        int maxByWeight = free / unit;
        if (maxByWeight <= 0) return toAdd;

        int want = Math.min(toAdd.getAmount(), maxByWeight);
        if (want <= 0) return toAdd;

        // Merge into existing similar stacks
        for (int i = 0; i < items.size() && want > 0; i++) {
            ItemStack inside = items.get(i);
            if (isEmpty(inside)) continue;

            boolean sim;
            try {
                sim = inside.isSimilar(toAdd);
            } catch (Throwable ignored) {
                sim = false;
            }
            if (!sim) continue;

            int insideMax = inside.getMaxStackSize();
            int space = insideMax - inside.getAmount();
            if (space <= 0) continue;

            int add = Math.min(space, want);
            inside.setAmount(inside.getAmount() + add);
            items.set(i, inside);
            want -= add;
        }

        // Add remaining as new entries
        while (want > 0) {
            int stackMax = toAdd.getMaxStackSize();
            int add = Math.min(stackMax, want);

            ItemStack ns = toAdd.clone();
            ns.setAmount(add);
            items.add(ns);

            want -= add;
        }

        int removed = Math.min(toAdd.getAmount(), maxByWeight);
        removed = Math.max(0, removed);

        int remainAmt = toAdd.getAmount() - removed;
        ItemStack remain = null;
        if (remainAmt > 0) {
            remain = toAdd.clone();
            remain.setAmount(remainAmt);
        }

        try {
            bm.setItems(items);
            bundleItem.setItemMeta(bm);
        } catch (Throwable ignored) {
            return toAdd;
        }

        return remain;
    }

    private ItemStack tryPutInBundlesInInventory(Inventory inv, ItemStack stack, int depth) {
        if (inv == null) return stack;
        if (isEmpty(stack)) return stack;
        if (depth <= 0) return stack;

        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack it = inv.getItem(slot);
            if (!isBundleItem(it)) continue;

            ItemStack rem = tryPutInBundleItem(it, stack, depth, true);
            if (rem != stack) {
                try {
                    inv.setItem(slot, it);
                } catch (Throwable ignored) { }
                stack = rem;
                if (isEmpty(stack)) return null;
            }
        }
        return stack;
    }

    private ItemStack tryPutInBundlesPlayerAndShulkers(Player player, ItemStack stack, boolean includeShulkers, int depth) {
        if (player == null) return stack;
        if (isEmpty(stack)) return stack;

        PlayerInventory pinv = player.getInventory();

        // 1) Put into bundles in player inventory
        for (int slot = 0; slot < pinv.getSize(); slot++) {
            ItemStack it = pinv.getItem(slot);
            if (!isBundleItem(it)) continue;

            ItemStack rem = tryPutInBundleItem(it, stack, depth, true);
            if (rem != stack) {
                try {
                    pinv.setItem(slot, it);
                } catch (Throwable ignored) { }
                stack = rem;
                if (isEmpty(stack)) return null;
            }
        }

        // 2) Put into bundles inside shulkers (still in player inventory)
        if (includeShulkers && !isEmpty(stack)) {
            for (int slot = 0; slot < pinv.getSize(); slot++) {
                ItemStack boxItem = pinv.getItem(slot);
                if (!isShulkerBoxItem(boxItem)) continue;

                if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) continue;
                if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) continue;

                Inventory shInv = shulker.getInventory();

                ItemStack rem = tryPutInBundlesInInventory(shInv, stack, depth);
                if (rem != stack) {
                    try {
                        bsm.setBlockState(shulker);
                        boxItem.setItemMeta(bsm);
                        pinv.setItem(slot, boxItem);
                    } catch (Throwable ignored) { }

                    stack = rem;
                    if (isEmpty(stack)) return null;
                }
            }
        }

        return stack;
    }

    private ItemStack tryPutInShulkers(Player player, ItemStack stack, boolean includeBundlesInsideShulkers, int bundleDepth) {
        if (isEmpty(stack)) return stack;

        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack boxItem = player.getInventory().getItem(slot);
            if (isEmpty(boxItem)) continue;

            String name = boxItem.getType().name();
            if (!name.endsWith("SHULKER_BOX")) continue;

            if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) continue;
            if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) continue;

            Inventory inv = shulker.getInventory();

            // Put into bundles inside the shulker first (respect toggle)
            if (includeBundlesInsideShulkers && bundleDepth > 0) {
                stack = tryPutInBundlesInInventory(inv, stack, bundleDepth);
                if (isEmpty(stack)) {
                    try {
                        bsm.setBlockState(shulker);
                        boxItem.setItemMeta(bsm);
                        player.getInventory().setItem(slot, boxItem);
                    } catch (Throwable ignored) { }
                    return null;
                }
            }

            Map<Integer, ItemStack> left = inv.addItem(stack);

            bsm.setBlockState(shulker);
            boxItem.setItemMeta(bsm);
            player.getInventory().setItem(slot, boxItem);

            if (left == null || left.isEmpty()) return null;

            ItemStack still = null;
            for (ItemStack v : left.values()) {
                if (!isEmpty(v)) { still = v; break; }
            }
            if (still == null) return null;

            stack = still;
        }

        return stack;
    }

    private boolean takeOneFromInventory(Player player, Material type) {
        if (player == null || type == null) return false;
        return removeMaterialFromInventoryAndShulkers(player.getInventory(), type, 1, autoPlantUseShulkers, autoPlantUseBundles, autoPlantBundleMaxDepth);
    }

    // ---------------------------------------------------------------------------------------------
    // Furnaces

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBurn(FurnaceBurnEvent e) {
        Block block = e.getBlock();
        if (!isInstantSmeltingEnabled(block.getType())) return;

        long key = blockKey(block);
        if (!smeltLocks.add(key)) return;

        // Cache fuel ticks
        ItemStack fuelItem = e.getFuel();
        int burnTicks = e.getBurnTime();
        if (!isEmpty(fuelItem) && burnTicks > 0) fuelTicksCache.put(fuelItem.getType(), burnTicks);

        e.setCancelled(true);

        Location at = block.getLocation();
        Bukkit.getRegionScheduler().run(this, at, t -> {
            try {
                instantCookAll(block, null, burnTicks, isEmpty(fuelItem) ? null : fuelItem.getType());
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                smeltLocks.remove(key);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStartSmelt(FurnaceStartSmeltEvent e) {
        Block block = e.getBlock();
        if (!isInstantSmeltingEnabled(block.getType())) return;

        long key = blockKey(block);
        if (!smeltLocks.add(key)) return;

        CookingRecipe<?> recipe = e.getRecipe();

        int defaultCook = (block.getType() == Material.FURNACE) ? 200 : 100;
        int cook = defaultCook;

        if (recipe != null) {
            int ct;
            try {
                ct = recipe.getCookingTime();
            } catch (Throwable ignored) {
                ct = 0;
            }

            if (ct > 0) cook = ct;

            if (cook < defaultCook) cook = defaultCook;
        }

        try {
            e.setTotalCookTime(cook);
        } catch (Throwable ignored) { }

        Location at = block.getLocation();
        Bukkit.getRegionScheduler().run(this, at, t -> {
            try {
                instantCookAll(block, recipe, -1, null);
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                smeltLocks.remove(key);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Brewing

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBrewingStart(BrewingStartEvent e) {
        if (!instantBrewing) return;

        // Set to 1 tick (effectively instant)
        e.setBrewingTime(1);
    }

    // ---------------------------------------------------------------------------------------------
    // Campfire

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCampfireStart(CampfireStartEvent e) {
        if (!instantCampfire) return;

        // 1 tick total cook time => effectively instant
        e.setTotalCookTime(1);
    }
}
