/*
 * Exercises the plugin's bulk crafting on recipe-book "make all" clicks. When the grid holds a
 * full stack of the recipe's ingredient and nothing else, and the recipe fits the grid, the click
 * is cancelled. On the following tick the plugin crafts as many results as the grid, inventory,
 * shulker boxes and bundles can supply, gives back remainders and drops whatever does not fit.
 * open has to run first, because it sets the server and grid fields that makeAll and the tests
 * read. dropped is also used by BulkTradingTest.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.player.PlayerRecipeBookClickEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Item;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice.MaterialChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Views;

class BulkCraftingTest {
    @TempDir
    Path dir;

    static final NamespacedKey PLANKS = NamespacedKey.minecraft("oak_planks");
    Server s;
    CraftingInventory grid;

    /** The planks recipe known, the player's grid (2x2 or a crafting table's) open with the given stack in it. */
    private void open(Server server, boolean table, ItemStack inGrid) {
        s = server;
        // The shapeless planks recipe, one log for four planks, is registered again each time open
        // runs.
        Bukkit.addRecipe(new ShapelessRecipe(PLANKS, Server.item(Material.OAK_PLANKS, 4)).addIngredient(new MaterialChoice(Material.OAK_LOG)));
        s.player.openInventory(table ? Views.workbench(s.player) : Views.crafting(s.player));
        grid = (CraftingInventory) s.player.getOpenInventory().getTopInventory();
        // Slot 0 of a crafting inventory is the result, so slot 1 is the first cell of the matrix.
        grid.setItem(1, inGrid);
    }

    private boolean makeAll(NamespacedKey recipe) {
        PlayerRecipeBookClickEvent e = s.call(new PlayerRecipeBookClickEvent(s.player, recipe, true));
        // The crafting runs on the following tick, so one tick passes before the results are
        // checked.
        s.tick(1);
        return e.isCancelled();
    }

    static ItemStack shulkerOf(ItemStack content) {
        ItemStack box = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta m = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) m.getBlockState();
        state.getInventory().addItem(content);
        m.setBlockState(state);
        box.setItemMeta(m);
        return box;
    }

    static ItemStack bundleOf(ItemStack... content) {
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        BundleMeta m = (BundleMeta) bundle.getItemMeta();
        m.setItems(List.of(content));
        bundle.setItemMeta(m);
        return bundle;
    }

    /** Counts a material in the items lying in the world. */
    static int dropped(Server s, Material type) {
        // Adds up the stack sizes of item entities of the given type lying in the world.
        return s.world.getEntities().stream().filter(e -> e instanceof Item i && i.getItemStack().getType() == type)
                .mapToInt(e -> ((Item) e).getItemStack().getAmount()).sum();
    }

    private void stockLogsInContainers() {
        // Ten logs go inside a shulker box in slot 0 and five inside a bundle in slot 1.
        s.player.getInventory().setItem(0, shulkerOf(Server.item(Material.OAK_LOG, 10)));
        s.player.getInventory().setItem(1, bundleOf(Server.item(Material.OAK_LOG, 5)));
    }

    @Test
    void makeAllCraftsEveryLogFromGridInventoryShulkerAndBundle() throws Exception {
        open(Server.start(dir), true, Server.item(Material.OAK_LOG, 64));
        stockLogsInContainers();
        s.player.getInventory().addItem(Server.item(Material.OAK_LOG, 64));
        assertTrue(makeAll(PLANKS));
        assertEquals(0, s.count(Material.OAK_LOG));
        // 64 logs in the grid, 10 in the box, 5 in the bundle and 64 loose make 143 logs, and 143
        // × 4 gives 572 planks.
        assertEquals(572, s.count(Material.OAK_PLANKS));
        assertEquals(List.of(), ((BundleMeta) s.player.getInventory().getItem(1).getItemMeta()).getItems());
        assertTrue(Arrays.stream(grid.getMatrix()).allMatch(Objects::isNull));
    }

    @Test
    void leavesVanillaAloneWithoutFullStackWithForeignItemsOrRecipeTooBigForGrid() throws Exception {
        // 63 logs is not a full stack, so the click is left to vanilla and the grid is untouched.
        open(Server.start(dir), false, Server.item(Material.OAK_LOG, 63));
        assertFalse(makeAll(PLANKS));
        assertEquals(63, grid.getItem(1).getAmount());

        grid.setItem(1, Server.item(Material.OAK_LOG, 64));
        // A full stack next to a foreign item such as cobblestone is also left alone.
        grid.setItem(2, Server.item(Material.COBBLESTONE, 1));
        assertFalse(makeAll(PLANKS));
        assertEquals(64, grid.getItem(1).getAmount());

        NamespacedKey chest = NamespacedKey.minecraft("chest");
        Bukkit.addRecipe(new ShapedRecipe(chest, Server.item(Material.CHEST, 1)).shape("PPP", "P P", "PPP")
                .setIngredient('P', new MaterialChoice(Material.OAK_PLANKS)));
        // The 3x3 chest recipe cannot be made in the player's 2x2 grid, so nothing is crafted.
        grid.setMatrix(new ItemStack[] {Server.item(Material.OAK_PLANKS, 64)});
        assertFalse(makeAll(chest));
        assertEquals(0, s.count(Material.CHEST));
    }

    @Test
    void logsOnlyInShulkerBoxAndBundleStayWhenTheirSettingsAreOff() throws Exception {
        // With both container settings off, only the grid's 64 logs are used (256 planks), and the
        // box keeps its 10 logs while the bundle keeps its 5.
        open(Server.start(dir, "bulk-crafting-use-shulkers: false", "bulk-crafting-use-bundles: false"), true,
                Server.item(Material.OAK_LOG, 64));
        stockLogsInContainers();
        assertTrue(makeAll(PLANKS));
        assertEquals(256, s.count(Material.OAK_PLANKS));
        ShulkerBox box = (ShulkerBox) ((BlockStateMeta) s.player.getInventory().getItem(0).getItemMeta()).getBlockState();
        assertEquals(10, box.getInventory().getItem(0).getAmount());
        assertEquals(5, ((BundleMeta) s.player.getInventory().getItem(1).getItemMeta()).getItems().get(0).getAmount());
    }

    @Test
    void theLastCraftThatCannotBeCompletedTakesNothing() throws Exception {
        open(Server.start(dir), true, Server.item(Material.COAL, 64));
        NamespacedKey block = NamespacedKey.minecraft("coal_block");
        Bukkit.addRecipe(new ShapedRecipe(block, Server.item(Material.COAL_BLOCK, 1)).shape("CCC", "CCC", "CCC")
                .setIngredient('C', new MaterialChoice(Material.COAL)));
        // 64 coal in the grid plus 40 loose makes 104. Eleven blocks use 99, and the five left
        // over are not enough for a twelfth, so they are not taken.
        s.player.getInventory().addItem(Server.item(Material.COAL, 40));
        assertTrue(makeAll(block));
        assertEquals(11, s.count(Material.COAL_BLOCK));
        assertEquals(5, s.count(Material.COAL));
    }

    @Test
    void shapedRecipeInTheTwoByTwoGridGivesRemaindersAndDropsWhatDoesNotFit() throws Exception {
        open(Server.start(dir), false, Server.item(Material.HONEY_BOTTLE, 16));
        NamespacedKey honey = NamespacedKey.minecraft("honey_block");
        Bukkit.addRecipe(new ShapedRecipe(honey, Server.item(Material.HONEY_BLOCK, 1)).shape("HH", "HH")
                .setIngredient('H', new MaterialChoice(Material.HONEY_BOTTLE)));
        // Cobblestone fills inventory slots 1 to 35, leaving only slot 0 free for the honey
        // blocks.
        for (int i = 1; i < 36; i++) s.player.getInventory().setItem(i, Server.item(Material.COBBLESTONE, 64));
        assertTrue(makeAll(honey));
        assertEquals(4, s.count(Material.HONEY_BLOCK));
        assertNull(grid.getItem(1));
        // Sixteen bottles make four honey blocks; each bottle leaves an empty glass bottle, and
        // with no room in the inventory all sixteen are dropped.
        assertEquals(16, dropped(s, Material.GLASS_BOTTLE));
    }
}
