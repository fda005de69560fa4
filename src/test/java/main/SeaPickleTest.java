/*
 * Checks that right-clicking a water block with sea pickles in hand fills the placed block up to
 * four pickles. The extra pickles come from the main-hand stack or from a shulker box in the
 * inventory. Each test starts a fresh server, clicks water on sand, ticks, then reads the pickle
 * count and the pickles left.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.type.SeaPickle;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SBlock;

class SeaPickleTest {
    @TempDir
    Path dir;

    /** Water at (x, 64, 0) on sand. */
    private static SBlock water(Server s, int x) {
        // A sea pickle needs a block beneath it, so sand goes one below the water that receives
        // it.
        s.block(x, 63, 0, Material.SAND);
        return s.block(x, 64, 0, Material.WATER);
    }

    private static void click(Server s, Block b) { s.host.rightClickBlock(s.player, b, BlockFace.UP, EquipmentSlot.HAND); }

    private static int pickles(Block b) { return ((SeaPickle) b.getBlockData()).getPickles(); }

    /**
     * The box contents only stick once the state is set back on the meta and the meta back on the
     * item, in that order.
     */
    private static ItemStack shulkerWith(ItemStack content) {
        ItemStack box = Server.item(Material.SHULKER_BOX, 1);
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) meta.getBlockState();
        state.getInventory().addItem(content);
        meta.setBlockState(state);
        box.setItemMeta(meta);
        return box;
    }

    @Test
    void fillsThePlacedPickleToFourFromTheHand() throws Exception {
        Server s = Server.start(dir);
        s.player.getInventory().setItemInMainHand(Server.item(Material.SEA_PICKLE, 5));
        SBlock at = water(s, 2);
        click(s, at);
        s.tick(5);
        // Five in hand: one is placed and three more fill the block to four, leaving 5 - 1 - 3 =
        // 1.
        assertEquals(4, pickles(at));
        assertEquals(1, s.count(Material.SEA_PICKLE));
    }

    @Test
    void leavesAFullBlockAndASinglePickleAlone() throws Exception {
        Server s = Server.start(dir);
        s.player.getInventory().setItemInMainHand(Server.item(Material.SEA_PICKLE, 5));
        SBlock full = water(s, 2);
        click(s, full);
        s.tick(5);
        s.player.getInventory().setItemInMainHand(Server.item(Material.SEA_PICKLE, 5));
        // The second click hits the full block's top face, so the new pickle lands in this water
        // block as a single one.
        SBlock above = s.block(2, 65, 0, Material.WATER);
        click(s, full);
        s.tick(5);
        assertEquals(4, pickles(full));
        assertEquals(1, pickles(above));
        // Four left: the fresh five minus the one placed above, while the full block takes
        // nothing.
        assertEquals(4, s.count(Material.SEA_PICKLE));

        s.player.getInventory().setItemInMainHand(Server.item(Material.SEA_PICKLE, 1));
        SBlock single = water(s, 4);
        click(s, single);
        s.tick(5);
        assertEquals(1, pickles(single));
    }

    @Test
    void takesPicklesFromAShulkerBoxAndNoneInCreative() throws Exception {
        Server s = Server.start(dir);
        s.player.getInventory().setItemInMainHand(Server.item(Material.SEA_PICKLE, 1));
        s.player.getInventory().setItem(5, shulkerWith(Server.item(Material.SEA_PICKLE, 10)));
        SBlock at = water(s, 2);
        click(s, at);
        s.tick(5);
        assertEquals(4, pickles(at));
        ShulkerBox box = (ShulkerBox) ((BlockStateMeta) s.player.getInventory().getItem(5).getItemMeta()).getBlockState();
        // The one pickle in hand is placed and the box in slot 5 gives the other three, so 10 - 3
        // = 7.
        assertEquals(7, box.getInventory().getItem(0).getAmount());

        s.player.setGameMode(GameMode.CREATIVE);
        s.player.getInventory().setItemInMainHand(Server.item(Material.SEA_PICKLE, 1));
        SBlock creative = water(s, 4);
        click(s, creative);
        s.tick(5);
        assertEquals(4, pickles(creative));
        // In creative the block still fills to four, yet the hand keeps its one pickle.
        assertEquals(1, s.player.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void refundsWhatAnotherPickleLeftNoRoomFor() throws Exception {
        Server s = Server.start(dir);
        s.player.getInventory().setItemInMainHand(Server.item(Material.SEA_PICKLE, 5));
        SBlock at = water(s, 2);
        click(s, at);
        s.tick(2);
        // A second click after two ticks still ends with four in the block and one in the
        // inventory, so pickles that no longer fit come back.
        click(s, at);
        s.tick(5);
        assertEquals(4, pickles(at));
        assertEquals(1, s.count(Material.SEA_PICKLE));
    }
}
