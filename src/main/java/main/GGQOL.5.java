package main;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    private static final Object TREE_GEN_LOCK;

    // =========================================================
    // helpers
    // =========================================================
    private record SavedBlock(int x, int y, int z, BlockData data) {}

    private boolean tryGenerateTreeOnce(
            Block corner,
            TreeType treeType,
            boolean is2x2,
            int extraSaplingClearRadius,
            boolean clearCanopySpace,
            boolean clearHardOverlapBlocks
    ) {
        if (corner == null || treeType == null) return false;

        World w = corner.getWorld();

        int y = corner.getY();

        int cx = corner.getX();
        int cz = corner.getZ();
        int fx0 = cx;
        int fx1 = cx + (is2x2 ? 1 : 0);
        int fz0 = cz;
        int fz1 = cz + (is2x2 ? 1 : 0);

        boolean success = false;

        BlockData savedNW = corner.getBlockData();
        Block se = corner.getRelative(1, 0, 0);
        Block sw = corner.getRelative(0, 0, 1);
        Block s  = corner.getRelative(1, 0, 1);

        BlockData savedSE = null;
        BlockData savedSW = null;
        BlockData savedS  = null;

        if (is2x2) {
            savedSE = se.getBlockData();
            savedSW = sw.getBlockData();
            savedS  = s.getBlockData();
        }

        ObjectArrayList<SavedBlock> extraClearedSaplings = new ObjectArrayList<>();
        Long2ObjectOpenHashMap<SavedBlock> canopyCleared = new Long2ObjectOpenHashMap<>();

        // 先抓本層周邊苗木，生成後再復原，避免生成時抹掉旁邊苗木
        Long2ObjectOpenHashMap<SavedBlock> protectedSaplings = new Long2ObjectOpenHashMap<>(256);

        // jungle 苗木保護範圍較大
        int protectRadius = (treeType == TreeType.JUNGLE) ? 5 : (is2x2 ? 3 : 2);
        collectProtectedSaplings(
                w,
                fx0, fx1,
                fz0, fz1,
                y,
                protectRadius,
                protectedSaplings
        );

        try {
            // 1) 清掉自己
            corner.setType(Material.AIR, false);
            if (is2x2) {
                se.setType(Material.AIR, false);
                sw.setType(Material.AIR, false);
                s.setType(Material.AIR, false);
            }

            if (extraSaplingClearRadius > 0) {
                int minX = cx - extraSaplingClearRadius;
                int maxX = cx + (is2x2 ? 1 : 0) + extraSaplingClearRadius;
                int minZ = cz - extraSaplingClearRadius;
                int maxZ = cz + (is2x2 ? 1 : 0) + extraSaplingClearRadius;

                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        boolean inFootprint = (x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1);
                        if (inFootprint) continue;

                        Block at = w.getBlockAt(x, y, z);
                        Material t = at.getType();
                        if (isSaplingMaterial(t)) {
                            extraClearedSaplings.add(new SavedBlock(x, y, z, at.getBlockData()));
                            at.setType(Material.AIR, false);
                        }
                    }
                }
            }

            if (clearCanopySpace) {
                int r = overlapRadiusFor(treeType);
                int h = overlapHeightFor(treeType);

                int minX = cx - r;
                int maxX = cx + (is2x2 ? 1 : 0) + r;
                int minZ = cz - r;
                int maxZ = cz + (is2x2 ? 1 : 0) + r;

                int maxY = Math.min(w.getMaxHeight() - 1, y + h);

                // 先清掉種子層附近（足跡以外）的軟擋與原木
                if (clearHardOverlapBlocks) {
                    int hr = hardOverlapRadiusFor(treeType);

                    int hMinX = cx - hr;
                    int hMaxX = cx + (is2x2 ? 1 : 0) + hr;
                    int hMinZ = cz - hr;
                    int hMaxZ = cz + (is2x2 ? 1 : 0) + hr;

                    int baseTop = Math.min(maxY, y + 2); // 種子層往上 2 格
                    for (int yy = y; yy <= baseTop; yy++) {
                        for (int x = hMinX; x <= hMaxX; x++) {
                            for (int z = hMinZ; z <= hMaxZ; z++) {
                                boolean inFootprint = (x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1);
                                if (inFootprint) continue;

                                Block at = w.getBlockAt(x, yy, z);
                                Material m = at.getType();
                                if (m.isAir()) continue;
                                if (!isBaseHardClearableForOverlap(m)) continue;

                                long key = blockKey(at);
                                if (!canopyCleared.containsKey(key)) {
                                    canopyCleared.put(key, new SavedBlock(x, yy, z, at.getBlockData()));
                                }
                                at.setType(Material.AIR, false);
                            }
                        }
                    }
                }

                // 上層先清軟擋（葉/蔓）
                for (int yy = y + 1; yy <= maxY; yy++) {
                    for (int x = minX; x <= maxX; x++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            Block at = w.getBlockAt(x, yy, z);
                            Material m = at.getType();
                            if (m.isAir()) continue;
                            if (!isSoftClearableForOverlap(m)) continue;

                            long key = blockKey(at);
                            if (!canopyCleared.containsKey(key)) {
                                canopyCleared.put(key, new SavedBlock(x, yy, z, at.getBlockData()));
                            }
                            at.setType(Material.AIR, false);
                        }
                    }
                }

                // 再清硬擋（log/stem）
                if (clearHardOverlapBlocks) {
                    int hr = hardOverlapRadiusFor(treeType);
                    int hardMinY = y + hardClearMinYOffsetFor(treeType);

                    int hMinX = cx - hr;
                    int hMaxX = cx + (is2x2 ? 1 : 0) + hr;
                    int hMinZ = cz - hr;
                    int hMaxZ = cz + (is2x2 ? 1 : 0) + hr;

                    for (int yy = Math.max(hardMinY, y); yy <= maxY; yy++) {
                        for (int x = hMinX; x <= hMaxX; x++) {
                            for (int z = hMinZ; z <= hMaxZ; z++) {
                                Block at = w.getBlockAt(x, yy, z);
                                Material m = at.getType();
                                if (m.isAir()) continue;
                                if (!isHardClearableForOverlap(m)) continue;

                                long key = blockKey(at);
                                if (!canopyCleared.containsKey(key)) {
                                    canopyCleared.put(key, new SavedBlock(x, yy, z, at.getBlockData()));
                                }
                                at.setType(Material.AIR, false);
                            }
                        }
                    }
                }
            }

            // 2) generate
            synchronized (TREE_GEN_LOCK) {
                success = w.generateTree(corner.getLocation(), ThreadLocalRandom.current(), treeType);
            }

            if (!success) {
                if (!corner.getType().isAir()) {
                    success = true;
                }
                if (is2x2) {
                    if (!se.getType().isAir() || !sw.getType().isAir() || !s.getType().isAir()) {
                        success = true;
                    }
                }
            }

            if (!success) return false;

            // 先恢復旁邊苗木，再恢復剛剛被我們清掉的額外苗木/覆蓋區塊
            for (SavedBlock sb : protectedSaplings.values()) {
                Block at = w.getBlockAt(sb.x(), sb.y(), sb.z());
                Material cur = at.getType();
                if (canOverwriteToRestoreSapling(cur)) {
                    at.setBlockData(sb.data(), false);
                }
            }

            for (SavedBlock sb : extraClearedSaplings) {
                Block at = w.getBlockAt(sb.x(), sb.y(), sb.z());
                Material cur = at.getType();
                if (canOverwriteToRestoreSapling(cur)) {
                    at.setBlockData(sb.data(), false);
                }
            }

            restoreClearedIfStillAir(w, canopyCleared.values());

            return true;

        } catch (Throwable ignored) {
            return false;
        } finally {
            if (!success) {
                if (corner.getType().isAir()) {
                    corner.setBlockData(savedNW, false);
                }
                if (is2x2) {
                    if (se.getType().isAir()) se.setBlockData(savedSE, false);
                    if (sw.getType().isAir()) sw.setBlockData(savedSW, false);
                    if (s.getType().isAir())  s.setBlockData(savedS, false);
                }

                for (SavedBlock sb : extraClearedSaplings) {
                    Block at = w.getBlockAt(sb.x(), sb.y(), sb.z());
                    if (at.getType().isAir()) {
                        at.setBlockData(sb.data(), false);
                    }
                }

                for (SavedBlock sb : canopyCleared.values()) {
                    Block at = w.getBlockAt(sb.x(), sb.y(), sb.z());
                    if (at.getType().isAir()) {
                        at.setBlockData(sb.data(), false);
                    }
                }
            }
        }
    }

    private void collectProtectedSaplings(
            World w,
            int fx0, int fx1,
            int fz0, int fz1,
            int y,
            int radius,
            Long2ObjectOpenHashMap<SavedBlock> out
    ) {
        int minX = fx0 - radius;
        int maxX = fx1 + radius;
        int minZ = fz0 - radius;
        int maxZ = fz1 + radius;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                boolean inFootprint = (x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1);
                if (inFootprint) continue;

                Block at = w.getBlockAt(x, y, z);
                Material m = at.getType();
                if (!isSaplingMaterial(m)) continue;

                long key = blockKey(at);
                if (!out.containsKey(key)) {
                    out.put(key, new SavedBlock(x, y, z, at.getBlockData()));
                }
            }
        }
    }

    private boolean isSaplingMaterial(Material m) {
        if (m == null) return false;
        if (m == Material.BAMBOO_SAPLING) return true;
        return m.name().endsWith("_SAPLING");
    }

    private boolean canOverwriteToRestoreSapling(Material m) {
        if (m == null) return false;
        if (m.isAir()) return true;

        // vine / pale hanging moss 允許被苗木復原覆蓋
        if (isBottomDecorationThatMayReplaceSaplings(m)) return true;

        // 葉子與可被樹取代的植物
        if (Tag.LEAVES.isTagged(m)) return true;
        if (Tag.REPLACEABLE_BY_TREES.isTagged(m)) return true;

        if (m == Material.GLOW_LICHEN) return true;
        if (m == Material.COCOA) return true;

        return false;
    }

    private boolean isSoftClearableForOverlap(Material m) {
        return Tag.REPLACEABLE_BY_TREES.isTagged(m)
                || Tag.LEAVES.isTagged(m)
                || m == Material.VINE
                || m == Material.GLOW_LICHEN
                || m == Material.PALE_HANGING_MOSS
                || m == Material.COCOA;
    }

    private boolean isHardClearableForOverlap(Material m) {
        return Tag.LOGS.isTagged(m);
    }

    private boolean isBaseHardClearableForOverlap(Material m) {
        return isSoftClearableForOverlap(m) || isHardClearableForOverlap(m);
    }

    private int hardOverlapRadiusFor(TreeType type) {
        return switch (type) {
            case JUNGLE -> 6;
            case DARK_OAK, PALE_OAK -> 2;
            case MEGA_REDWOOD, MEGA_PINE -> 3;
            default -> 2;
        };
    }

    private int hardClearMinYOffsetFor(TreeType type) {
        return switch (type) {
            case JUNGLE -> 0;
            case MEGA_REDWOOD, MEGA_PINE -> 4;
            default -> 3;
        };
    }

    private boolean isBottomDecorationThatMayReplaceSaplings(Material m) {
        return m == Material.VINE || m == Material.PALE_HANGING_MOSS;
    }

    private int overlapRadiusFor(TreeType type) {
        return switch (type) {
            case JUNGLE -> 10;
            case DARK_OAK -> 5;
            case PALE_OAK -> 5;
            case MEGA_REDWOOD, MEGA_PINE -> 6;
            default -> 4;
        };
    }

    private int overlapHeightFor(TreeType type) {
        return switch (type) {
            case JUNGLE -> 60;
            case MEGA_REDWOOD, MEGA_PINE -> 40;
            case DARK_OAK -> 20;
            case PALE_OAK -> 22;
            default -> 20;
        };
    }

    // =========================================================
    // 2x2 sapling helpers
    // =========================================================
    private List<Block> find2x2SaplingCorners(Block b, Material type) {
        if (b == null || type == null) return List.of();
        World w = b.getWorld();
        int bx = b.getX();
        int by = b.getY();
        int bz = b.getZ();

        int[][] nwOffsets = new int[][]{
                {0, 0},
                {-1, 0},
                {0, -1},
                {-1, -1}
        };

        LongOpenHashSet seen = new LongOpenHashSet(4);
        ObjectArrayList<Block> corners = new ObjectArrayList<>(4);

        for (int[] off : nwOffsets) {
            Block nw = w.getBlockAt(bx + off[0], by, bz + off[1]);
            if (!is2x2Sapling(nw, type)) continue;

            long key = blockKey(nw);
            if (seen.add(key)) {
                corners.add(nw);
            }
        }

        return corners;
    }

    private boolean is2x2Sapling(Block nw, Material type) {
        if (nw.getType() != type) return false;
        return nw.getRelative(1, 0, 0).getType() == type
                && nw.getRelative(0, 0, 1).getType() == type
                && nw.getRelative(1, 0, 1).getType() == type;
    }

    // =========================================================
    // Stem/Fruit
    // =========================================================
    private boolean forceGrowStemFruit(Block stem, Material fruitType, Material attachedStemType) {
        if (stem == null) return false;

        boolean changed = false;

        BlockData bd = stem.getBlockData();
        if (bd instanceof org.bukkit.block.data.Ageable age) {
            if (age.getAge() < age.getMaximumAge()) {
                age.setAge(age.getMaximumAge());
                stem.setBlockData(age, false);
                changed = true;
            }
        }

        if (isStemFruitPresent(stem, fruitType)) return changed;

        BlockFace[] faces = new BlockFace[]{
                BlockFace.NORTH, BlockFace.SOUTH,
                BlockFace.EAST, BlockFace.WEST
        };

        for (BlockFace f : faces) {
            Block target = stem.getRelative(f);
            if (!target.getType().isAir()) continue;

            Block below = target.getRelative(BlockFace.DOWN);
            Material belowType = below.getType();
            if (belowType.isAir() || belowType == Material.WATER || belowType == Material.LAVA) continue;

            target.setType(fruitType, false);
            stem.setType(attachedStemType, false);

            BlockData newBd = stem.getBlockData();
            if (newBd instanceof Directional dir) {
                dir.setFacing(f);
                stem.setBlockData(dir, false);
            }
            return true;
        }

        return changed;
    }

    // =========================================================
    // Sugar cane
    // =========================================================
    private Block getColumnBase(Block any, Material type) {
        if (any == null) return null;
        Block cur = any;
        World w = cur.getWorld();
        int minY = w.getMinHeight();

        while (cur.getY() > minY) {
            Block below = cur.getRelative(BlockFace.DOWN);
            if (below.getType() != type) break;
            cur = below;
        }
        return cur;
    }

    private int getColumnHeight(Block base, Material type, int hardCap) {
        if (base == null) return 0;
        World w = base.getWorld();
        int maxY = w.getMaxHeight();
        int height = 0;

        Block cur = base;
        while (cur.getY() < maxY && cur.getType() == type) {
            height++;
            if (height >= hardCap) break;
            cur = cur.getRelative(BlockFace.UP);
        }
        return height;
    }

    private boolean canGrowSugarCane(Block any, int cap) {
        Block base = getColumnBase(any, Material.SUGAR_CANE);
        if (base == null) return false;

        int height = getColumnHeight(base, Material.SUGAR_CANE, cap);
        if (height >= cap) return false;

        Block placeAt = base.getRelative(0, height, 0);
        return placeAt.getType().isAir();
    }

    private boolean growSugarCaneToCap(Block any, int cap) {
        Block base = getColumnBase(any, Material.SUGAR_CANE);
        if (base == null) return false;

        int before = getColumnHeight(base, Material.SUGAR_CANE, cap);
        if (before >= cap) return false;

        boolean changed = false;
        for (int i = before; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);
            if (!placeAt.getType().isAir()) break;
            placeAt.setType(Material.SUGAR_CANE, false);
            changed = true;
        }
        return changed;
    }

    // =========================================================
    // Cactus
    // =========================================================
    private boolean canGrowCactus(Block any, int cap) {
        Block base = getColumnBase(any, Material.CACTUS);
        if (base == null) return false;

        int height = getColumnHeight(base, Material.CACTUS, cap);
        if (height >= cap) return false;

        Block placeAt = base.getRelative(0, height, 0);
        return canPlaceCactus(placeAt);
    }

    private boolean growCactusToCap(Block any, int cap) {
        Block base = getColumnBase(any, Material.CACTUS);
        if (base == null) return false;

        int before = getColumnHeight(base, Material.CACTUS, cap);
        if (before >= cap) return false;

        boolean changed = false;
        for (int i = before; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);
            if (!canPlaceCactus(placeAt)) break;
            placeAt.setType(Material.CACTUS, false);
            changed = true;
        }
        return changed;
    }

    private boolean canPlaceCactus(Block b) {
        if (b == null) return false;
        if (!b.getType().isAir()) return false;

        Block below = b.getRelative(BlockFace.DOWN);
        Material belowType = below.getType();
        if (belowType != Material.CACTUS
                && belowType != Material.SAND
                && belowType != Material.RED_SAND) return false;

        if (!isCactusSideOk(b.getRelative(BlockFace.NORTH))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.SOUTH))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.EAST))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.WEST))) return false;

        return true;
    }

    // =========================================================
    // Bamboo
    // =========================================================
    private Block getBambooBaseBlock(Block any) {
        if (any == null) return null;

        Material t = any.getType();
        if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) return any;

        Block cur = any;
        World w = cur.getWorld();
        int minY = w.getMinHeight();

        while (cur.getY() > minY) {
            Block below = cur.getRelative(BlockFace.DOWN);
            Material bt = below.getType();
            if (bt != Material.BAMBOO && bt != Material.BAMBOO_SAPLING) break;
            cur = below;
        }
        return cur;
    }

    private int getBambooHeight(Block any) {
        if (any == null) return 0;

        Block base = getBambooBaseBlock(any);
        if (base == null) return 0;

        World w = base.getWorld();
        int x = base.getX();
        int y = base.getY();
        int z = base.getZ();

        int height = 0;
        int maxY = w.getMaxHeight();

        while (y < maxY) {
            Block cur = w.getBlockAt(x, y, z);
            Material t = cur.getType();
            if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) break;
            height++;
            y++;
            if (height >= 256) break;
        }

        return height;
    }

    private boolean growBambooToCap(Block any, int cap) {
        if (any == null) return false;

        Material t = any.getType();
        if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) return false;

        Block base = getBambooBaseBlock(any);
        if (base == null) return false;

        int before = getBambooHeight(base);
        if (before >= cap) return false;

        boolean changed = false;

        if (base.getType() == Material.BAMBOO_SAPLING) {
            base.setType(Material.BAMBOO, false);
            changed = true;
        }

        int height = getBambooHeight(base);
        if (height < 1) height = 1;

        for (int i = height; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);

            if (!placeAt.getType().isAir()) break;
            placeAt.setType(Material.BAMBOO, false);
            setBambooLeavesSafe(placeAt, Bamboo.Leaves.NONE);
            changed = true;
        }

        int after = getBambooHeight(base);
        if (after > 0) fixBambooTopLeaves(base, after);

        return changed;
    }

    private void fixBambooTopLeaves(Block base, int height) {
        if (base == null) return;
        if (height <= 0) return;

        Block top = base.getRelative(0, height - 1, 0);
        setBambooLeavesSafe(top, Bamboo.Leaves.LARGE);

        if (height >= 2) {
            Block belowTop = base.getRelative(0, height - 2, 0);
            setBambooLeavesSafe(belowTop, Bamboo.Leaves.SMALL);
        }
    }
}
