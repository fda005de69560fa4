// Stand-in for Paper, which can't be had here.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

/** A place in a world; its type, data and tile live in the world. */
public final class SBlock implements Block {
    /** What a crop drops as its seed or produce. */
    private static final Map<Material, Material> CROP_ITEM = Map.of(
            Material.WHEAT, Material.WHEAT_SEEDS, Material.CARROTS, Material.CARROT, Material.POTATOES, Material.POTATO,
            Material.BEETROOTS, Material.BEETROOT_SEEDS, Material.NETHER_WART, Material.NETHER_WART,
            Material.TORCHFLOWER_CROP, Material.TORCHFLOWER_SEEDS, Material.PITCHER_CROP, Material.PITCHER_POD,
            Material.MELON_STEM, Material.MELON_SEEDS, Material.PUMPKIN_STEM, Material.PUMPKIN_SEEDS);

    private final SWorld world;
    private final int x, y, z;

    SBlock(SWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    SWorld.Cell cell() { return world.cell(x, y, z); }

    @Override
    public SWorld getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public Material getType() {
        SWorld.Cell c = cell();
        return c == null ? Material.AIR : c.data.getMaterial();
    }

    @Override
    public void setType(Material type) { setType(type, true); }

    @Override
    public void setType(Material type, boolean applyPhysics) { world.put(x, y, z, Data.of(type), false); }

    @Override
    public BlockData getBlockData() {
        SWorld.Cell c = cell();
        return c == null ? Data.of(Material.AIR) : c.data.clone();
    }

    @Override
    public void setBlockData(BlockData data) { setBlockData(data, true); }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) { world.put(x, y, z, data.clone(), true); }

    @Override
    public SBlock getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    @Override
    public SBlock getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    @Override
    public BlockState getState() {
        SWorld.Cell c = cell();
        return State.of(this, getBlockData(), c == null ? null : c.tile);
    }

    /** Ripe wheat gives wheat and two seeds, a ripe pitcher crop a pitcher plant, other ripe crops three of their item, unripe ones one; a shulker box itself with its contents. */
    @Override
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        // Tool and entity are ignored and counts are fixed, where the game rolls drops from loot
        // tables, so fortune, silk touch or random seed counts change nothing.
        List<ItemStack> out = new ArrayList<>();
        Material type = getType();
        BlockData data = getBlockData();
        Material seed = CROP_ITEM.get(type);
        if (seed != null && data instanceof Ageable a) {
            boolean ripe = a.getAge() >= a.getMaximumAge();
            if (type == Material.WHEAT && ripe) {
                out.add(new ItemStack(Material.WHEAT));
                out.add(new ItemStack(Material.WHEAT_SEEDS, 2));
            } else if (type == Material.PITCHER_CROP && ripe) out.add(new ItemStack(Material.PITCHER_PLANT));
            else out.add(new ItemStack(seed, ripe ? 3 : 1));
        } else if (type.name().endsWith("SHULKER_BOX")) {
            ItemStack box = new ItemStack(type);
            BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
            meta.setBlockState(getState());
            box.setItemMeta(meta);
            out.add(box);
        } else if (!type.isAir() && type != Material.WATER && type != Material.LAVA && type != Material.SPAWNER
                && type != Material.TRIAL_SPAWNER) {
            // Any other block drops itself whatever the tool, where the game gives nothing for,
            // say, glass broken without silk touch or stone mined by hand.
            out.add(new ItemStack(type));
        }
        return out;
    }

    @Override
    public boolean isPassable() {
        // Only these five kinds count as passable; in the game any block without a collision
        // shape, such as a flower or a torch, is passable.
        Material t = getType();
        return t.isAir() || t == Material.WATER || t == Material.LAVA || t == Material.SHORT_GRASS || t == Material.SEAGRASS;
    }
}
