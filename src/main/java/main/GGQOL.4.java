package main;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Dispenser;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class GGQOL extends JavaPlugin implements Listener {

    // -----------------------------
    // Feature flags / configurable behavior
    // -----------------------------
    private boolean bonemealMaxGrow;
    private int bonemealBambooCap;
    private int bonemealSugarCaneCap;
    private int bonemealCactusCap;

    // Track pending bonemeal dispenser jobs to prevent stacked applies on the same target
    private final Set<Long> bonemealPending = ConcurrentHashMap.newKeySet();

    // =========================================================================================
    // Bonemeal dispenser: bulk max-growth (safe forced helpers, no deep recursion)
    // =========================================================================================

    private static final EnumMap<Material, TreeType> SAPLING_TREE_TYPES = new EnumMap<>(Material.class);

    private record SavedBlock(int x, int y, int z, BlockData data) {}

    private boolean isAttachedBonemealTargetTo(Block support, Block candidate) {
        if (support == null || candidate == null) return false;
        Material ct = candidate.getType();

        final BlockData bd;
        try { bd = candidate.getBlockData(); } catch (Throwable ignored) { return false; }

        boolean bonemealCandidate = (bd instanceof org.bukkit.block.data.Ageable);
        if (!bonemealCandidate && (ct == Material.CAVE_VINES || ct == Material.CAVE_VINES_PLANT)) {
            bonemealCandidate = true;
        }
        if (!bonemealCandidate) return false;

        if (bd instanceof Directional dir) {
            BlockFace f;
            try { f = dir.getFacing(); } catch (Throwable ignored) { f = null; }
            if (f != null) {
                try {
                    Block a = candidate.getRelative(f.getOppositeFace());
                    if (a != null && blockKey(a) == blockKey(support)) return true;
                    Block b = candidate.getRelative(f);
                    if (b != null && blockKey(b) == blockKey(support)) return true;
                } catch (Throwable ignored) { }
            }
        }

        if (ct == Material.CAVE_VINES || ct == Material.CAVE_VINES_PLANT) {
            try {
                Block up = candidate.getRelative(BlockFace.UP);
                return (up != null && blockKey(up) == blockKey(support));
            } catch (Throwable ignored) { return false; }
        }

        return false;
    }

    private boolean isDirectBonemealTarget(Block b) {
        if (b == null) return false;
        Material t = b.getType();
        if (t == Material.SUGAR_CANE) return true;
        if (t == Material.CACTUS) return true;
        if (t == Material.BAMBOO) return true;
        if (t == Material.BAMBOO_SAPLING) return true;
        try {
            BlockData bd = b.getBlockData();
            return bd instanceof org.bukkit.block.data.Ageable;
        } catch (Throwable ignored) { return false; }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBonemealDispenser(BlockDispenseEvent e) {
        if (!bonemealMaxGrow) return;

        ItemStack item = e.getItem();
        if (isEmpty(item)) return;
        if (item.getType() != Material.BONE_MEAL) return;

        Block src = e.getBlock();
        if (src == null) return;
        if (src.getType() != Material.DISPENSER) return;

        BlockData bd = src.getBlockData();
        if (!(bd instanceof Directional d)) return;

        BlockFace out = d.getFacing();
        Block target = src.getRelative(out);
        if (target == null) return;
        if (shouldSkipBonemealOverride(target)) return;

        long key = blockKey(target);
        if (!bonemealPending.add(key)) return;

        e.setCancelled(true);

        // Snapshot primitives for the scheduled task
        final java.util.UUID wid = src.getWorld().getUID();
        final int sx = src.getX(), sy = src.getY(), sz = src.getZ();
        final int tx = target.getX(), ty = target.getY(), tz = target.getZ();
        final BlockFace hitFace = out.getOppositeFace();

        Bukkit.getRegionScheduler().runDelayed(this, src.getLocation(), task -> {
            try {
                if (!bonemealMaxGrow) return;
                World w = Bukkit.getWorld(wid);
                if (w == null) return;

                // Ensure source chunk is loaded before touching it
                int scx = sx >> 4, scz = sz >> 4;
                if (!w.isChunkLoaded(scx, scz)) return;

                Block dispBlock = w.getBlockAt(sx, sy, sz);
                if (dispBlock.getType() != Material.DISPENSER) return;

                BlockState dispState = dispBlock.getState();
                if (!(dispState instanceof Dispenser disp)) return;

                Inventory inv = disp.getSnapshotInventory();
                boolean consumed = consumeOneFromDispenser(inv, Material.BONE_MEAL);
                if (!consumed) return;
                disp.update(true, false);

                int tcx = tx >> 4, tcz = tz >> 4;
                if (!w.isChunkLoaded(tcx, tcz)) return;

                Block base = w.getBlockAt(tx, ty, tz);
                List<Block> targets = resolveBonemealTargets(base, hitFace);

                boolean anyChanged = false;
                for (Block b : targets) {
                    if (b == null) continue;
                    if (shouldSkipBonemealOverride(b)) continue;

                    if (isBonemealAlreadyMax(b)) continue;

                    BlockFace useFace = (blockKey(b) == blockKey(base)) ? hitFace : BlockFace.UP;
                    boolean changed = applyBonemealMax(b, useFace);
                    if (changed) anyChanged = true;
                }

                if (anyChanged) {
                    base.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, base.getLocation().add(0.5, 0.7, 0.5), 12, 0.35, 0.35, 0.35, 0.0);
                    Sound s = soundByKey("item.bone_meal.use");
                    if (s != null) base.getWorld().playSound(base.getLocation(), s, SoundCategory.BLOCKS, 1.0f, 1.0f);
                } else {
                    // Only refund if absolutely nothing changed
                    Location dropLoc = dispBlock.getLocation().add(0.5 + out.getModX() * 0.7, 0.5 + out.getModY() * 0.7, 0.5 + out.getModZ() * 0.7);
                    ItemStack drop = new ItemStack(Material.BONE_MEAL, 1);
                    try {
                        Item ent = w.dropItem(dropLoc, drop);
                        ent.setVelocity(new Vector(out.getModX() * 0.2, out.getModY() * 0.2, out.getModZ() * 0.2));
                    } catch (Throwable ignored) {
                        w.dropItemNaturally(dropLoc, drop);
                    }
                }

            } catch (Throwable ignored) {
                // swallow
            } finally {
                bonemealPending.remove(key);
            }
        }, 1L);
    }

    private boolean consumeOneFromDispenser(Inventory inv, Material type) {
        if (inv == null) return false;
        if (type == null) return false;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (isEmpty(st)) continue;
            if (st.getType() != type) continue;
            int amt = st.getAmount();
            if (amt <= 1) {
                inv.setItem(i, null);
            } else {
                ItemStack ns = st.clone();
                ns.setAmount(amt - 1);
                inv.setItem(i, ns);
            }
            return true;
        }
        return false;
    }

    private boolean isBonemealAlreadyMax(Block b) {
        Material type = b.getType();

        if (type == Material.TORCHFLOWER) return true;
        if (type == Material.PITCHER_PLANT) return true;

        if (type == Material.MELON_STEM || type == Material.ATTACHED_MELON_STEM) {
            return isStemFruitPresent(b, Material.MELON);
        }
        if (type == Material.PUMPKIN_STEM || type == Material.ATTACHED_PUMPKIN_STEM) {
            return isStemFruitPresent(b, Material.PUMPKIN);
        }

        if (type == Material.SUGAR_CANE) {
            return !canGrowSugarCane(b, bonemealSugarCaneCap);
        }
        if (type == Material.CACTUS) {
            return !canGrowCactus(b, bonemealCactusCap);
        }
        if (type == Material.BAMBOO || type == Material.BAMBOO_SAPLING) {
            int h = getBambooHeight(b);
            return h >= bonemealBambooCap;
        }

        BlockData bd = b.getBlockData();
        if (bd instanceof org.bukkit.block.data.Ageable age) {
            return age.getAge() >= age.getMaximumAge();
        }
        return false;
    }

    private boolean applyBonemealMax(Block b, BlockFace face) {
        if (b == null) return false;
        Material type = b.getType();

        if (type == Material.TORCHFLOWER_CROP) {
            b.setType(Material.TORCHFLOWER, false);
            return true;
        }
        if (type == Material.PITCHER_CROP) {
            return growPitcherPlant(b);
        }

        if (type == Material.MELON_STEM || type == Material.ATTACHED_MELON_STEM) {
            return forceGrowStemFruit(b, Material.MELON, Material.ATTACHED_MELON_STEM);
        }
        if (type == Material.PUMPKIN_STEM || type == Material.ATTACHED_PUMPKIN_STEM) {
            return forceGrowStemFruit(b, Material.PUMPKIN, Material.ATTACHED_PUMPKIN_STEM);
        }

        if (type == Material.SUGAR_CANE) {
            return growSugarCaneToCap(b, bonemealSugarCaneCap);
        }
        if (type == Material.CACTUS) {
            return growCactusToCap(b, bonemealCactusCap);
        }
        if (type == Material.BAMBOO || type == Material.BAMBOO_SAPLING) {
            return growBambooToCap(b, bonemealBambooCap);
        }

        if (type.name().endsWith("_SAPLING")) {
            return growSaplingAsTree(b);
        }

        BlockData bd = b.getBlockData();
        if (bd instanceof org.bukkit.block.data.Ageable age) {
            if (age.getAge() >= age.getMaximumAge()) return false;
            age.setAge(age.getMaximumAge());
            b.setBlockData(age, false);
            return true;
        }

        return false;
    }

    // -----------------------------
    // Safe forced-growth helpers (no deep recursion)
    // -----------------------------

    private boolean isStemFruitPresent(Block stem, Material fruit) {
        if (stem == null || fruit == null) return false;
        if (stem.getRelative(BlockFace.NORTH).getType() == fruit) return true;
        if (stem.getRelative(BlockFace.SOUTH).getType() == fruit) return true;
        if (stem.getRelative(BlockFace.EAST).getType() == fruit) return true;
        if (stem.getRelative(BlockFace.WEST).getType() == fruit) return true;
        return false;
    }

    private void restoreClearedIfStillAir(World w, Iterable<SavedBlock> cleared) {
        for (SavedBlock sb : cleared) {
            Block at = w.getBlockAt(sb.x(), sb.y(), sb.z());
            if (at.getType().isAir()) {
                at.setBlockData(sb.data(), false);
            }
        }
    }

    private boolean growSaplingAsTree(Block b) {
        Material type = b.getType();

        TreeType mega2x2 = get2x2TreeType(type);
        TreeType baseType = SAPLING_TREE_TYPES.get(type);

        if (mega2x2 != null) {
            List<Block> corners = find2x2SaplingCorners(b, type);
            if (!corners.isEmpty()) {
                for (Block corner : corners) {
                    if (tryGenerateTreeForced(corner, mega2x2, true)) {
                        return true;
                    }
                }
                return false;
            }
            if (is2x2OnlySapling(type)) return false;
            if (baseType == null) return false;
            return tryGenerateTreeForced(b, baseType, false);
        }

        if (baseType == null) return false;
        return tryGenerateTreeForced(b, baseType, false);
    }

    private boolean is2x2OnlySapling(Material sapling) {
        return sapling == Material.DARK_OAK_SAPLING || sapling == Material.PALE_OAK_SAPLING;
    }

    private TreeType get2x2TreeType(Material sapling) {
        if (sapling == Material.SPRUCE_SAPLING) {
            return ThreadLocalRandom.current().nextBoolean() ? TreeType.MEGA_REDWOOD : TreeType.MEGA_PINE;
        }
        if (sapling == Material.JUNGLE_SAPLING) return TreeType.JUNGLE;
        if (sapling == Material.DARK_OAK_SAPLING) return TreeType.DARK_OAK;
        if (sapling == Material.PALE_OAK_SAPLING) return TreeType.PALE_OAK;
        return null;
    }

    private boolean tryGenerateTreeForced(Block corner, TreeType treeType, boolean is2x2) {
        // Attempt sequence is safe and non-recursive:
        // 1) plain generation
        // 2) clear small area around the sapling + retry
        // 3) for 2x2: also clear canopy space + retry
        // 4) for 2x2: also clear hard overlap blocks + retry
        if (tryGenerateTreeOnce(corner, treeType, is2x2, 0, false, false)) return true;

        int clearRadius = is2x2 ? 2 : 1;
        if (tryGenerateTreeOnce(corner, treeType, is2x2, clearRadius, false, false)) return true;

        if (is2x2) {
            // extra attempts without recursive helper
            if (tryGenerateTreeOnce(corner, treeType, true, clearRadius, true, false)) return true;
            return tryGenerateTreeOnce(corner, treeType, true, clearRadius, true, true);
        }
        return false;
    }
}
