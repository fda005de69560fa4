// Stand-in for Paper, which can't be had here.
package standin;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

/** A world of blocks (type, data and, for containers and furnaces, their tile) and entities; every chunk loaded unless unloaded. */
public final class SWorld implements World {
    static final class Cell {
        BlockData data;
        Tile tile;
    }

    private final UUID id = UUID.randomUUID();
    private final Map<Long, Cell> cells = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final List<SEntity> entities = new ArrayList<>();
    private long time;

    static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    Cell cell(int x, int y, int z) { return cells.get(key(x, y, z)); }

    /** Puts a block, with fresh data for its type and a new tile where the type has one. */
    void put(int x, int y, int z, BlockData data, boolean keepTile) {
        if (data.getMaterial().isAir()) {
            cells.remove(key(x, y, z));
            return;
        }
        Cell c = cells.computeIfAbsent(key(x, y, z), k -> new Cell());
        boolean sameType = c.data != null && c.data.getMaterial() == data.getMaterial();
        c.data = data;
        if (!(keepTile && sameType)) c.tile = Tile.of(data.getMaterial());
    }

    @Override
    public UUID getUID() { return id; }

    @Override
    public SBlock getBlockAt(int x, int y, int z) { return new SBlock(this, x, y, z); }

    @Override
    public SBlock getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /**
     * Fixed at -64 and 320 for every world, where the game's bounds depend on the dimension.
     */
    @Override
    public int getMinHeight() { return -64; }

    @Override
    public int getMaxHeight() { return 320; }

    /**
     * Counts every tick without wrapping, where the game's getTime is the time of day, 0 to 23999.
     */
    @Override
    public long getTime() { return time; }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return !unloadedChunks.contains(key(chunkX, 0, chunkZ)); }

    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) unloadedChunks.remove(key(chunkX, 0, chunkZ));
        else unloadedChunks.add(key(chunkX, 0, chunkZ));
    }

    /** Adds an entity to the world and fires EntityAddToWorldEvent. */
    public <T extends SEntity> T add(T entity) {
        entities.add(entity);
        Bukkit.getPluginManager().callEvent(new EntityAddToWorldEvent(entity));
        return entity;
    }

    /** Creates an entity of a type (cow, sheep, wolf, chicken, villager, zombie villager) and adds it. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> T spawn(Location at, EntityType type) {
        // No spawn event fires, only EntityAddToWorldEvent, where the game first fires a
        // cancellable CreatureSpawnEvent.
        SEntity e = switch (type) {
            case CHICKEN -> new SAnimal.SChicken(at);
            case WOLF -> new SAnimal.SWolf(at);
            case VILLAGER -> new SVillager(at);
            case ZOMBIE_VILLAGER -> new SZombieVillager(at);
            default -> new SAnimal(type, at);
        };
        return (T) add(e);
    }

    void removeEntity(SEntity e) { entities.remove(e); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        SItem ent = new SItem(location.clone(), item.clone());
        ItemSpawnEvent e = new ItemSpawnEvent(ent);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            ent.remove();
            return ent;
        }
        return add(ent);
    }

    /**
     * Drops at the exact spot with no random offset or motion, unlike the game.
     */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    @Override
    public Collection<Entity> getNearbyEntities(Location c, double x, double y, double z, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (SEntity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - c.getX()) <= x && Math.abs(l.getY() - c.getY()) <= y
                    && Math.abs(l.getZ() - c.getZ()) <= z && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    /** A plain tree: a trunk of logs with a crown of leaves, where every block it needs is free. */
    @Override
    public boolean generateTree(Location at, Random random, TreeType type) {
        // The random source is ignored and every tree has the same fixed shape, unlike the game's
        // generators.
        int x = at.getBlockX(), y = at.getBlockY(), z = at.getBlockZ();
        List<int[]> leaves = new ArrayList<>();
        for (int dy = 3; dy <= 5; dy++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) if (dx != 0 || dz != 0 || dy == 5) leaves.add(new int[] {x + dx, y + dy, z + dz});
        for (int dy = 0; dy < 5; dy++) {
            Material m = getBlockAt(x, y + dy, z).getType();
            if (dy > 0 && !Tag.REPLACEABLE_BY_TREES.isTagged(m)) return false;
        }
        for (int[] l : leaves) if (!Tag.REPLACEABLE_BY_TREES.isTagged(getBlockAt(l[0], l[1], l[2]).getType())) return false;
        String wood = switch (type) {
            case TREE -> "OAK";
            case REDWOOD, MEGA_REDWOOD, MEGA_PINE -> "SPRUCE";
            case SMALL_JUNGLE, JUNGLE -> "JUNGLE";
            default -> type.name();
        };
        for (int dy = 0; dy < 5; dy++) getBlockAt(x, y + dy, z).setType(Material.valueOf(wood + "_LOG"));
        for (int[] l : leaves) getBlockAt(l[0], l[1], l[2]).setType(Material.valueOf(wood + "_LEAVES"));
        return true;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) {}

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {}

    void tick() {
        time++;
        for (SEntity e : List.copyOf(entities)) e.tick();
    }
}
