/*
 * Checks that selecting items in a bundle through `host.selectBundleItem` pages the bundle's
 * contents, and that paging respects stack count, a cooldown, the slot lookup and a switch that
 * turns it off. Each bundle's stacks carry the amounts 1, 2, 3 and so on. After one tick the
 * amount of the first stack shows how far the contents moved. Each test starts its own server in
 * the temp dir and stores it in `s` before calling any helper.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Views;

class BundleScrollTest {
    @TempDir
    Path dir;

    /**
     * The server of the running test. Every helper reads it, so each test assigns it first.
     */
    Server s;

    /** A bundle of the given number of stacks, told apart by their amounts 1, 2, ... */
    static ItemStack bundle(int stacks) {
        // Amounts 1..stacks make every stack unique. A first stack of amount 9 means stacks 1 to 8
        // moved behind the rest.
        List<ItemStack> items = new ArrayList<>();
        for (int i = 1; i <= stacks; i++) items.add(Server.item(Material.WHEAT_SEEDS, i));
        ItemStack b = new ItemStack(Material.BUNDLE);
        BundleMeta m = (BundleMeta) b.getItemMeta();
        m.setItems(items);
        b.setItemMeta(m);
        return b;
    }

    /** Sends the selected indexes for a slot id, then answers the amount of the bundle's first stack at a raw slot of the view. */
    private int scroll(int rawSlot, int slotId, int... indexes) {
        // All indexes are sent for the one slot id before a single tick runs. Each step is
        // therefore judged against the index sent just before it.
        for (int i : indexes) s.host.selectBundleItem(s.player, slotId, i);
        s.tick(1);
        // Reads through the open view, so `rawSlot` follows the layout of whichever inventory is
        // open.
        return ((BundleMeta) s.player.getOpenInventory().getItem(rawSlot).getItemMeta()).getItems().get(0).getAmount();
    }

    /** A hotbar slot (slot 36 + n of the player's own view) holding a bundle of the given stacks. */
    private int hotbar(int slot, int stacks, int... indexes) {
        s.player.getInventory().setItem(slot, bundle(stacks));
        // In the player's own view, raw slots 36 to 44 are hotbar 0 to 8. The raw slot and the
        // slot id are therefore the same number here.
        return scroll(36 + slot, 36 + slot, indexes);
    }

    @Test
    void steppingPastTheLastVisibleItemPagesTheBundleLeft() throws Exception {
        s = Server.start(dir);
        // With 20 stacks, stepping from index 7 back to 0 moves eight stacks, so the ninth (amount
        // 9) comes first.
        assertEquals(9, hotbar(0, 20, 7, 0));
    }

    @Test
    void wrapsOnlyAtTheEdgesWithEnoughStacksWithinTheWindow() throws Exception {
        s = Server.start(dir);
        // Steps 3, 4 and 0 never leave 7 for 0, so the order is unchanged.
        assertEquals(1, hotbar(0, 20, 3, 4, 0));
        // Going from index 0 to 7 on the same bundle moves eight stacks the other way. In 20
        // stacks, first = 20 - 8 + 1 = 13.
        assertEquals(13, scroll(36, 36, 7));
        assertEquals(9, hotbar(1, 20, 7, 8, 0));
        // With only 12 stacks, the same 7-then-0 step leaves the bundle unpaged.
        assertEquals(1, hotbar(2, 12, 7, 0));
    }

    @Test
    void aSecondWrapWithinTheCooldownIsIgnored() throws Exception {
        s = Server.start(dir, "bundle-scroll-cooldown-ticks: 40");
        // With a 40-tick cooldown, the 0-to-7 step that would undo the first page is dropped, so 9
        // stays first.
        assertEquals(9, hotbar(0, 20, 7, 0, 7));
    }

    @Test
    void findsTheBundleByRawSlotOrByProtocolSlot() throws Exception {
        s = Server.start(dir);
        // The workbench view has 10 table slots ahead of the player's 27 main slots. Raw 37 is
        // therefore hotbar slot 0.
        InventoryView table = Views.workbench(s.player);
        s.player.openInventory(table);
        table.setItem(1, bundle(20));
        s.player.getInventory().setItem(0, bundle(20));
        assertEquals(9, scroll(1, 1, 7, 0));
        assertEquals(9, scroll(37, 37, 7, 0));
    }

    @Test
    void pagesTheHotbarBundleTheClientNamesNotTheMainSlotBesideItsNumber() throws Exception {
        s = Server.start(dir);
        s.player.getInventory().setItem(33, bundle(19));
        assertEquals(9, hotbar(2, 19, 7, 0));
        // The bundle in main slot 33 must still start with amount 1, because only the hotbar
        // bundle was paged.
        assertEquals(1, ((BundleMeta) s.player.getInventory().getItem(33).getItemMeta()).getItems().get(0).getAmount());
    }

    @Test
    void leftAloneWithBundleScrollOff() throws Exception {
        s = Server.start(dir, "bundle-scroll: false");
        // With `bundle-scroll` off, the 7-then-0 step leaves the order as built.
        assertEquals(1, hotbar(0, 20, 7, 0));
    }
}
