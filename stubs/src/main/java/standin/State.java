// Stand-in for Paper, which can't be had here.
package standin;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Furnace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.TrialSpawner;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.spawner.TrialSpawnerConfiguration;

/**
 * A block's state: a snapshot of its data and tile. A container's live inventory is the block's own;
 * its snapshot inventory is written back by update(). A state with no block (in an item) keeps its own tile.
 */
public class State implements BlockState {
    final SBlock block;
    BlockData data;
    final Tile live;
    final Tile snapshot;

    State(SBlock block, BlockData data, Tile live) {
        this.block = block;
        this.data = data;
        this.live = live;
        this.snapshot = live == null ? null : live.clone();
    }

    static State of(SBlock block, BlockData data, Tile live) {
        Material m = data.getMaterial();
        if (m.name().endsWith("SHULKER_BOX")) return new Shulker(block, data, live);
        if (m == Material.DISPENSER) return new DispenserState(block, data, live);
        if (m == Material.FURNACE || m == Material.SMOKER || m == Material.BLAST_FURNACE) return new FurnaceState(block, data, live);
        if (m == Material.SPAWNER) return new Spawner(block, data, live);
        if (m == Material.TRIAL_SPAWNER) return new Trial(block, data, live);
        // A chest, barrel or dropper state is a plain Container here, unlike Paper, where it is a
        // Chest, Barrel or Dropper state.
        if (live != null && live.inventory != null) return new ContainerState(block, data, live);
        return new State(block, data, live);
    }

    /** A copy with no block, as an item holds it. */
    State detached() { return of(null, data.clone(), snapshot == null ? null : snapshot.clone()); }

    @Override
    public Material getType() { return data.getMaterial(); }

    @Override
    public void setType(Material type) { data = Data.of(type); }

    @Override
    public BlockData getBlockData() { return data.clone(); }

    /**
     * The applyPhysics flag is ignored here, unlike Paper, where true lets neighbouring blocks
     * react to the change.
     */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block == null) {
            if (live != null && snapshot != null) copy(snapshot, live);
            return true;
        }
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data);
        SWorld.Cell c = block.cell();
        if (c != null && snapshot != null) c.tile = snapshot.clone();
        return true;
    }

    private static void copy(Tile from, Tile to) {
        to.burnTime = from.burnTime;
        to.cookTime = from.cookTime;
        to.spawnedType = from.spawnedType;
        to.ominousType = from.ominousType;
        to.ominous = from.ominous;
        if (from.inventory != null) to.inventory.setContents(from.inventory.getContents());
    }

    static class ContainerState extends State implements Container {
        ContainerState(SBlock block, BlockData data, Tile live) { super(block, data, live); }

        /** The block's own inventory; for a state in an item, the state's. */
        @Override
        public Inventory getInventory() { return block == null ? snapshot.inventory : live.inventory; }

        @Override
        public Inventory getSnapshotInventory() { return snapshot.inventory; }
    }

    static final class Shulker extends ContainerState implements ShulkerBox {
        Shulker(SBlock block, BlockData data, Tile live) { super(block, data, live); }
    }

    static final class DispenserState extends ContainerState implements Dispenser {
        DispenserState(SBlock block, BlockData data, Tile live) { super(block, data, live); }
    }

    static final class FurnaceState extends ContainerState implements Furnace {
        FurnaceState(SBlock block, BlockData data, Tile live) { super(block, data, live); }

        @Override
        public short getBurnTime() { return snapshot.burnTime; }

        @Override
        public void setBurnTime(short burnTime) { snapshot.burnTime = burnTime; }

        @Override
        public short getCookTime() { return snapshot.cookTime; }

        @Override
        public void setCookTime(short cookTime) { snapshot.cookTime = cookTime; }

        @Override
        public FurnaceInventory getInventory() { return (FurnaceInventory) super.getInventory(); }

        @Override
        public FurnaceInventory getSnapshotInventory() { return (FurnaceInventory) super.getSnapshotInventory(); }
    }

    static final class Spawner extends State implements CreatureSpawner {
        Spawner(SBlock block, BlockData data, Tile live) { super(block, data, live); }

        @Override
        public EntityType getSpawnedType() { return snapshot.spawnedType; }

        @Override
        public void setSpawnedType(EntityType type) { snapshot.spawnedType = type; }
    }

    static final class Trial extends State implements TrialSpawner {
        Trial(SBlock block, BlockData data, Tile live) { super(block, data, live); }

        @Override
        public boolean isOminous() { return snapshot.ominous; }

        @Override
        public void setOminous(boolean ominous) { snapshot.ominous = ominous; }

        @Override
        public TrialSpawnerConfiguration getNormalConfiguration() { return new Config(false); }

        @Override
        public TrialSpawnerConfiguration getOminousConfiguration() { return new Config(true); }

        /** The normal or the ominous configuration: the creature it spawns, kept in the snapshot. */
        private final class Config implements TrialSpawnerConfiguration {
            private final boolean ominous;

            Config(boolean ominous) { this.ominous = ominous; }

            @Override
            public EntityType getSpawnedType() { return ominous ? snapshot.ominousType : snapshot.spawnedType; }

            @Override
            public void setSpawnedType(EntityType type) {
                if (ominous) snapshot.ominousType = type;
                else snapshot.spawnedType = type;
            }
        }
    }
}
