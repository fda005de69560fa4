package main;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    private boolean seaPicklesFastPlace;

    private boolean seaPicklesFastPlaceUseShulkers;
    private boolean seaPicklesFastPlaceUseBundles;
    private int seaPicklesFastPlaceBundleMaxDepth;

    // Gives the items in stacks of at most the max stack size; whatever does not fit is dropped at the player.
    private void giveOrDropStacked(Player player, ItemStack proto, int totalAmount) {
        if (player == null) return;
        if (isEmpty(proto)) return;
        if (totalAmount <= 0) return;
        ItemStack one = proto.clone();
        one.setAmount(1);
        final int max = one.getMaxStackSize();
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
                Location loc = player.getLocation();
                for (ItemStack lf : left.values()) {
                    if (isEmpty(lf)) continue;
                    try {
                        w.dropItemNaturally(loc, lf);
                    } catch (Throwable ignored) {
                    }
                }
            }
            remaining -= take;
        }
    }

    private ItemStack[] cloneItems(ItemStack[] in) {
        if (in == null) return new ItemStack[0];
        ItemStack[] out = new ItemStack[in.length];
        for (int i = 0; i < in.length; i++) {
            ItemStack it = in[i];
            out[i] = (it == null) ? null : it.clone();
        }
        return out;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSeaPickleFastPlace(PlayerInteractEvent e) {
        if (!seaPicklesFastPlace) return;
        if (e == null) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        EquipmentSlot hand = e.getHand();
        if (hand == null) return;

        Player p = e.getPlayer();
        if (p == null) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        // Prevent offhand-only interactions when main hand holds sea pickles.
        if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack main = p.getInventory().getItemInMainHand();
            if (!isEmpty(main) && main.getType() == Material.SEA_PICKLE) return;
        }

        ItemStack held = e.getItem();
        if (isEmpty(held)) return;
        if (held.getType() != Material.SEA_PICKLE) return;

        Block clicked = e.getClickedBlock();
        if (clicked == null) return;
        BlockFace face = e.getBlockFace();
        if (face == null) face = BlockFace.UP;

        boolean creative = p.getGameMode() == GameMode.CREATIVE;

        // Config - bundle/shulker handling
        boolean useShulkers = seaPicklesFastPlaceUseShulkers;
        boolean useBundles = seaPicklesFastPlaceUseBundles;
        int bundleDepth = seaPicklesFastPlaceBundleMaxDepth;

        // Compute target block where placement would occur:
        // - If clicked block is a sea pickle: target = clicked block itself (even if it's full).
        // - Else if clicked block is a valid sea pickle water space: target = clicked block.
        //   - If the clicked block is the top half of a two-block plant, snap to the bottom half.
        // - Else: target = clicked.getRelative(face).
        Block target;
        if (clicked.getType() == Material.SEA_PICKLE) {
            target = clicked;
        } else if (isSeaPickleWaterSpace(clicked)) {
            target = clicked;
            BlockData cbd;
            try {
                cbd = clicked.getBlockData();
            } catch (Throwable ignored) {
                cbd = null;
            }
            if (cbd instanceof Bisected bi && bi.getHalf() == Bisected.Half.TOP) {
                Block down = clicked.getRelative(BlockFace.DOWN);
                if (down != null) target = down;
            }
        } else {
            target = clicked.getRelative(face);
        }

        if (target == null) return;

        // Quick validation against current target to avoid useless scheduling.
        if (target.getType() == Material.SEA_PICKLE) {
            if (getSeaPickleCount(target) >= 4) return;
        } else {
            if (!isSeaPickleWaterSpace(target)) return;
        }

        // Outside creative, require at least 2 pickles in total.
        // In creative, no material is consumed.
        if (!creative) {
            if (held.getAmount() < 2) {
                int upTo2 = countMaterialInInventoryAndShulkersUpTo(p.getInventory(), Material.SEA_PICKLE, 2, useShulkers, useBundles, bundleDepth);
                if (upTo2 < 2) return;
            }
        }

        UUID pid = p.getUniqueId();
        UUID wid = target.getWorld().getUID();
        int tx = target.getX();
        int ty = target.getY();
        int tz = target.getZ();

        Location runAt = new Location(target.getWorld(), tx + 0.5, ty + 0.5, tz + 0.5);
        Bukkit.getRegionScheduler().runDelayed(this, runAt, t -> seaPickleFastPlaceStep1(pid, wid, tx, ty, tz), 1L);
    }

    private void seaPickleFastPlaceStep1(UUID playerId, UUID worldId, int x, int y, int z) {
        if (!seaPicklesFastPlace) return;
        if (playerId == null || worldId == null) return;

        World w = Bukkit.getWorld(worldId);
        if (w == null) return;

        // Inventory operations run on the player's own scheduler below.
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) return;

        Block b = w.getBlockAt(x, y, z);
        if (b.getType() != Material.SEA_PICKLE) return;

        final int basePickles = getSeaPickleCount(b);
        if (basePickles >= 4) return; // already full

        Player p = Bukkit.getPlayer(playerId);
        if (p == null) return;

        int bp = basePickles;
        try {
            p.getScheduler().run(this, pt -> seaPickleFastPlacePlayerStep(playerId, worldId, x, y, z, bp), null);
        } catch (Throwable ignored) {
            // Fallback: run immediately
            seaPickleFastPlacePlayerStep(playerId, worldId, x, y, z, bp);
        }
    }

    private void seaPickleFastPlacePlayerStep(UUID playerId, UUID worldId, int x, int y, int z, int basePickles) {
        if (!seaPicklesFastPlace) return;
        if (playerId == null || worldId == null) return;

        Player p = Bukkit.getPlayer(playerId);
        if (p == null) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        // Determine how many sea pickles we can add to this 1-block target (max 4 total)
        final boolean creative = p.getGameMode() == GameMode.CREATIVE;

        // Bundles/shulkers configuration (configurable)
        boolean useShulkers = seaPicklesFastPlaceUseShulkers;
        boolean useBundles = seaPicklesFastPlaceUseBundles;
        int bundleDepth = seaPicklesFastPlaceBundleMaxDepth;

        final int available = creative
                ? 4
                : countMaterialInInventoryAndShulkers(p.getInventory(), Material.SEA_PICKLE, useShulkers, useBundles, bundleDepth);

        int desired = Math.min(4, basePickles + available);
        final int toAdd = desired - basePickles;
        if (toAdd <= 0) return;

        if (!creative) {
            // Require the full amount to exist right now, then remove it from the inventory.
            if (available < toAdd) return;

            boolean removed = removeMaterialFromInventoryAndShulkers(p.getInventory(), Material.SEA_PICKLE, toAdd, useShulkers, useBundles, bundleDepth);
            if (!removed) return;

            try {
                p.updateInventory();
            } catch (Throwable ignored) {
            }
        }

        // Now schedule actual block update on the block's region thread.
        World w = Bukkit.getWorld(worldId);
        if (w == null) {
            // If we already removed pickles, refund and exit.
            if (!creative) {
                refundSeaPickles(playerId, toAdd);
            }
            return;
        }

        final int removedAmount = creative ? 0 : toAdd;
        Location at = new Location(w, x + 0.5, y + 0.5, z + 0.5);
        Bukkit.getRegionScheduler().run(this, at, rt -> seaPickleFastPlaceFinalStep(playerId, worldId, x, y, z, desired, removedAmount));
    }

    private boolean isSeaPickleWaterSpace(Block b) {
        if (b == null) return false;
        Material t = b.getType();
        if (t == Material.WATER) return true;
        if (t == Material.BUBBLE_COLUMN) return true;
        if (t == Material.SEAGRASS) return true;
        if (t == Material.TALL_SEAGRASS) return true;
        if (t == Material.KELP) return true;
        if (t == Material.KELP_PLANT) return true;

        // Other passable blocks count when they are waterlogged.
        try {
            if (!b.isPassable()) return false;
            BlockData bd = b.getBlockData();
            if (bd instanceof Waterlogged wl) {
                return wl.isWaterlogged();
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    private boolean isShulkerBoxItem(ItemStack it) {
        if (isEmpty(it)) return false;
        String name = it.getType().name();
        return name.endsWith("SHULKER_BOX");
    }

    private int countMaterialInBundleItemUpTo(ItemStack bundleItem, Material type, int limit, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        if (limit <= 0) return 0;
        if (!includeBundles) return 0;
        if (bundleDepth <= 0) return 0;
        if (!isBundleItem(bundleItem)) return 0;
        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return 0;
        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return 0;
        }
        if (items == null || items.isEmpty()) return 0;
        int total = 0;
        for (ItemStack it : items) {
            if (isEmpty(it)) continue;
            if (it.getType() == type) {
                total += it.getAmount();
                if (total >= limit) return total;
            }
            if (includeBundles && bundleDepth > 1 && isBundleItem(it)) {
                total += countMaterialInBundleItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth - 1);
                if (total >= limit) return total;
            }
            if (includeShulkers && isShulkerBoxItem(it)) {
                total += countMaterialInShulkerItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth);
                if (total >= limit) return total;
            }
        }
        return total;
    }

    private int countMaterialInShulkerItemUpTo(ItemStack boxItem, Material type, int limit, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        if (limit <= 0) return 0;
        if (!includeShulkers) return 0;
        if (!isShulkerBoxItem(boxItem)) return 0;
        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return 0;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return 0;
        Inventory inv = shulker.getInventory();
        ItemStack[] items;
        try {
            items = inv.getContents();
        } catch (Throwable ignored) {
            items = null;
        }
        if (items == null) return 0;
        int total = 0;
        for (ItemStack it : items) {
            if (isEmpty(it)) continue;
            if (it.getType() == type) {
                total += it.getAmount();
                if (total >= limit) return total;
            }
            if (includeBundles && bundleDepth > 0 && isBundleItem(it)) {
                total += countMaterialInBundleItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth);
                if (total >= limit) return total;
            }
        }
        return total;
    }

    private int countMaterialInInventoryAndShulkersUpTo(PlayerInventory inv, Material type, int limit, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        if (inv == null || type == null) return 0;
        if (limit <= 0) return 0;

        int total = 0;
        ItemStack[] items;
        try {
            items = inv.getContents();
        } catch (Throwable ignored) {
            items = null;
        }
        if (items == null) return 0;
        for (ItemStack it : items) {
            if (isEmpty(it)) continue;

            if (it.getType() == type) {
                total += it.getAmount();
                if (total >= limit) return total;
                continue;
            }

            if (includeBundles && bundleDepth > 0 && isBundleItem(it)) {
                total += countMaterialInBundleItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth);
                if (total >= limit) return total;
                continue;
            }

            if (includeShulkers && isShulkerBoxItem(it)) {
                total += countMaterialInShulkerItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth);
                if (total >= limit) return total;
            }
        }
        return total;
    }

    private int countMaterialInInventoryAndShulkers(PlayerInventory inv, Material type, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        return countMaterialInInventoryAndShulkersUpTo(inv, type, 1_000_000, includeShulkers, includeBundles, bundleDepth);
    }

    // Returns removed amount from a specific bundle item; mutates the bundle item's meta.
    private int removeMaterialFromBundleItem(ItemStack bundleItem, Material type, int amount, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        if (amount <= 0) return 0;
        if (!includeBundles) return 0;
        if (bundleDepth <= 0) return 0;
        if (!isBundleItem(bundleItem)) return 0;
        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return 0;
        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return 0;
        }
        if (items == null || items.isEmpty()) return 0;

        int removed = 0;
        for (int i = 0; i < items.size() && removed < amount; i++) {
            ItemStack inside = items.get(i);
            if (isEmpty(inside)) continue;

            if (inside.getType() == type) {
                int take = Math.min(inside.getAmount(), amount - removed);
                int leftAmt = inside.getAmount() - take;
                removed += take;
                if (leftAmt <= 0) {
                    items.remove(i);
                    i--;
                } else {
                    inside.setAmount(leftAmt);
                    items.set(i, inside);
                }
                continue;
            }

            if (includeBundles && bundleDepth > 1 && isBundleItem(inside)) {
                int r = removeMaterialFromBundleItem(inside, type, amount - removed, includeShulkers, includeBundles, bundleDepth - 1);
                if (r > 0) {
                    removed += r;
                    items.set(i, inside);
                }
                continue;
            }

            if (includeShulkers && isShulkerBoxItem(inside)) {
                int r = removeMaterialFromShulkerItem(inside, type, amount - removed, includeShulkers, includeBundles, bundleDepth);
                if (r > 0) {
                    removed += r;
                    items.set(i, inside);
                }
            }
        }

        if (removed > 0) {
            try {
                bm.setItems(items);
                bundleItem.setItemMeta(bm);
            } catch (Throwable ignored) {
            }
        }
        return removed;
    }

    // Returns removed amount from a specific shulker item; mutates the shulker item's meta.
    private int removeMaterialFromShulkerItem(ItemStack boxItem, Material type, int amount, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        if (amount <= 0) return 0;
        if (!includeShulkers) return 0;
        if (!isShulkerBoxItem(boxItem)) return 0;
        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return 0;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return 0;

        Inventory shInv = shulker.getInventory();
        int left = amount;

        // First pull direct items
        left = removeFromAnyInventory(shInv, type, left);

        // Optionally dig into nested bundles inside the shulker
        if (left > 0 && includeBundles && bundleDepth > 0) {
            for (int slot = 0; slot < shInv.getSize() && left > 0; slot++) {
                ItemStack it = shInv.getItem(slot);
                if (isBundleItem(it)) {
                    int r = removeMaterialFromBundleItem(it, type, left, includeShulkers, includeBundles, bundleDepth);
                    if (r > 0) {
                        left -= r;
                        try {
                            shInv.setItem(slot, it);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }

        int removed = amount - left;
        if (removed > 0) {
            try {
                bsm.setBlockState(shulker);
                boxItem.setItemMeta(bsm);
            } catch (Throwable ignored) {
            }
        }
        return removed;
    }

    // Removes 'amount' of the material from player inventory including nested shulkers/bundles (optional);
    // returns whether the full amount was removed.
    private boolean removeMaterialFromInventoryAndShulkers(PlayerInventory inv, Material type, int amount, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        if (inv == null || type == null) return false;
        if (amount <= 0) return true;

        int have = countMaterialInInventoryAndShulkers(inv, type, includeShulkers, includeBundles, bundleDepth);
        if (have < amount) return false;

        int left = amount;

        // Pass 1: remove from top-level slots only (do not implicitly take from inside containers).
        left = removeFromPlayerSlots(inv, type, left);
        if (left <= 0) return true;

        // Pass 2: remove from bundles at top-level.
        if (includeBundles && bundleDepth > 0) {
            for (int slot = 0; slot < inv.getSize() && left > 0; slot++) {
                ItemStack it = inv.getItem(slot);
                if (isBundleItem(it)) {
                    int r = removeMaterialFromBundleItem(it, type, left, includeShulkers, includeBundles, bundleDepth);
                    if (r > 0) {
                        left -= r;
                        try {
                            inv.setItem(slot, it);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            if (left <= 0) return true;
        }

        // Pass 3: dig into shulker boxes at top-level.
        if (includeShulkers) {
            for (int slot = 0; slot < inv.getSize() && left > 0; slot++) {
                ItemStack boxItem = inv.getItem(slot);
                if (isShulkerBoxItem(boxItem)) {
                    int r = removeMaterialFromShulkerItem(boxItem, type, left, includeShulkers, includeBundles, bundleDepth);
                    if (r > 0) {
                        left -= r;
                        try {
                            inv.setItem(slot, boxItem);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }

        return left <= 0;
    }

    // Removes only from top-level slots (not nested); returns the amount still left to remove.
    private int removeFromPlayerSlots(PlayerInventory inv, Material type, int amount) {
        int left = amount;
        int size;
        try {
            size = inv.getSize();
        } catch (Throwable ignored) {
            return left;
        }
        for (int i = 0; i < size && left > 0; i++) {
            ItemStack it = inv.getItem(i);
            if (isEmpty(it)) continue;
            if (it.getType() == type) {
                int amt = it.getAmount();
                int take = Math.min(amt, left);
                int newAmt = amt - take;
                left -= take;
                if (newAmt <= 0) {
                    inv.setItem(i, null);
                } else {
                    ItemStack ns = it.clone();
                    ns.setAmount(newAmt);
                    inv.setItem(i, ns);
                }
            }
        }
        return left;
    }

    private int removeFromAnyInventory(Inventory inv, Material type, int amount) {
        if (inv == null) return amount;
        int left = amount;
        for (int i = 0; i < inv.getSize() && left > 0; i++) {
            ItemStack it = inv.getItem(i);
            if (isEmpty(it)) continue;
            if (it.getType() != type) continue;
            int amt = it.getAmount();
            int take = Math.min(amt, left);
            int newAmt = amt - take;
            left -= take;
            if (newAmt <= 0) {
                inv.setItem(i, null);
            } else {
                ItemStack ns = it.clone();
                ns.setAmount(newAmt);
                inv.setItem(i, ns);
            }
        }
        return left;
    }

    private void seaPickleFastPlaceFinalStep(UUID playerId, UUID worldId, int x, int y, int z, int desired, int removedAmount) {
        if (playerId == null || worldId == null) return;

        if (!seaPicklesFastPlace) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }

        World w = Bukkit.getWorld(worldId);
        if (w == null) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }

        Block b = w.getBlockAt(x, y, z);
        if (b.getType() != Material.SEA_PICKLE) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }

        int nowPickles = getSeaPickleCount(b);
        if (nowPickles >= desired) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }

        int delta = desired - nowPickles;
        if (delta <= 0) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }

        setSeaPickleCount(b, desired);

        int refund = removedAmount - delta;
        if (refund > 0) {
            refundSeaPickles(playerId, refund);
        }
    }
}
