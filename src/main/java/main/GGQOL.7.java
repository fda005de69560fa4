package main;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Furnace;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public class GGQOL extends JavaPlugin implements Listener {
    // Fuel
    private final ConcurrentHashMap<Material, Integer> fuelTicksCache = new ConcurrentHashMap<>();
    private double fuelCostMultiplier;
    private boolean safeFuelMode;

    // Villagers
    private boolean villagersInstantCure;
    private boolean villagersInstantWorkbenchUpdate;
    private int villagersInstantWorkbenchRange;
    private boolean villagersResetTradeCooldown;
    private NamespacedKey zvCurePlayerKey;

    private void instantCookAll(Block block, CookingRecipe<?> knownRecipe, int burnTimeFromEvent, Material eventFuelType) {
        if (!(block.getState() instanceof Furnace furnaceState)) return;

        FurnaceInventory inv = furnaceState.getSnapshotInventory();
        ItemStack input = inv.getSmelting();
        ItemStack fuel = inv.getFuel();
        ItemStack output = inv.getResult();

        if (isEmpty(input)) return;

        Material blockType = block.getType();
        if (!isInstantSmeltingEnabled(blockType)) return;

        CookingRecipe<?> recipe = knownRecipe != null ? knownRecipe : findRecipe(blockType, input);
        if (recipe == null) return;

        ItemStack resultPerItem = recipe.getResult();
        if (isEmpty(resultPerItem)) return;
        if (!isEmpty(output) && !output.isSimilar(resultPerItem)) return;

        int defaultCook = (blockType == Material.FURNACE) ? 200 : 100;
        int cookTotal = recipe.getCookingTime();
        if (cookTotal <= 0) cookTotal = defaultCook;
        // 不允许小于原版时长
        if (cookTotal < defaultCook) cookTotal = defaultCook;

        // 可用燃料 ticks（含原版燃烧时间 + 燃料物品估算/缓存）
        int burnLeft = Math.max(0, furnaceState.getBurnTime());
        long totalFuelTicks = burnLeft;

        int perFuelTicks = 0;
        if (!isEmpty(fuel)) {
            Material fuelType = fuel.getType();
            perFuelTicks = getPerFuelTicks(fuelType, burnTimeFromEvent, eventFuelType);
            if (perFuelTicks > 0) {
                totalFuelTicks += (long) perFuelTicks * fuel.getAmount();
            }
        }

        if (totalFuelTicks <= 0) return;

        int inputCount = input.getAmount();
        int outAmt = isEmpty(output) ? 0 : output.getAmount();
        int outMax = resultPerItem.getMaxStackSize();

        // 输出可用空间 -> 最多能做多少个
        int perInputOut = Math.max(1, resultPerItem.getAmount());
        int outFree = outMax - outAmt;
        int maxByOutput = outFree / perInputOut;
        if (maxByOutput <= 0) return;

        int cookProgress = Math.max(0, furnaceState.getCookTime());
        int ticksLeftFirst = cookTotal - cookProgress;
        if (ticksLeftFirst <= 0) ticksLeftFirst = cookTotal;

        int maxPossible = Math.min(inputCount, maxByOutput);

        // 最多能做多少个：第 i 个需要 base = ticksLeftFirst + (i-1)*cookTotal，缩放后 scaled
        int toCook = 0;
        for (int i = 1; i <= maxPossible; i++) {
            long baseTicks = (long) ticksLeftFirst + (long) (i - 1) * (long) cookTotal;
            long scaledTicks = scaleTicks(baseTicks);
            if (scaledTicks <= totalFuelTicks) toCook = i;
            else break;
        }

        if (toCook <= 0) return;

        // 实际需要燃料 ticks（用于真正扣除）
        long baseNeeded = (long) ticksLeftFirst + (long) (toCook - 1) * (long) cookTotal;
        long ticksNeededScaled = scaleTicks(baseNeeded);

        // 按 ticksNeededScaled 精确扣除燃料 ticks
        spendFuelTicks(furnaceState, inv, ticksNeededScaled);

        // 输出
        int produced = toCook * perInputOut;
        if (isEmpty(output)) {
            ItemStack newOut = resultPerItem.clone();
            newOut.setAmount(produced);
            inv.setResult(newOut);
        } else {
            output.setAmount(output.getAmount() + produced);
            inv.setResult(output);
        }

        // 输入
        if (input.getAmount() == toCook) {
            inv.setSmelting(null);
        } else {
            input.setAmount(input.getAmount() - toCook);
            inv.setSmelting(input);
        }

        furnaceState.setCookTime((short) 0);
        furnaceState.update(true, false);
    }

    private long scaleTicks(long baseTicks) {
        if (baseTicks <= 0) return 0L;
        double scaled = baseTicks * fuelCostMultiplier;
        if (scaled <= 0.0) return 0L;
        return (long) Math.ceil(scaled);
    }

    private int getPerFuelTicks(Material fuelType, int burnTimeFromEvent, Material eventFuelType) {
        if (fuelType == null) return 0;

        if (burnTimeFromEvent > 0 && eventFuelType != null && eventFuelType == fuelType) {
            return burnTimeFromEvent;
        }

        Integer cached = fuelTicksCache.get(fuelType);
        if (cached != null && cached > 0) {
            return cached;
        }

        if (safeFuelMode) return 0;
        return guessFuelTicks(fuelType);
    }

    private int guessFuelTicks(Material m) {
        if (m == Material.LAVA_BUCKET) return 20000;
        if (m == Material.COAL || m == Material.CHARCOAL) return 1600;
        if (m == Material.COAL_BLOCK) return 16000;
        if (m == Material.BLAZE_ROD) return 2400;
        if (m == Material.DRIED_KELP_BLOCK) return 4000;

        try {
            if (m.isFuel()) return 300;
        } catch (Throwable ignored) {}
        return 0;
    }

    private void spendFuelTicks(Furnace furnaceState, FurnaceInventory inv, long ticksNeededScaled) {
        long remaining = Math.max(0L, ticksNeededScaled);

        int burnLeft = Math.max(0, furnaceState.getBurnTime());
        if (burnLeft >= remaining) {
            furnaceState.setBurnTime((short) (burnLeft - (int) remaining));
            return;
        }

        remaining -= burnLeft;
        furnaceState.setBurnTime((short) 0);

        // 剩余燃烧时间不够：逐个消耗燃料物品，多出的部分作为新的剩余燃烧时间
        while (remaining > 0) {
            ItemStack fuel = inv.getFuel();
            if (isEmpty(fuel)) break;

            Material type = fuel.getType();
            Integer perObj = fuelTicksCache.get(type);
            int per = (perObj == null) ? 0 : perObj;

            if (per <= 0 && !safeFuelMode) per = guessFuelTicks(type);
            if (per <= 0) break; // safeFuelMode下缓存缺就不消耗

            consumeOneFuel(inv, fuel);

            if (remaining < per) {
                int leftover = (int) (per - remaining);
                furnaceState.setBurnTime((short) clampShort(leftover));
                remaining = 0;
            } else {
                remaining -= per;
                furnaceState.setBurnTime((short) 0);
            }
        }
    }

    private void consumeOneFuel(FurnaceInventory inv, ItemStack fuel) {
        Material type = fuel.getType();

        if (fuel.getAmount() <= 1) {
            Material remain = type.getCraftingRemainingItem();
            if (remain != null && remain != Material.AIR) inv.setFuel(new ItemStack(remain, 1));
            else inv.setFuel(null);
        } else {
            fuel.setAmount(fuel.getAmount() - 1);
            inv.setFuel(fuel);
        }
    }

    private CookingRecipe<?> findRecipe(Material blockType, ItemStack input) {
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            if (!(r instanceof CookingRecipe<?> cr)) continue;

            if (blockType == Material.FURNACE && !(cr instanceof FurnaceRecipe)) continue;
            if (blockType == Material.SMOKER && !(cr instanceof SmokingRecipe)) continue;
            if (blockType == Material.BLAST_FURNACE && !(cr instanceof BlastingRecipe)) continue;

            try {
                if (cr.getInputChoice().test(input)) return cr;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onVillagerInteractPreOpen(PlayerInteractEntityEvent e) {
        if (e.getHand() != EquipmentSlot.HAND) return;
        if (!(e.getPlayer() instanceof Player p)) return;

        Entity clicked = e.getRightClicked();
        if (!(clicked instanceof AbstractVillager av)) return;

        // 成年村民：打开交易前，直接把该玩家的负面八卦清零（强制，不受任何开关影响）
        if (clicked instanceof Villager v) {
            try {
                if (v.isAdult()) clearNegativeVillagerGossip(v, p.getUniqueId());
            } catch (Throwable ignored) {
                // isAdult() 不可用时的兜底
                clearNegativeVillagerGossip(v, p.getUniqueId());
            }
        }

        // 交易冷却 reset（可选）
        if (!villagersResetTradeCooldown) return;

        resetVillagerTrades(av);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onZombieVillagerLoadInstantCure(EntityAddToWorldEvent e) {
        if (!villagersInstantCure) return;
        if (e == null) return;

        Entity ent = e.getEntity();
        if (!(ent instanceof ZombieVillager zv)) return;

        boolean converting;
        try {
            converting = zv.isConverting();
        } catch (Throwable ignored) {
            return;
        }
        if (!converting) return;

        // 交给实体调度器处理
        try {
            zv.getScheduler().run(this, t -> tryInstantCureZombieVillager(zv, null), null);
        } catch (Throwable ignored) {
            // fallback：直接处理
            tryInstantCureZombieVillager(zv, null);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onZombieVillagerInstantCure(PlayerInteractEntityEvent e) {
        if (!villagersInstantCure) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        if (!(e.getRightClicked() instanceof ZombieVillager zv)) return;

        // 兼容右手/副手：拿金苹果就注册
        EquipmentSlot hand = e.getHand();
        if (hand == null) return;

        if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack mainHand = p.getInventory().getItemInMainHand();
            if (!isEmpty(mainHand) && mainHand.getType() == Material.GOLDEN_APPLE) return;
        }

        ItemStack held = (hand == EquipmentSlot.HAND)
                ? p.getInventory().getItemInMainHand()
                : p.getInventory().getItemInOffHand();

        if (isEmpty(held) || held.getType() != Material.GOLDEN_APPLE) return;

        // 必须有虚弱才算原版能治疗
        try {
            if (!zv.hasPotionEffect(PotionEffectType.WEAKNESS)) return;
        } catch (Throwable ignoredError) {
            // API 不可用时：不拦截
        }

        // 先登记治疗参与者
        markZombieVillagerCureBy(zv, p.getUniqueId());

        // 下一 tick 再尝试把 conversionTime 变 1
        UUID curedBy = p.getUniqueId();
        try {
            zv.getScheduler().runDelayed(this, t -> tryInstantCureZombieVillager(zv, curedBy), null, 1L);
        } catch (Throwable ignored) {
            // fallback: 用区域调度器在下一 tick 尝试
            try {
                Location at = zv.getLocation();
                Bukkit.getRegionScheduler().runDelayed(this, at, t -> tryInstantCureZombieVillager(zv, curedBy), 1L);
            } catch (Throwable ignoredError) {}
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onZombieVillagerCured(EntityTransformEvent e) {
        if (!(e.getEntity() instanceof ZombieVillager zv)) return;
        if (e.getTransformReason() != EntityTransformEvent.TransformReason.CURED) return;

        UUID curedBy = null;

        // 优先用 conversionPlayer（原版/其他插件可能已设置）
        try {
            OfflinePlayer op = zv.getConversionPlayer();
            if (op != null) curedBy = op.getUniqueId();
        } catch (Throwable ignoredError) {}

        // 兜底：读 PDC 标记（我们在金苹果右键时写的）
        if (curedBy == null) {
            curedBy = getMarkedCurePlayer(zv);
        }

        if (curedBy == null) return;

        // 给新生成的 Villager 上 reputation（经实体调度器，失败则直接处理）
        for (Entity newEnt : e.getTransformedEntities()) {
            if (!(newEnt instanceof Villager v)) continue;

            UUID pid = curedBy;
            try {
                v.getScheduler().run(this, t -> applyCureReputationNow(v, pid), null);
            } catch (Throwable ignored) {
                applyCureReputationNow(v, pid);
            }
        }
    }

    private void resetVillagerTrades(AbstractVillager villager) {
        if (villager == null) return;

        int count = villager.getRecipeCount();
        for (int i = 0; i < count; i++) {
            MerchantRecipe recipe = villager.getRecipe(i);
            if (recipe == null) continue;

            boolean changed = false;

            if (recipe.getUses() != 0) {
                recipe.setUses(0);
                changed = true;
            }

            if (recipe.getMaxUses() != Integer.MAX_VALUE) {
                recipe.setMaxUses(Integer.MAX_VALUE);
                changed = true;
            }

            if (recipe.getDemand() != 0) {
                recipe.setDemand(0);
                changed = true;
            }

            int special = recipe.getSpecialPrice();
            if (special > 0) {
                recipe.setSpecialPrice(0);
                changed = true;
            }

            if (changed) villager.setRecipe(i, recipe);
        }
    }

    private void tryInstantCureZombieVillager(ZombieVillager zv, UUID curedBy) {
        if (!villagersInstantCure) return;
        if (zv == null) return;

        try {
            if (!zv.isValid()) return;
        } catch (Throwable ignored) {
            return;
        }

        boolean converting;
        try {
            converting = zv.isConverting();
        } catch (Throwable ignored) {
            return;
        }
        if (!converting) return;

        // 注册治愈者（用于治愈后满声望）
        ensureZombieVillagerConversionPlayer(zv, curedBy);

        // 倒计时直接拉到 1
        try {
            zv.setConversionTime(1);
        } catch (Throwable ignored) {}
    }

    private void markZombieVillagerCureBy(ZombieVillager zv, UUID playerId) {
        if (zv == null) return;
        if (playerId == null) return;

        try {
            if (zvCurePlayerKey != null) {
                zv.getPersistentDataContainer().set(zvCurePlayerKey, PersistentDataType.STRING, playerId.toString());
            }
        } catch (Throwable ignored) {}

        try {
            zv.setConversionPlayer(Bukkit.getOfflinePlayer(playerId));
        } catch (Throwable ignored) {}
    }

    private UUID getMarkedCurePlayer(ZombieVillager zv) {
        if (zv == null) return null;
        if (zvCurePlayerKey == null) return null;

        try {
            String s = zv.getPersistentDataContainer().get(zvCurePlayerKey, PersistentDataType.STRING);
            if (s == null || s.isEmpty()) return null;
            return UUID.fromString(s);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void applyCureReputationNow(Villager v, UUID pid) {
        if (v == null || pid == null) return;

        try {
            Reputation rep = v.getReputation(pid);
            if (rep == null) rep = new Reputation();

            int major = rep.getReputation(ReputationType.MAJOR_POSITIVE);
            int minor = rep.getReputation(ReputationType.MINOR_POSITIVE);

            if (major < 20) rep.setReputation(ReputationType.MAJOR_POSITIVE, 20);
            if (minor < 25) rep.setReputation(ReputationType.MINOR_POSITIVE, 25);

            v.setReputation(pid, rep);
        } catch (Throwable ignored) {}
    }

    private void ensureZombieVillagerConversionPlayer(ZombieVillager zv, UUID curedBy) {
        if (zv == null) return;

        UUID id = curedBy;
        if (id == null) id = getMarkedCurePlayer(zv);
        if (id == null) return;

        try {
            zv.setConversionPlayer(Bukkit.getOfflinePlayer(id));
        } catch (Throwable ignored) {}
    }

    private long ticksUntilWork(World w) {
        long day = Math.floorMod(w.getTime(), 24000L);
        if (day >= 0L && day < 24000L) return 1L; // floorMod 结果总在此范围内，即下一 tick
        return (day < 0L) ? (0L - day) : (24000L - day + 0L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMerchantOpen(InventoryOpenEvent e) {
        if (e == null) return;

        Inventory inv = e.getInventory();
        if (inv == null || inv.getType() != InventoryType.MERCHANT) return;

        if (!(inv instanceof MerchantInventory mi)) return;

        Merchant merchant = mi.getMerchant();
        if (!(merchant instanceof AbstractVillager av)) return;

        UUID openerId = null;
        if (e.getPlayer() instanceof Player p) openerId = p.getUniqueId();

        // 开关状态在调度前捕获
        final boolean doTradeReset = villagersResetTradeCooldown;
        final UUID pid = openerId;

        try {
            av.getScheduler().run(this, t -> {
                if (doTradeReset) resetVillagerTrades(av);
                if (pid != null && av instanceof Villager v) clearNegativeVillagerGossip(v, pid);
            }, null);
        } catch (Throwable ignored) {
            if (doTradeReset) resetVillagerTrades(av);
            if (pid != null && av instanceof Villager v) clearNegativeVillagerGossip(v, pid);
        }
    }

    private void clearNegativeVillagerGossip(Villager v, UUID playerId) {
        if (v == null || playerId == null) return;

        try {
            Reputation rep = v.getReputation(playerId);
            if (rep == null) rep = new Reputation();

            int majorNeg = rep.getReputation(ReputationType.MAJOR_NEGATIVE);
            int minorNeg = rep.getReputation(ReputationType.MINOR_NEGATIVE);

            boolean changed = false;

            if (majorNeg != 0) {
                rep.setReputation(ReputationType.MAJOR_NEGATIVE, 0);
                changed = true;
            }
            if (minorNeg != 0) {
                rep.setReputation(ReputationType.MINOR_NEGATIVE, 0);
                changed = true;
            }

            if (changed) v.setReputation(playerId, rep);
        } catch (Throwable ignored) {}
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVillagerJobSitePlaced(BlockPlaceEvent e) {
        if (!villagersInstantWorkbenchUpdate) return;

        Block placed = e.getBlockPlaced();
        if (placed == null) return;

        Material type = placed.getType();
        if (!VILLAGER_JOB_SITES.contains(type)) return;

        Villager.Profession prof = getProfessionForJobSiteBlock(type);
        if (prof == null) return;

        int range = Math.max(0, villagersInstantWorkbenchRange);
        Location center = placed.getLocation().add(0.5, 0.5, 0.5);

        final double r = range + 0.5;
        Collection<Entity> nearby;
        try {
            nearby = placed.getWorld().getNearbyEntities(center, r, r, r, ent -> {
                if (!(ent instanceof Villager v)) return false;
                if (!v.isAdult()) return false;
                if (v.getProfession() != Villager.Profession.NONE) return false;
                return true;
            });
        } catch (Throwable ignored) {
            return;
        }
        if (nearby == null || nearby.isEmpty()) return;

        // 只选最近 1 个村民
        Villager target = null;
        double best = Double.MAX_VALUE;
        for (Entity ent : nearby) {
            Villager v = (Villager) ent;
            double d = v.getLocation().distanceSquared(center);
            if (d < best) { best = d; target = v; }
        }
        if (target == null) return;

        Location jobSiteLoc = placed.getLocation();
        Villager fv = target;

        long delay = ticksUntilWork(placed.getWorld());

        try {
            fv.getScheduler().runDelayed(this,
                    t -> tryAssignVillagerJobClean(fv, prof, jobSiteLoc),
                    null,
                    delay
            );
        } catch (Throwable ignored) {
            // fallback：直接分配
            tryAssignVillagerJobClean(fv, prof, jobSiteLoc);
        }
    }

    private void tryAssignVillagerJobClean(Villager v, Villager.Profession prof, Location jobSiteLoc) {
        if (!villagersInstantWorkbenchUpdate) return;
        if (v == null || prof == null || jobSiteLoc == null) return;
        if (!v.isValid()) return;
        if (!v.isAdult()) return;
        if (v.getProfession() != Villager.Profession.NONE) return;

        // 只写 POTENTIAL_JOB_SITE
        try { v.setMemory(MemoryKey.POTENTIAL_JOB_SITE, jobSiteLoc); } catch (Throwable ignored) {}
    }


}
