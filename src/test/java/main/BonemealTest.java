/*
 * Exercises bone meal handling by players and dispensers. A single use takes a crop straight to
 * its maximum age, grows sugar cane and bamboo to their full height, fruits a stem or turns a
 * sapling into a tree, and costs one bone meal unless the player is in creative. A dispenser's
 * effect lands on the following tick and costs one bone meal from its own inventory. Fully grown
 * crops, chests, kelp and grass are left to vanilla, and the off hand is used only when the main
 * hand holds no bone meal. The helpers place blocks at y 64 along x, with the dispensers at z 1
 * aimed at z 0.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Dispenser;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.entity.Item;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SBlock;

class BonemealTest {
    @TempDir
    Path dir;

    /** A crop of the given age on farmland at (x, 64, 0). */
    private static SBlock crop(Server s, int x, Material type, int age) {
        // Farmland is placed underneath so the crop stands on valid soil.
        s.block(x, 63, 0, Material.FARMLAND);
        SBlock b = s.block(x, 64, 0, type);
        Ageable a = (Ageable) b.getBlockData();
        a.setAge(age);
        // The changed age takes effect only once the data is written back with setBlockData.
        b.setBlockData(a);
        return b;
    }

    private static int age(Block b) { return ((Ageable) b.getBlockData()).getAge(); }

    private static PlayerInteractEvent click(Server s, Block b, EquipmentSlot hand) {
        return s.host.rightClickBlock(s.player, b, BlockFace.UP, hand);
    }

    /** A dispenser at (x, 64, 1) facing north, onto (x, 64, 0), holding some bone meal. */
    private static SBlock dispenser(Server s, int x, int boneMeal) {
        SBlock d = s.block(x, 64, 1, Material.DISPENSER);
        Directional data = (Directional) d.getBlockData();
        // Facing north turns the dispenser at z 1 toward the crop at z 0.
        data.setFacing(BlockFace.NORTH);
        d.setBlockData(data);
        ((Dispenser) d.getState()).getInventory().addItem(Server.item(Material.BONE_MEAL, boneMeal));
        return d;
    }

    private static int boneMealIn(SBlock dispenser) {
        ItemStack it = ((Dispenser) dispenser.getState()).getInventory().getItem(0);
        // A null stack in slot 0 means the dispenser is empty, so it counts as zero.
        return it == null ? 0 : it.getAmount();
    }

    @Test
    void oneBoneMealBringsWheatToItsMaximumAge() throws Exception {
        Server s = Server.start(dir);
        s.player.getInventory().setItemInMainHand(Server.item(Material.BONE_MEAL, 3));
        SBlock wheat = crop(s, 2, Material.WHEAT, 2);
        // The click is cancelled, wheat jumps from age 2 to its maximum of 7, and the stack of
        // three drops to two.
        assertTrue(click(s, wheat, EquipmentSlot.HAND).isCancelled());
        assertEquals(7, age(wheat));
        assertEquals(2, s.count(Material.BONE_MEAL));
    }

    @Test
    void dispenserBoneMealGrowsTheCropItFacesOnTheNextTick() throws Exception {
        Server s = Server.start(dir);
        SBlock wheat = crop(s, 2, Material.WHEAT, 0);
        SBlock disp = dispenser(s, 2, 3);
        // The dispense event is cancelled; growth and the bone meal charge happen on the following
        // tick, taking the dispenser from three to two.
        assertTrue(s.call(new BlockDispenseEvent(disp, Server.item(Material.BONE_MEAL, 1))).isCancelled());
        s.tick(1);
        assertEquals(7, age(wheat));
        assertEquals(2, boneMealIn(disp));
    }

    @Test
    void growsCaneToItsCapBambooWithTopLeavesAStemWithItsFruitAndASaplingToATree() throws Exception {
        Server s = Server.start(dir);
        s.player.getInventory().setItemInMainHand(Server.item(Material.BONE_MEAL, 10));
        s.block(2, 63, 0, Material.SAND);
        // Water next to the sand lets the sugar cane stand there.
        s.block(3, 63, 0, Material.WATER);
        SBlock cane = s.block(2, 64, 0, Material.SUGAR_CANE);
        s.block(6, 63, 0, Material.DIRT);
        SBlock bamboo = s.block(6, 64, 0, Material.BAMBOO_SAPLING);
        SBlock stem = crop(s, 10, Material.MELON_STEM, 0);
        // Dirt beside the stem gives the melon a place to grow.
        s.block(10, 63, -1, Material.DIRT);
        s.block(14, 63, 0, Material.DIRT);
        SBlock sapling = s.block(14, 64, 0, Material.BIRCH_SAPLING);
        for (SBlock b : List.of(cane, bamboo, stem, sapling)) assertTrue(click(s, b, EquipmentSlot.HAND).isCancelled());

        assertEquals(Material.SUGAR_CANE, cane.getRelative(0, 2, 0).getType());
        // The cane reaches three blocks tall and no higher.
        assertEquals(Material.AIR, cane.getRelative(0, 3, 0).getType());
        // The bamboo ends sixteen blocks tall, with large leaves on the top block, small leaves
        // just below and no leaves further down.
        assertEquals(Material.AIR, bamboo.getRelative(0, 16, 0).getType());
        assertEquals(Bamboo.Leaves.LARGE, ((Bamboo) bamboo.getRelative(0, 15, 0).getBlockData()).getLeaves());
        assertEquals(Bamboo.Leaves.SMALL, ((Bamboo) bamboo.getRelative(0, 14, 0).getBlockData()).getLeaves());
        assertEquals(Bamboo.Leaves.NONE, ((Bamboo) bamboo.getRelative(0, 13, 0).getBlockData()).getLeaves());
        assertEquals(Material.ATTACHED_MELON_STEM, stem.getType());
        assertEquals(Material.MELON, stem.getRelative(((Directional) stem.getBlockData()).getFacing()).getType());
        assertEquals(Material.BIRCH_LOG, sapling.getType());
        assertEquals(Material.BIRCH_LEAVES, sapling.getRelative(0, 5, 0).getType());
        // Each of the four blocks uses one bone meal, taking the stack of ten down to six.
        assertEquals(6, s.count(Material.BONE_MEAL));
    }

    @Test
    void leavesAMaxCropAndAChestToVanilla() throws Exception {
        Server s = Server.start(dir);
        s.player.getInventory().setItemInMainHand(Server.item(Material.BONE_MEAL, 3));
        // Carrots at age 7, a chest and kelp all go to vanilla: no click is cancelled, the kelp
        // keeps age 0 and all three bone meal stay.
        assertFalse(click(s, crop(s, 2, Material.CARROTS, 7), EquipmentSlot.HAND).isCancelled());
        assertFalse(click(s, s.block(4, 64, 0, Material.CHEST), EquipmentSlot.HAND).isCancelled());
        SBlock kelp = s.block(6, 64, 0, Material.KELP);
        assertFalse(click(s, kelp, EquipmentSlot.HAND).isCancelled());
        assertEquals(0, age(kelp));
        assertEquals(3, s.count(Material.BONE_MEAL));
    }

    @Test
    void offHandWaitsWhileTheMainHandHoldsBoneMealAndCreativeUsesNone() throws Exception {
        Server s = Server.start(dir);
        s.player.getInventory().setItemInMainHand(Server.item(Material.BONE_MEAL, 2));
        s.player.getInventory().setItemInOffHand(Server.item(Material.BONE_MEAL, 2));
        SBlock wheat = crop(s, 2, Material.WHEAT, 0);
        // With bone meal in both hands, an off-hand click is not handled and the wheat does not
        // grow.
        assertFalse(click(s, wheat, EquipmentSlot.OFF_HAND).isCancelled());
        assertEquals(0, age(wheat));

        s.player.getInventory().setItemInMainHand(null);
        // Once the main hand is empty, the off hand grows the wheat and pays one, going from two
        // to one.
        assertTrue(click(s, wheat, EquipmentSlot.OFF_HAND).isCancelled());
        assertEquals(1, s.player.getInventory().getItemInOffHand().getAmount());

        s.player.setGameMode(GameMode.CREATIVE);
        // In creative mode the beetroots still grow, but the off-hand stack stays at one.
        assertTrue(click(s, crop(s, 4, Material.BEETROOTS, 0), EquipmentSlot.OFF_HAND).isCancelled());
        assertEquals(1, s.player.getInventory().getItemInOffHand().getAmount());
    }

    @Test
    void dispenserLeavesAGrownCropAndAGrassBlockToItsOwnBoneMeal() throws Exception {
        Server s = Server.start(dir);
        crop(s, 2, Material.WHEAT, 7);
        s.block(4, 64, 0, Material.GRASS_BLOCK);
        for (SBlock disp : List.of(dispenser(s, 2, 3), dispenser(s, 4, 3))) {
            // A fully grown crop and a grass block are not handled by the plugin: the event is not
            // cancelled, the dispenser keeps all three bone meal after the tick, and no items end
            // up lying in the world.
            assertFalse(s.call(new BlockDispenseEvent(disp, Server.item(Material.BONE_MEAL, 1))).isCancelled());
            s.tick(1);
            assertEquals(3, boneMealIn(disp));
        }
        assertEquals(0, s.world.getEntities().stream().filter(e -> e instanceof Item).count());
    }
}
