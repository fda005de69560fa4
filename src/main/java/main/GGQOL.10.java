package main;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.SeaPickle;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.TradeSelectEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    // ------------------------
    // Features toggles
    // ------------------------
    private boolean villagersBulkTrading;

    /**
     * Whether bulk trading also counts and takes ingredients from shulker boxes
     * in the player's inventory.
     */
    private boolean villagersBulkTradingUseShulkers;

    /**
     * Whether bulk trading also counts and takes ingredients from bundles
     * in the player's inventory.
     */
    private boolean villagersBulkTradingUseBundles;

    /**
     * Maximum depth used when searching/removing items inside bundle nesting
     * for bulk trading.
     */
    private int villagersBulkTradingBundleMaxDepth;

    /**
     * When enabled, only one stack of the result is given to the player and
     * the rest is dropped at the player's location.
     */
    private boolean villagersBulkTradingDropOver64;

    /**
     * Maximum number of ticks between two selections of the same trade that
     * still count as a double click.
     */
    private int villagersBulkTradingDoubleClickTicks;

    // ------------------------
    // Villager bulk trade state (double-click detection)
    // ------------------------
    private final ConcurrentHashMap<UUID, VillagerTradeClickState> villagerTradeClicks = new ConcurrentHashMap<>();

    private static final class VillagerTradeClickState {
        final long merchantKey;
        final int index;
        final long timeNanos;

        VillagerTradeClickState(long merchantKey, int index, long timeNanos) {
            this.merchantKey = merchantKey;
            this.index = index;
            this.timeNanos = timeNanos;
        }
    }

    private int getSeaPickleCount(Block b) {
        if (b == null) return 0;
        if (b.getType() != Material.SEA_PICKLE) return 0;
        try {
            BlockData bd = b.getBlockData();
            if (!(bd instanceof SeaPickle sp)) return 1;
            int c = sp.getPickles();
            if (c < 1) c = 1;
            if (c > 4) c = 4;
            return c;
        } catch (Throwable ignored) {
            return 1;
        }
    }

    private void setSeaPickleCount(Block b, int count) {
        if (b == null) return;
        if (b.getType() != Material.SEA_PICKLE) return;

        if (count < 1) count = 1;
        if (count > 4) count = 4;

        try {
            BlockData bd = b.getBlockData();
            if (!(bd instanceof SeaPickle sp)) return;
            if (sp.getPickles() == count) return;
            sp.setPickles(count);
            b.setBlockData(sp, false);
        } catch (Throwable ignored) {
        }
    }

    private void refundSeaPickles(UUID playerId, int amount) {
        if (amount <= 0) return;
        if (playerId == null) return;

        Player p = Bukkit.getPlayer(playerId);
        if (p == null) return;

        // Players in Creative do NOT get items.
        if (p.getGameMode() == GameMode.CREATIVE) return;

        try {
            p.getScheduler().run(this, t -> {
                if (p.getGameMode() == GameMode.CREATIVE) return;
                giveOrDropStacked(p, new ItemStack(Material.SEA_PICKLE, 1), amount);
            }, null);
        } catch (Throwable ignored) {
            giveOrDropStacked(p, new ItemStack(Material.SEA_PICKLE, 1), amount);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTradeSelectVillagerBulkTrade(TradeSelectEvent e) {
        if (!villagersBulkTrading) return;

        if (e == null) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;

        // Spectators are ignored
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        MerchantInventory mi = e.getInventory();
        if (mi == null) return;

        var merchant = e.getMerchant();
        if (!(merchant instanceof AbstractVillager)) return;

        int index = e.getIndex();
        long mk = merchantKey(merchant);
        UUID pid = p.getUniqueId();

        long now = System.nanoTime();
        VillagerTradeClickState prev = villagerTradeClicks.get(pid);

        boolean isDoubleClick = false;
        if (prev != null) {
            long window = ticksToNanos(villagersBulkTradingDoubleClickTicks);
            if (prev.merchantKey == mk && prev.index == index && (now - prev.timeNanos) <= window) {
                isDoubleClick = true;
            }
        }

        villagerTradeClicks.put(pid, new VillagerTradeClickState(mk, index, now));

        if (!isDoubleClick) return;

        // Run one tick later.
        try {
            p.getScheduler().runDelayed(this, t -> tryBulkTradeNow(p, mk, index), null, 1L);
        } catch (Throwable ignored) {
            tryBulkTradeNow(p, mk, index);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMerchantCloseClearBulkTradeState(InventoryCloseEvent e) {
        if (e == null) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        Inventory inv = e.getInventory();
        if (inv == null) return;
        if (inv.getType() != InventoryType.MERCHANT) return;
        villagerTradeClicks.remove(p.getUniqueId());
    }

    private void tryBulkTradeNow(Player p, long expectedMerchantKey, int tradeIndex) {
        if (!villagersBulkTrading) return;
        if (p == null) return;
        if (p.getOpenInventory() == null) return;
        if (p.getOpenInventory().getType() != InventoryType.MERCHANT) return;

        Inventory top = p.getOpenInventory().getTopInventory();
        if (!(top instanceof MerchantInventory mi)) return;

        var merchant = mi.getMerchant();
        if (!(merchant instanceof AbstractVillager av)) return;

        long mk = merchantKey(merchant);
        if (mk != expectedMerchantKey) return;

        int selectedIndex;
        try {
            selectedIndex = mi.getSelectedRecipeIndex();
        } catch (Throwable ignored) {
            selectedIndex = tradeIndex;
        }
        if (selectedIndex != tradeIndex) return;

        MerchantRecipe recipe;
        try {
            recipe = mi.getSelectedRecipe();
        } catch (Throwable ignored) {
            recipe = null;
        }
        if (recipe == null) return;

        // Result must be present
        ItemStack resultProto;
        try {
            resultProto = recipe.getResult();
        } catch (Throwable ignored) {
            return;
        }
        if (isEmpty(resultProto)) return;

        // Requires a result in slot 2 and a full stack in one of the input slots
        ItemStack slot0 = safeGet(mi, 0);
        ItemStack slot1 = safeGet(mi, 1);
        ItemStack slot2 = safeGet(mi, 2);

        if (isEmpty(slot2)) return;

        boolean hasFull = false;
        if (!isEmpty(slot0) && slot0.getAmount() >= slot0.getMaxStackSize()) hasFull = true;
        if (!isEmpty(slot1) && slot1.getAmount() >= slot1.getMaxStackSize()) hasFull = true;
        if (!hasFull) return;

        // Adjusted ingredient requirements (discounts/demand)
        ItemStack ing1Adj;
        try {
            ing1Adj = recipe.getAdjustedIngredient1();
        } catch (Throwable ignored) {
            ing1Adj = null;
        }
        if (isEmpty(ing1Adj)) return;

        Material t1 = ing1Adj.getType();
        int per1 = Math.max(1, ing1Adj.getAmount());

        ItemStack ing2 = null;
        try {
            var ings = recipe.getIngredients();
            if (ings != null && ings.size() >= 2) {
                ItemStack maybe = ings.get(1);
                if (!isEmpty(maybe) && !maybe.getType().isAir() && maybe.getAmount() > 0) ing2 = maybe;
            }
        } catch (Throwable ignored) {
            ing2 = null;
        }

        Material t2 = null;
        int per2 = 0;
        if (ing2 != null) {
            t2 = ing2.getType();
            per2 = Math.max(1, ing2.getAmount());
        }

        PlayerInventory pinv = p.getInventory();

        boolean useShulkers = villagersBulkTradingUseShulkers;
        boolean useBundles = villagersBulkTradingUseBundles;
        int bundleDepth = villagersBulkTradingBundleMaxDepth;

        // Compute how many trades are possible from BOTH player + merchant slots
        int invHave1 = countMaterialInInventoryAndShulkers(pinv, t1, useShulkers, useBundles, bundleDepth);
        int merchHave1 = countMaterialInMerchantInputs(mi, t1);
        long totalHave1 = (long) invHave1 + merchHave1;
        long tradesBy1 = totalHave1 / per1;
        if (tradesBy1 <= 0) return;

        long trades = tradesBy1;

        if (t2 != null) {
            int invHave2 = countMaterialInInventoryAndShulkers(pinv, t2, useShulkers, useBundles, bundleDepth);
            int merchHave2 = countMaterialInMerchantInputs(mi, t2);
            long totalHave2 = (long) invHave2 + merchHave2;
            long tradesBy2 = totalHave2 / per2;
            if (tradesBy2 <= 0) return;
            if (tradesBy2 < trades) trades = tradesBy2;
        }

        // Respect villager uses remaining (max - used)
        int maxUses;
        int uses;
        try {
            maxUses = recipe.getMaxUses();
            uses = recipe.getUses();
        } catch (Throwable ignored) {
            maxUses = Integer.MAX_VALUE;
            uses = 0;
        }

        long usesLeft = (long) maxUses - (long) uses;
        if (usesLeft <= 0) return;
        if (usesLeft < trades) trades = usesLeft;

        // Keep the trade count within int range
        if (trades > Integer.MAX_VALUE) trades = Integer.MAX_VALUE;
        if (trades <= 0) return;

        // Consume ingredient 1 total
        long need1L = trades * (long) per1;
        if (need1L > Integer.MAX_VALUE) return;
        int need1 = (int) need1L;

        // Prefer consuming from the player's inventory first,
        // then fall back to merchant slots.
        int takeFromInv1 = Math.min(need1, invHave1);
        if (takeFromInv1 > 0) {
            if (!removeMaterialFromInventoryAndShulkers(pinv, t1, takeFromInv1, useShulkers, useBundles, bundleDepth)) {
                return;
            }
        }

        int left1 = need1 - takeFromInv1;
        if (left1 > 0) {
            int removed = removeMaterialFromMerchantInputsPreferSlot(mi, t1, left1, 0);
            if (removed < left1) return;
        }

        // Consume ingredient 2 total (if present)
        if (t2 != null) {
            long need2L = trades * (long) per2;
            if (need2L > Integer.MAX_VALUE) return;
            int need2 = (int) need2L;

            int invHave2 = countMaterialInInventoryAndShulkers(pinv, t2, useShulkers, useBundles, bundleDepth);
            int takeFromInv2 = Math.min(need2, invHave2);
            if (takeFromInv2 > 0) {
                if (!removeMaterialFromInventoryAndShulkers(pinv, t2, takeFromInv2, useShulkers, useBundles, bundleDepth)) {
                    return;
                }
            }

            int left2 = need2 - takeFromInv2;
            if (left2 > 0) {
                int removed2 = removeMaterialFromMerchantInputsPreferSlot(mi, t2, left2, 1);
                if (removed2 < left2) return;
            }
        }

        // Update recipe uses
        try {
            int newUses = uses + (int) trades;
            if (newUses < 0) newUses = Integer.MAX_VALUE; // overflow safeguard
            if (newUses > maxUses) newUses = maxUses;
            recipe.setUses(newUses);
            merchant.setRecipe(tradeIndex, recipe);
        } catch (Throwable ignored) {}

        // Apply XP gain + potential Villager level progression (for Villager instances)
        applyVillagerXpAndLevelForBulkTrades(av, recipe, trades, p.getUniqueId(), mk);

        // Give the result items. Optionally drop everything beyond one stack at the player's location.
        int perOut = Math.max(1, resultProto.getAmount());
        long totalOutL = trades * (long) perOut;

        if (totalOutL <= 0) return;

        int totalOut = (totalOutL > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) totalOutL;

        int maxStack = resultProto.getMaxStackSize();
        int give = totalOut;
        int forceDrop = 0;

        if (villagersBulkTradingDropOver64 && totalOut > maxStack) {
            give = maxStack;
            forceDrop = totalOut - maxStack;
        }

        if (give > 0) {
            ItemStack giveProto = resultProto.clone();
            giveOrDropStacked(p, giveProto, give);
        }

        if (forceDrop > 0) {
            dropItemStackedAt(p.getWorld(), p.getLocation(), resultProto, forceDrop);
        }

        // Refresh client inventory after mutation
        try {
            p.updateInventory();
        } catch (Throwable ignored) {}
    }

    /**
     * Apply villager XP + villager level progression resulting from bulk trades.
     *
     * - Only affects AbstractVillager instances that are actually Villager.
     * - Uses MerchantRecipe#getVillagerExperience() as the XP per trade.
     * - The XP and level change is applied on the villager's scheduler.
     */
    private void applyVillagerXpAndLevelForBulkTrades(AbstractVillager av, MerchantRecipe recipe, long trades,
                                                     UUID playerId, long expectedMerchantKey) {
        if (av == null) return;
        if (recipe == null) return;
        if (trades <= 0) return;

        // Only vanilla Villagers have villager XP/levels
        if (!(av instanceof Villager v)) return;

        int perTradeXp = 0;
        try {
            perTradeXp = recipe.getVillagerExperience();
        } catch (Throwable ignored) {
            perTradeXp = 0;
        }
        if (perTradeXp <= 0) return;

        long gainL = trades * (long) perTradeXp;
        if (gainL <= 0) return;
        int xpGain = (gainL > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) gainL;
        if (xpGain <= 0) return;

        try {
            v.getScheduler().run(this, task -> doApplyVillagerXpAndLevel(v, xpGain, playerId, expectedMerchantKey), null);
        } catch (Throwable ignored) {
            doApplyVillagerXpAndLevel(v, xpGain, playerId, expectedMerchantKey);
        }
    }

    private void doApplyVillagerXpAndLevel(Villager v, int xpGain, UUID playerId, long expectedMerchantKey) {
        if (v == null) return;
        try {
            if (!v.isValid()) return;
        } catch (Throwable ignored) {}

        int oldXp = 0;
        int oldLevel = 1;
        try {
            oldXp = v.getVillagerExperience();
        } catch (Throwable ignored) {
            oldXp = 0;
        }
        try {
            oldLevel = v.getVillagerLevel();
        } catch (Throwable ignored) {
            oldLevel = 1;
        }

        if (oldXp < 0) oldXp = 0;
        if (oldLevel < 1) oldLevel = 1;
        if (oldLevel > 5) oldLevel = 5;

        // Vanilla max level is 5
        if (oldLevel >= 5) return;

        long newXpL = (long) oldXp + (long) xpGain;
        int newXp = (newXpL > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) newXpL;

        int targetLevel = villagerLevelForXp(newXp);
        if (targetLevel < oldLevel) targetLevel = oldLevel;
        if (targetLevel > 5) targetLevel = 5;

        // Set XP first
        try {
            v.setVillagerExperience(newXp);
        } catch (Throwable ignored) {}

        boolean leveledUp = false;

        // If XP crossed one or more thresholds, force Villager to gain levels
        if (targetLevel > oldLevel) {
            int diff = targetLevel - oldLevel;

            int beforeTrades = 0;
            try {
                List<MerchantRecipe> r = v.getRecipes();
                beforeTrades = (r == null) ? 0 : r.size();
            } catch (Throwable ignored) {
                beforeTrades = 0;
            }

            for (int i = 0; i < diff; i++) {
                try {
                    if (v.increaseLevel(1)) leveledUp = true;
                } catch (Throwable ignored) {}
            }

            int afterTrades = beforeTrades;
            try {
                List<MerchantRecipe> r2 = v.getRecipes();
                afterTrades = (r2 == null) ? beforeTrades : r2.size();
            } catch (Throwable ignored) {
                afterTrades = beforeTrades;
            }

            // If increaseLevel() didn't add any trades, add them directly
            if (afterTrades <= beforeTrades) {
                try {
                    v.addTrades(2 * diff);
                } catch (Throwable ignored) {}
            }
        }

        int newLevelActual = oldLevel;
        try {
            newLevelActual = v.getVillagerLevel();
        } catch (Throwable ignored) {
            newLevelActual = oldLevel;
        }

        if (newLevelActual > oldLevel) leveledUp = true;

        // Feedback like vanilla (particles/sound)
        if (leveledUp) {
            try {
                v.getWorld().spawnParticle(
                        Particle.HAPPY_VILLAGER,
                        v.getLocation().add(0.0, 1.0, 0.0),
                        12,
                        0.35, 0.35, 0.35,
                        0.0
                );
            } catch (Throwable ignored) {}

            try {
                v.getWorld().playSound(v.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, SoundCategory.NEUTRAL, 0.7f, 1.4f);
            } catch (Throwable ignored) {}

            // If player still has that villager's merchant inventory open, refresh it so new trades show.
            if (playerId != null) {
                Player p = Bukkit.getPlayer(playerId);
                if (p != null) {
                    try {
                        p.getScheduler().runDelayed(this, pt -> tryRefreshMerchantView(p, v, expectedMerchantKey), null, 1L);
                    } catch (Throwable ignored) {
                        tryRefreshMerchantView(p, v, expectedMerchantKey);
                    }
                }
            }
        }
    }

    private int villagerLevelForXp(int totalXp) {
        if (totalXp < 0) totalXp = 0;
        if (totalXp >= 250) return 5; // vanilla max
        if (totalXp >= 150) return 4;
        if (totalXp >= 70)  return 3;
        if (totalXp >= 10)  return 2;
        return 1;
    }

    /**
     * Attempts to refresh the merchant inventory view if the player is still viewing that villager.
     * If anything does not match, we do nothing.
     */
    private void tryRefreshMerchantView(Player p, Merchant merchant, long expectedMerchantKey) {
        if (p == null) return;
        if (merchant == null) return;

        InventoryView openView;
        try {
            openView = p.getOpenInventory();
        } catch (Throwable ignored) {
            return;
        }
        if (openView == null) return;

        try {
            if (openView.getType() != InventoryType.MERCHANT) return;
        } catch (Throwable ignored) {
            return;
        }

        Inventory top;
        try {
            top = openView.getTopInventory();
        } catch (Throwable ignored) {
            return;
        }

        if (!(top instanceof MerchantInventory mi)) return;

        Merchant openMerchant;
        try {
            openMerchant = mi.getMerchant();
        } catch (Throwable ignored) {
            return;
        }
        if (openMerchant == null) return;

        // Must be the same merchant
        if (merchantKey(openMerchant) != expectedMerchantKey) return;

        try {
            InventoryView newView = MenuType.MERCHANT.builder()
                    .merchant(merchant)
                    .checkReachable(false)
                    .build(p);

            // Reopen the view so it shows the current offers.
            p.openInventory(newView);
        } catch (Throwable ignored) {}
    }

    private long merchantKey(Merchant m) {
        if (m instanceof Entity ent) {
            UUID id = ent.getUniqueId();
            return id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        }
        return System.identityHashCode(m);
    }

    private long ticksToNanos(int ticks) {
        if (ticks <= 0) ticks = 1;
        return ticks * 50_000_000L; // 1 tick = 50ms
    }

    private ItemStack safeGet(MerchantInventory mi, int slot) {
        try {
            return mi.getItem(slot);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private int countMaterialInMerchantInputs(MerchantInventory mi, Material type) {
        if (mi == null || type == null) return 0;
        int total = 0;

        ItemStack s0 = safeGet(mi, 0);
        if (!isEmpty(s0) && s0.getType() == type) total += s0.getAmount();

        ItemStack s1 = safeGet(mi, 1);
        if (!isEmpty(s1) && s1.getType() == type) total += s1.getAmount();

        return total;
    }

    private int removeMaterialFromMerchantInputsPreferSlot(MerchantInventory mi, Material type, int amount, int preferSlot) {
        if (mi == null || type == null) return 0;
        if (amount <= 0) return 0;

        int removed = 0;

        int first = (preferSlot == 1) ? 1 : 0;
        int second = (first == 0) ? 1 : 0;

        removed += removeMaterialFromMerchantSlot(mi, first, type, amount - removed);
        if (removed < amount) {
            removed += removeMaterialFromMerchantSlot(mi, second, type, amount - removed);
        }

        return removed;
    }

    private int removeMaterialFromMerchantSlot(MerchantInventory mi, int slot, Material type, int amount) {
        if (amount <= 0) return 0;

        ItemStack it = safeGet(mi, slot);
        if (isEmpty(it)) return 0;
        if (it.getType() != type) return 0;

        int amt = it.getAmount();
        int take = Math.min(amt, amount);
        int left = amt - take;

        if (left <= 0) {
            try { mi.setItem(slot, null); } catch (Throwable ignored) {}
        } else {
            ItemStack ns = it.clone();
            ns.setAmount(left);
            try { mi.setItem(slot, ns); } catch (Throwable ignored) {}
        }

        return take;
    }

    private void dropItemStackedAt(World w, Location loc, ItemStack proto, int totalAmount) {
        if (w == null || loc == null) return;
        if (isEmpty(proto)) return;
        if (totalAmount <= 0) return;

        ItemStack one = proto.clone();
        one.setAmount(1);
        int max = one.getMaxStackSize();

        int remaining = totalAmount;
        while (remaining > 0) {
            int take = Math.min(max, remaining);
            ItemStack st = one.clone();
            st.setAmount(take);
            try {
                w.dropItemNaturally(loc, st);
            } catch (Throwable ignored) {}
            remaining -= take;
        }
    }

}
