package main;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class GGQOL extends JavaPlugin implements Listener {
    // ============================================================================
    // Mud spread (MudSpread)
    // - Starting next to a mud block, dirt in loaded chunks is turned into mud
    //   step by step, up to the configured range.
    // ============================================================================
    private record MudNode(int x, int y, int z, int dist) {}

    private static final class MudSpreadJob {
        final UUID worldId;
        final int originX;
        final int originY;
        final int originZ;
        final int range;

        final HashSet<Long> visited = new HashSet<>();
        final ArrayDeque<MudNode> queue = new ArrayDeque<>();

        volatile ScheduledTask task;

        MudSpreadJob(UUID worldId, int x, int y, int z, int range) {
            this.worldId = worldId;
            this.originX = x;
            this.originY = y;
            this.originZ = z;
            this.range = range;
        }
    }

    private boolean mudSpread;
    private int mudSpreadRange;
    private int mudSpreadBlocksPerStep;
    private int mudSpreadStepIntervalTicks;

    private final ConcurrentHashMap<Long, MudSpreadJob> mudSpreadJobs = new ConcurrentHashMap<>();

    // ============================================================================
    // 水中混凝土变换 (Concrete Powder -> Concrete when thrown into water)
    // - Dropped concrete powder items in a water source block become concrete, keeping the amount.
    // - Optionally also converts powder inside shulker box and bundle items.
    // ============================================================================
    private boolean concretePowderInWater;
    private boolean concretePowderInWaterUseShulkers;
    private boolean concretePowderInWaterUseBundles;
    private int concretePowderInWaterBundleMaxDepth;
    // Ids of items that currently have a pending poll.
    private final Set<UUID> concretePowderPollActive = ConcurrentHashMap.newKeySet();

    private static final EnumMap<Material, Material> POWDER_TO_CONCRETE;

    static {
    EnumMap<Material, Material> m = new EnumMap<>(Material.class);
    m.put(Material.WHITE_CONCRETE_POWDER, Material.WHITE_CONCRETE);
    m.put(Material.ORANGE_CONCRETE_POWDER, Material.ORANGE_CONCRETE);
    m.put(Material.MAGENTA_CONCRETE_POWDER, Material.MAGENTA_CONCRETE);
    m.put(Material.LIGHT_BLUE_CONCRETE_POWDER, Material.LIGHT_BLUE_CONCRETE);
    m.put(Material.YELLOW_CONCRETE_POWDER, Material.YELLOW_CONCRETE);
    m.put(Material.LIME_CONCRETE_POWDER, Material.LIME_CONCRETE);
    m.put(Material.PINK_CONCRETE_POWDER, Material.PINK_CONCRETE);
    m.put(Material.GRAY_CONCRETE_POWDER, Material.GRAY_CONCRETE);
    m.put(Material.LIGHT_GRAY_CONCRETE_POWDER, Material.LIGHT_GRAY_CONCRETE);
    m.put(Material.CYAN_CONCRETE_POWDER, Material.CYAN_CONCRETE);
    m.put(Material.PURPLE_CONCRETE_POWDER, Material.PURPLE_CONCRETE);
    m.put(Material.BLUE_CONCRETE_POWDER, Material.BLUE_CONCRETE);
    m.put(Material.BROWN_CONCRETE_POWDER, Material.BROWN_CONCRETE);
    m.put(Material.GREEN_CONCRETE_POWDER, Material.GREEN_CONCRETE);
    m.put(Material.RED_CONCRETE_POWDER, Material.RED_CONCRETE);
    m.put(Material.BLACK_CONCRETE_POWDER, Material.BLACK_CONCRETE);
    POWDER_TO_CONCRETE = m;
    }
    
    // ============================================================================
    // 农田保护
    // - If WATER block exists within radius of farmland -> farmland will NOT turn to dirt.
    // ============================================================================
    private boolean pistonProtectFarmland;
    private int pistonProtectFarmlandWaterRadius;
    private void startMudSpreadFromMudBlock(UUID worldId, int x, int y, int z) {
        if (!mudSpread) return;

        int range = mudSpreadRange;
        if (range <= 0) return;

        long jobKey = blockKey(worldId, x, y, z);
        MudSpreadJob job = new MudSpreadJob(worldId, x, y, z, range);
        MudSpreadJob existing = mudSpreadJobs.putIfAbsent(jobKey, job);
        if (existing != null) return; // already running

        World w = Bukkit.getWorld(worldId);
        if (w == null) {
            mudSpreadJobs.remove(jobKey);
            return;
        }

        // Seed: mark source as visited and enqueue the 4 adjacent blocks at dist=1
        job.visited.add(jobKey);
        if (range >= 1) {
            final int ox = job.originX;
            final int oy = job.originY;
            final int oz = job.originZ;

            enqueueMudNode(w, job, ox + 1, oy, oz, 1);
            enqueueMudNode(w, job, ox - 1, oy, oz, 1);
            enqueueMudNode(w, job, ox, oy, oz + 1, 1);
            enqueueMudNode(w, job, ox, oy, oz - 1, 1);
        }

        if (job.queue.isEmpty()) {
            mudSpreadJobs.remove(jobKey);
            return;
        }

        // Schedule the first spread step on the next tick.
        scheduleNextMudSpreadTick(jobKey, 1L);
    }

    private void scheduleNextMudSpreadTick(long jobKey, long delayTicks) {
        MudSpreadJob job = mudSpreadJobs.get(jobKey);
        if (job == null) return;

        World w = Bukkit.getWorld(job.worldId);
        if (w == null) return;

        int cx = job.originX >> 4;
        int cz = job.originZ >> 4;

        ScheduledTask t = Bukkit.getRegionScheduler().runDelayed(
                this,
                w,
                cx,
                cz,
                st -> {
                    if (!mudSpread) return;
                    if (mudSpreadRange <= 0) return;
                    // Job may have been cancelled while waiting.
                    if (!mudSpreadJobs.containsKey(jobKey)) return;
                    mudSpreadTick(jobKey);
                },
                sanitizeTicks(delayTicks)
        );

        job.task = t;
    }

    private void enqueueMudNode(World w, MudSpreadJob job, int x, int y, int z, int dist) {
        if (job == null) return;
        if (dist > job.range) return;

        // Never touch/load chunks: only process if already loaded.
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) return;

        long k = blockKey(job.worldId, x, y, z);
        if (!job.visited.add(k)) return;

        job.queue.addLast(new MudNode(x, y, z, dist));
    }

    private void mudSpreadTick(long jobKey) {
        MudSpreadJob job = mudSpreadJobs.get(jobKey);
        if (job == null) return;

        // Mark current task as consumed; next tick we'll schedule a new one if needed.
        job.task = null;

        if (!mudSpread || mudSpreadRange <= 0) {
            stopMudSpreadJob(jobKey);
            return;
        }

        World w = Bukkit.getWorld(job.worldId);
        if (w == null) {
            stopMudSpreadJob(jobKey);
            return;
        }

        int perStep = mudSpreadBlocksPerStep;
        if (perStep < 1) perStep = 1;

        for (int i = 0; i < perStep; i++) {
            MudNode node = job.queue.pollFirst();
            if (node == null) break;
            mudSpreadProcessNode(jobKey, job, w, node.x(), node.y(), node.z(), node.dist());
        }

        if (!mudSpreadJobs.containsKey(jobKey)) return;

        if (job.queue.isEmpty()) {
            stopMudSpreadJob(jobKey);
            return;
        }

        // Always obey the interval (no tight loop, no chaining).
        long periodTicks = sanitizeTicks(mudSpreadStepIntervalTicks);
        scheduleNextMudSpreadTick(jobKey, periodTicks);
    }

    private void stopMudSpreadJob(long jobKey) {
        MudSpreadJob job = mudSpreadJobs.remove(jobKey);
        if (job == null) return;

        ScheduledTask t = job.task;
        job.task = null;
        if (t != null) {
            try {
                t.cancel();
            } catch (Throwable ignored) {
            }
        }
    }

    private void cancelMudSpreadTasks() {
        for (MudSpreadJob job : mudSpreadJobs.values()) {
            if (job == null) continue;

            ScheduledTask t = job.task;
            job.task = null;
            if (t == null) continue;
            try {
                t.cancel();
            } catch (Throwable ignored) {
            }
        }
        mudSpreadJobs.clear();
    }

    private void mudSpreadProcessNode(long jobKey, MudSpreadJob job, World w, int x, int y, int z, int dist) {
        if (job == null) return;
        if (!mudSpread) return;
        if (dist > job.range) return;

        // Never touch/load chunks.
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) return;

        Block b = w.getBlockAt(x, y, z);

        Material t = b.getType();
        if (t == Material.DIRT) {
            b.setType(Material.MUD, false);
        } else if (t != Material.MUD) {
            // Stop spreading at non-matching terrain.
            return;
        }

        if (dist >= job.range) return;

        int nd = dist + 1;
        enqueueMudNode(w, job, x + 1, y, z, nd);
        enqueueMudNode(w, job, x - 1, y, z, nd);
        enqueueMudNode(w, job, x, y, z + 1, nd);
        enqueueMudNode(w, job, x, y, z - 1, nd);
    }

    private long blockKey(UUID worldId, int xIn, int yIn, int zIn) {
        long x = (xIn & 0x3FFFFFFL);
        long y = (yIn & 0xFFFL);
        long z = (zIn & 0x3FFFFFFL);
        long pos = (x << 38) | (z << 12) | y;
        // Mix world id so separate worlds don't collide as often.
        return pos ^ worldId.getMostSignificantBits() ^ worldId.getLeastSignificantBits();
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawnConcretePowderWater(ItemSpawnEvent e) {
        if (!concretePowderInWater) return;
        if (e == null) return;
        Item item = e.getEntity();
        if (item == null) return;

        ItemStack stack = item.getItemStack();
        if (!isConcreteConvertCandidate(stack)) return;

        // Start polling. Folia-safe (per-entity scheduler).
        startConcretePowderPoll(item, 0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityAddConcretePowderWater(EntityAddToWorldEvent e) {
        if (!concretePowderInWater) return;
        if (e == null) return;
        if (!(e.getEntity() instanceof Item item)) return;

        ItemStack stack = item.getItemStack();
        if (!isConcreteConvertCandidate(stack)) return;

        startConcretePowderPoll(item, 0);
    }

    private boolean isConcreteConvertCandidate(ItemStack stack) {
        if (isEmpty(stack)) return false;
        if (POWDER_TO_CONCRETE.containsKey(stack.getType())) return true;
        if (concretePowderInWaterUseShulkers && isShulkerBoxItem(stack)) return true;
        if (concretePowderInWaterUseBundles && isBundleItem(stack)) return true;
        return false;
    }

    private void startConcretePowderPoll(Item item, int ticksElapsed) {
        if (item == null) return;
        UUID id = item.getUniqueId();

        // Ensure a single poll loop per item id.
        if (!concretePowderPollActive.add(id)) return;
        scheduleConcretePowderPoll(item, ticksElapsed);
    }

    private void scheduleConcretePowderPoll(Item item, int ticksElapsed) {
        if (item == null) return;

        try {
            item.getScheduler().runDelayed(this, t -> {
                // allow re-scheduling later
                concretePowderPollActive.remove(item.getUniqueId());
                tickConcretePowderPoll(item, ticksElapsed + 2);
            }, null, 2L);
        } catch (Throwable ignored) {
            // If the item can't be scheduled anymore, just drop it.
        }
    }

    private void tickConcretePowderPoll(Item item, int ticksElapsed) {
        if (!concretePowderInWater) return;

        // Item may already be removed.
        try {
            if (!item.isValid()) return;
        } catch (Throwable ignored) {
            return;
        }

        Location loc;
        try {
            loc = item.getLocation();
        } catch (Throwable ignored) {
            return;
        }

        if (isItemInWaterSource(loc)) {
            doConcreteConvert(item, loc);
            return;
        }

        // Give up after 60 ticks.
        if (ticksElapsed >= 60) {
            return;
        }

        // Not converted yet -> keep checking.
        UUID id = item.getUniqueId();
        if (!concretePowderPollActive.add(id)) return;
        scheduleConcretePowderPoll(item, ticksElapsed);
    }

    private boolean isItemInWaterSource(Location loc) {
        if (loc == null) return false;
        World w = loc.getWorld();
        if (w == null) return false;

        Block at = w.getBlockAt(loc);
        if (isWaterSource(at)) return true;

        // 如果物品坐标位于仅占整格的方块上方边缘，也可以考虑使用方块下方。
        Block below = at.getRelative(BlockFace.DOWN);
        return isWaterSource(below);
    }

    private void doConcreteConvert(Item item, Location loc) {
        if (item == null || loc == null) return;

        ItemStack original;
        try {
            original = item.getItemStack();
        } catch (Throwable ignored) {
            return;
        }
        if (isEmpty(original)) return;

        // Case A: plain concrete powder -> concrete
        Material concreteMat = POWDER_TO_CONCRETE.get(original.getType());
        if (concreteMat != null) {
            int amount = original.getAmount();

            try {
                item.remove();
            } catch (Throwable ignored) {
            }

            spawnConcreteItem(loc, new ItemStack(concreteMat, amount));
            spawnConcreteConvertEffect(loc.clone().add(0.5, 0.5, 0.5));
            return;
        }

        // Case B: shulker box item (recursively convert contained concrete powder), and/or bundle.
        ItemStack converted = null;

        if (concretePowderInWaterUseShulkers && isShulkerBoxItem(original)) {
            ItemStack copy = original.clone();
            if (convertConcretePowderInShulkerItem(copy)) {
                converted = copy;
            }
        } else if (concretePowderInWaterUseBundles && isBundleItem(original)) {
            ItemStack copy = original.clone();
            if (convertConcretePowderInBundleItem(copy, concretePowderInWaterBundleMaxDepth)) {
                converted = copy;
            }
        }

        if (converted == null) return;

        try {
            item.setItemStack(converted);
        } catch (Throwable ignored) {
        }

        spawnConcreteConvertEffect(loc.clone().add(0.5, 0.5, 0.5));
    }

    private void spawnConcreteItem(Location loc, ItemStack stack) {
        if (loc == null || isEmpty(stack)) return;
        World w = loc.getWorld();
        if (w == null) return;

        try {
            Item spawned = w.dropItem(loc, stack);
            spawned.setVelocity(new Vector(0, 0, 0));
        } catch (Throwable ignored) {
        }
    }

    private boolean convertConcretePowderInShulkerItem(ItemStack boxItem) {
        if (!isShulkerBoxItem(boxItem)) return false;

        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return false;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return false;

        Inventory inv = shulker.getInventory();
        boolean changed = false;

        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack it;
            try {
                it = inv.getItem(slot);
            } catch (Throwable ignored) {
                continue;
            }
            if (isEmpty(it)) continue;

            Material concrete = POWDER_TO_CONCRETE.get(it.getType());
            if (concrete != null) {
                try {
                    inv.setItem(slot, new ItemStack(concrete, it.getAmount()));
                } catch (Throwable ignored) {
                }
                changed = true;
                continue;
            }

            // 箱子内的收纳袋也一并处理。
            if (concretePowderInWaterUseBundles && isBundleItem(it)) {
                ItemStack bundleCopy = it.clone();
                if (convertConcretePowderInBundleItem(bundleCopy, concretePowderInWaterBundleMaxDepth)) {
                    try {
                        inv.setItem(slot, bundleCopy);
                    } catch (Throwable ignored) {
                    }
                    changed = true;
                }
            }
        }

        if (!changed) return false;

        try {
            bsm.setBlockState(shulker);
            boxItem.setItemMeta(bsm);
        } catch (Throwable ignored) {
            return false;
        }

        return true;
    }

    private boolean convertConcretePowderInBundleItem(ItemStack bundleItem, int depth) {
        if (!isBundleItem(bundleItem)) return false;
        if (depth <= 0) return false;
        if (!(bundleItem.getItemMeta() instanceof BundleMeta bm)) return false;

        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return false;
        }
        if (items == null || items.isEmpty()) return false;

        List<ItemStack> newItems = new ArrayList<>(items.size());
        boolean changed = false;

        for (ItemStack it : items) {
            if (isEmpty(it)) {
                newItems.add(it);
                continue;
            }

            Material concrete = POWDER_TO_CONCRETE.get(it.getType());
            if (concrete != null) {
                newItems.add(new ItemStack(concrete, it.getAmount()));
                changed = true;
                continue;
            }

            // Recursively handle nested bundle.
            if (concretePowderInWaterUseBundles && depth > 1 && isBundleItem(it)) {
                ItemStack nested = it.clone();
                if (convertConcretePowderInBundleItem(nested, depth - 1)) {
                    newItems.add(nested);
                    changed = true;
                    continue;
                }
            }

            // Recursively handle shulker boxes inside bundle.
            if (concretePowderInWaterUseShulkers && isShulkerBoxItem(it)) {
                ItemStack shulkerCopy = it.clone();
                if (convertConcretePowderInShulkerItem(shulkerCopy)) {
                    newItems.add(shulkerCopy);
                    changed = true;
                    continue;
                }
            }

            newItems.add(it);
        }

        if (!changed) return false;

        try {
            bm.setItems(newItems);
            bundleItem.setItemMeta(bm);
        } catch (Throwable ignored) {
            return false;
        }

        return true;
    }

    private boolean isWaterSource(Block block) {
        if (block == null) return false;
        if (block.getType() != Material.WATER) return false;

        BlockData bd = block.getBlockData();
        if (bd instanceof Levelled levelled) {
            // Level 0 = source block. Flowing water has higher levels.
            return levelled.getLevel() == 0;
        }
        return false;
    }

    private void spawnConcreteConvertEffect(Location loc) {
        if (loc == null) return;
        World w = loc.getWorld();
        if (w == null) return;

        try {
            w.playSound(loc, Sound.BLOCK_SAND_PLACE, SoundCategory.BLOCKS, 0.8f, 1.3f);
        } catch (Throwable ignored) {
        }

        try {
            w.spawnParticle(Particle.SPLASH, loc, 6, 0.15, 0.15, 0.15, 0.04);
        } catch (Throwable ignored) {
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFarmlandFadeProtect(BlockFadeEvent e) {
        if (!pistonProtectFarmland) return;

        Block block = e.getBlock();

        // 只处理仍然是耕地的方块
        if (block.getType() != Material.FARMLAND) return;

        // 仅拦截“耕地 -> 泥土”的变化
        if (e.getNewState().getType() != Material.DIRT) return;

        if (!pistonFarmlandHasWater(block, pistonProtectFarmlandWaterRadius)) return;

        // 水在范围内：禁止变回泥土
        e.setCancelled(true);
    }

    private boolean pistonFarmlandHasWater(Block farmland, int radius) {
        if (farmland == null) return false;
        World world = farmland.getWorld();

        int fx = farmland.getX();
        int fy = farmland.getY();
        int fz = farmland.getZ();

        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    int cy = fy + dy;
                    if (cy < minY || cy > maxY) continue;

                    Block b = world.getBlockAt(fx + dx, cy, fz + dz);
                    if (b.getType() == Material.WATER) return true;

                    BlockData bd = b.getBlockData();
                    if (bd instanceof Waterlogged wl && wl.isWaterlogged()) return true;
                }
            }
        }

        return false;
    }
}
