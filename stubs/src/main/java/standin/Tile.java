// Stand-in for Paper, which can't be had here.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.InventoryType;

/** What a block keeps beside its data: a container's inventory, a furnace's times, a spawner's creature (none when placed). */
final class Tile implements Cloneable {
    SInventory inventory;
    short burnTime, cookTime;
    EntityType spawnedType, ominousType;
    boolean ominous;

    static Tile of(Material m) {
        String n = m.name();
        Tile t = new Tile();
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL || n.endsWith("SHULKER_BOX")) {
            t.inventory = new SInventory(InventoryType.CHEST, 27);
        } else if (m == Material.DISPENSER || m == Material.DROPPER) {
            t.inventory = new SInventory(InventoryType.DISPENSER, 9);
        } else if (m == Material.FURNACE || m == Material.SMOKER || m == Material.BLAST_FURNACE) {
            t.inventory = new SInventory.Furnace();
        } else if (m != Material.SPAWNER && m != Material.TRIAL_SPAWNER) {
            return null;
        }
        return t;
    }

    @Override
    public Tile clone() {
        try {
            Tile t = (Tile) super.clone();
            if (inventory != null) t.inventory = inventory.copy();
            return t;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
