/*
 * Checks that a water bottle used on dirt turns it into mud, and that mud then spreads across dirt
 * tick by tick within a configured range. The spread is stopped by stone and by unloaded chunks.
 * With range 0 only the clicked block changes. Tests lay a 13×13 dirt floor, pour on one block and
 * count mud over the floor.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MudSpreadTest {
    @TempDir
    Path dir;

    /** A 13x13 dirt floor at y 63 around (cx, cz). */
    private static void floor(Server s, int cx, int cz) {
        // x and z run from -6 to 6 around the centre, all at y 63.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) s.block(cx + x, 63, cz + z, Material.DIRT);
    }

    /** The player right-clicks (x, 63, z) with a water bottle. */
    private static void pour(Server s, int x, int z) {
        ItemStack bottle = Server.item(Material.POTION, 1);
        PotionMeta meta = (PotionMeta) bottle.getItemMeta();
        meta.setBasePotionType(PotionType.WATER);
        bottle.setItemMeta(meta);
        s.player.getInventory().setItemInMainHand(bottle);
        // Right-clicks the top face with the main hand holding the water bottle.
        s.host.rightClickBlock(s.player, s.world.getBlockAt(x, 63, z), BlockFace.UP, EquipmentSlot.HAND);
    }

    private static Material at(Server s, int x, int z) { return s.world.getBlockAt(x, 63, z).getType(); }

    /**
     * Counts only the floor around the origin, so it fits tests that centre the floor at (0, 0).
     */
    private static int mud(Server s) {
        int n = 0;
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) if (at(s, x, z) == Material.MUD) n++;
        return n;
    }

    @Test
    void mudSpreadsEightBlocksATickWithinSixSteps() throws Exception {
        Server s = Server.start(dir);
        floor(s, 0, 0);
        pour(s, 0, 0);
        s.tick(2);
        // Two ticks give the clicked block plus eight more.
        assertEquals(1 + 8, mud(s));
        s.tick(20);
        // 85 is every block within six steps, |x| + |z| ≤ 6, or 2·6·7 + 1. (3, -3) is six steps
        // away and (4, -3) is seven.
        assertEquals(85, mud(s));
        assertEquals(Material.MUD, at(s, 3, -3));
        assertEquals(Material.DIRT, at(s, 4, -3));
    }

    @Test
    void stoneAndUnloadedChunksStopTheSpread() throws Exception {
        Server s = Server.start(dir);
        floor(s, 13, 8);
        // The stone row at z 10 crosses the floor, which spans z 2 to 14.
        for (int x = 7; x <= 19; x++) s.block(x, 63, 10, Material.STONE);
        // Chunk (1, 0) covers x 16 to 31, so (16, 8) falls inside it while (15, 8) does not.
        s.world.setChunkLoaded(1, 0, false);
        pour(s, 13, 8);
        s.tick(30);
        assertEquals(Material.MUD, at(s, 13, 9));
        assertEquals(Material.DIRT, at(s, 13, 11));
        assertEquals(Material.MUD, at(s, 15, 8));
        assertEquals(Material.DIRT, at(s, 16, 8));
    }

    @Test
    void rangeZeroLeavesOnlyTheBottledBlock() throws Exception {
        Server s = Server.start(dir, "mud-spread-range: 0");
        floor(s, 0, 0);
        pour(s, 0, 0);
        s.tick(10);
        // Ten ticks at range 0 leave only the bottled block as mud.
        assertEquals(1, mud(s));
    }
}
