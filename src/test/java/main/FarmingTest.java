/*
 * Checks farming helpers. A ripe crop on farmland broken by a survival player sends its drops into
 * the inventory, spends a seed, and is replanted at age 0 on the next tick. Replanting gives up
 * after a set number of tries. A sugar cane or cactus column broken at its base comes down whole
 * and is replanted. Sugar cane cannot be placed into water. Cane knocked off by a piston drops in
 * place. Farmland with water close enough does not fade to dirt. Most scenarios reuse the block at
 * (2, 64, 0) with the ground at y 63 beneath it.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Item;
import org.bukkit.event.block.BlockFadeEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SBlock;

class FarmingTest {
    @TempDir
    Path dir;

    /** A crop of the given age at (2, 64, 0) on the given ground. */
    private static SBlock crop(Server s, Material type, int age, Material ground) {
        // Ground goes at y 63 and the crop at y 64. Age is written through `Ageable` block data.
        s.block(2, 63, 0, ground);
        SBlock b = s.block(2, 64, 0, type);
        Ageable a = (Ageable) b.getBlockData();
        a.setAge(age);
        b.setBlockData(a);
        return b;
    }

    private static int age(SBlock b) { return ((Ageable) b.getBlockData()).getAge(); }

    /** A column of a plant, the given height, at x 2 from y 64 up, on SAND with WATER beside the sand. */
    private static SBlock column(Server s, Material type, int height) {
        // Water at (3, 63, 0) sits beside the sand so cane can grow there. The returned block is
        // the column's base.
        s.block(2, 63, 0, Material.SAND);
        s.block(3, 63, 0, Material.WATER);
        for (int y = 64; y < 64 + height; y++) s.block(2, y, 0, type);
        return s.world.getBlockAt(2, 64, 0);
    }

    private static List<Item> items(Server s) {
        return s.world.getEntities().stream().filter(e -> e instanceof Item).map(e -> (Item) e).toList();
    }

    @Test
    void ripeWheatOnFarmlandPaysOneSeedAndIsReplanted() throws Exception {
        Server s = Server.start(dir);
        SBlock wheat = crop(s, Material.WHEAT, 7, Material.FARMLAND);
        assertTrue(s.host.breakBlock(s.player, wheat));
        // No item entities appear: the drops went into the inventory, with one wheat and one seed
        // left after replanting.
        assertTrue(items(s).isEmpty());
        assertEquals(1, s.count(Material.WHEAT));
        assertEquals(1, s.count(Material.WHEAT_SEEDS));
        s.tick(1);
        assertEquals(Material.WHEAT, wheat.getType());
        assertEquals(0, age(wheat));
    }

    @Test
    void unripeOffFarmlandOrCreativeCropsAreLeftToVanilla() throws Exception {
        Server s = Server.start(dir);
        SBlock b = crop(s, Material.WHEAT, 6, Material.FARMLAND);
        s.host.breakBlock(s.player, b);
        crop(s, Material.WHEAT, 7, Material.DIRT);
        s.host.breakBlock(s.player, b);
        // The unripe age-6 wheat and the ripe wheat on dirt both drop normally, leaving three item
        // entities.
        assertEquals(3, items(s).size());
        s.player.setGameMode(GameMode.CREATIVE);
        crop(s, Material.WHEAT, 7, Material.FARMLAND);
        s.host.breakBlock(s.player, b);
        s.tick(2);
        // In creative mode the crop is not replanted, and no seed reaches the inventory.
        assertEquals(Material.AIR, b.getType());
        assertEquals(0, s.count(Material.WHEAT_SEEDS));

        // A second server in the same temp dir allows creative players, so there the crop is
        // replanted.
        Server c = Server.start(dir, "auto-plant-allow-creative: true");
        c.player.setGameMode(GameMode.CREATIVE);
        SBlock w = crop(c, Material.WHEAT, 7, Material.FARMLAND);
        c.host.breakBlock(c.player, w);
        c.tick(1);
        assertEquals(Material.WHEAT, w.getType());
        assertEquals(1, c.count(Material.WHEAT_SEEDS));
    }

    @Test
    void seedComesFromTheInventoryWhenTheDropsHaveNoneAndOverflowIsDropped() throws Exception {
        Server s = Server.start(dir);
        SBlock pitcher = crop(s, Material.PITCHER_CROP, 4, Material.FARMLAND);
        s.player.getInventory().setItem(5, Server.item(Material.PITCHER_POD, 1));
        // Pitcher drops carry no pod, so the pod in inventory slot 5 is spent on the replant.
        s.host.breakBlock(s.player, pitcher);
        assertEquals(0, s.count(Material.PITCHER_POD));
        assertEquals(1, s.count(Material.PITCHER_PLANT));
        s.tick(1);
        assertEquals(Material.PITCHER_CROP, pitcher.getType());

        crop(s, Material.PITCHER_CROP, 4, Material.FARMLAND);
        s.host.breakBlock(s.player, pitcher);
        s.tick(2);
        // With no pod anywhere, the spot stays air and the pitcher plant drops as the first item
        // entity.
        assertEquals(Material.AIR, pitcher.getType());
        assertEquals(Material.PITCHER_PLANT, items(s).get(0).getItemStack().getType());

        // Full stone stacks fill slots 0 to 35, so harvest drops cannot fit. Two overflow items
        // join the earlier pitcher plant for three.
        for (int i = 0; i < 36; i++) s.player.getInventory().setItem(i, Server.item(Material.STONE, 64));
        SBlock wheat = crop(s, Material.WHEAT, 7, Material.FARMLAND);
        s.host.breakBlock(s.player, wheat);
        assertEquals(3, items(s).size());
        s.tick(1);
        assertEquals(Material.WHEAT, wheat.getType());
    }

    @Test
    void replantGivesUpAfterReplantTries() throws Exception {
        Server s = Server.start(dir, "replant-tries: 3");
        SBlock wheat = crop(s, Material.WHEAT, 7, Material.FARMLAND);
        // Dirt under the crop for 3 ticks uses up all three tries. Restoring farmland for 5 more
        // ticks brings no replant.
        s.host.breakBlock(s.player, wheat);
        s.block(2, 63, 0, Material.DIRT);
        s.tick(3);
        s.block(2, 63, 0, Material.FARMLAND);
        s.tick(5);
        assertEquals(Material.AIR, wheat.getType());
    }

    @Test
    void sugarCaneColumnBrokenAtTheBaseComesDownWholeAndIsReplanted() throws Exception {
        Server s = Server.start(dir);
        SBlock base = column(s, Material.SUGAR_CANE, 3);
        // `breakBlock` answers false here. Yet the whole column goes: the top at y 66 is air, two
        // cane are in the inventory, and the third becomes the replanted base.
        assertFalse(s.host.breakBlock(s.player, base));
        assertEquals(Material.AIR, s.world.getBlockAt(2, 66, 0).getType());
        assertEquals(Material.AIR, base.getType());
        assertEquals(2, s.count(Material.SUGAR_CANE));
        s.tick(1);
        assertEquals(Material.SUGAR_CANE, base.getType());
        assertEquals(Material.AIR, base.getRelative(BlockFace.UP).getType());
    }

    @Test
    void middleCaneAndHemmedInCactusAreNotReplanted() throws Exception {
        Server s = Server.start(dir);
        SBlock base = column(s, Material.SUGAR_CANE, 3);
        // Breaking the middle cane leaves the base standing. It is not replanted above, and two
        // cane are collected.
        s.host.breakBlock(s.player, base.getRelative(BlockFace.UP));
        s.tick(2);
        assertEquals(Material.SUGAR_CANE, base.getType());
        assertEquals(Material.AIR, base.getRelative(BlockFace.UP).getType());
        assertEquals(2, s.count(Material.SUGAR_CANE));

        SBlock cactus = column(s, Material.CACTUS, 3);
        s.host.breakBlock(s.player, cactus);
        s.tick(1);
        // A cactus column broken at its base is replanted like cane, with two cactus collected.
        assertEquals(Material.CACTUS, cactus.getType());
        assertEquals(2, s.count(Material.CACTUS));

        column(s, Material.CACTUS, 3);
        // Stone beside the base hems the cactus in, so it is not replanted. All three go to the
        // inventory, raising the count from 2 to 5.
        s.block(1, 64, 0, Material.STONE);
        s.host.breakBlock(s.player, cactus);
        s.tick(2);
        assertEquals(Material.AIR, cactus.getType());
        assertEquals(5, s.count(Material.CACTUS));
    }

    @Test
    void sugarCaneIsNotPlacedIntoWater() throws Exception {
        Server s = Server.start(dir);
        s.block(2, 63, 0, Material.SAND);
        for (Material m : List.of(Material.WATER, Material.SEAGRASS, Material.KELP)) {
            SBlock at = s.block(2, 64, 0, m);
            // Water, seagrass and kelp each refuse the placement and keep their type.
            assertTrue(s.host.placeBlock(s.player, at, Material.SUGAR_CANE).isCancelled());
            assertEquals(m, at.getType());
        }
        SBlock at = s.block(2, 64, 0, Material.SEA_PICKLE);
        Waterlogged w = (Waterlogged) at.getBlockData();
        w.setWaterlogged(true);
        at.setBlockData(w);
        // A waterlogged sea pickle also counts as water.
        assertTrue(s.host.placeBlock(s.player, at, Material.SUGAR_CANE).isCancelled());

        s.block(2, 63, 1, Material.SAND);
        s.block(3, 63, 1, Material.WATER);
        SBlock dry = s.world.getBlockAt(2, 64, 1);
        // The dry spot at z 1, with water beside its sand, accepts the cane.
        assertFalse(s.host.placeBlock(s.player, dry, Material.SUGAR_CANE).isCancelled());
        assertEquals(Material.SUGAR_CANE, dry.getType());
    }

    @Test
    void pistonPushedCaneDropsArePinnedAtTheBase() throws Exception {
        Server s = Server.start(dir);
        column(s, Material.SUGAR_CANE, 3);
        SBlock piston = s.block(1, 65, 0, Material.PISTON);
        Directional d = (Directional) piston.getBlockData();
        d.setFacing(BlockFace.EAST);
        piston.setBlockData(d);
        // The east-facing piston at (1, 65, 0) pushes the middle cane, and the two blocks above
        // the base drop.
        s.host.extendPiston(piston);
        s.tick(1);
        assertEquals(2, items(s).size());
        for (Item it : items(s)) {
            Location l = it.getLocation();
            // Each drop sits at the base block's centre, 0.2 up, with zero velocity.
            assertEquals(List.of(2.5, 64.2, 0.5), List.of(l.getX(), l.getY(), l.getZ()));
            assertEquals(0, it.getVelocity().lengthSquared());
        }
    }

    @Test
    void farmlandWithWaterInRangeDoesNotFade() throws Exception {
        Server s = Server.start(dir);
        SBlock farmland = s.block(0, 63, 0, Material.FARMLAND);
        BlockState dirt = farmland.getState();
        dirt.setType(Material.DIRT);
        SBlock water = s.block(3, 63, 0, Material.WATER);
        // Water 3 blocks away keeps the farmland. With water only 5 blocks away, the fade goes
        // ahead.
        assertTrue(s.call(new BlockFadeEvent(farmland, dirt)).isCancelled());
        water.setType(Material.AIR);
        s.block(5, 63, 0, Material.WATER);
        assertFalse(s.call(new BlockFadeEvent(farmland, dirt)).isCancelled());
    }
}
