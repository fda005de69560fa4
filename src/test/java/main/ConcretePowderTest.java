/*
 * Checks that red concrete powder, dropped as an item entity into a water source, becomes red
 * concrete of the same amount. The check covers powder inside shulker boxes and nested bundles up
 * to a configured depth. Flowing water, and water reached only after a delay, leave the powder
 * unchanged. Items are dropped inside the block at y 64, where the water is placed. The helpers
 * read item stacks back either from the dropped entities or by unwrapping bundle and shulker
 * metadata.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SBlock;

class ConcretePowderTest {
    @TempDir
    Path dir;

    /**
     * Centres the drop in block (x, 64, 0), 0.2 above its floor, inside any water placed there.
     */
    private static Location in(Server s, int x) { return new Location(s.world, x + 0.5, 64.2, 0.5); }

    private static Item drop(Server s, int x, ItemStack stack) { return s.world.dropItem(in(s, x), stack); }

    private static List<ItemStack> items(Server s) {
        List<ItemStack> out = new ArrayList<>();
        // Assertions compare these lists in order, so they depend on the order `getEntities`
        // returns.
        for (Entity e : s.world.getEntities()) if (e instanceof Item i) out.add(i.getItemStack());
        return out;
    }

    private static ItemStack bundle(ItemStack... content) {
        ItemStack b = Server.item(Material.BUNDLE, 1);
        BundleMeta meta = (BundleMeta) b.getItemMeta();
        // `List.of` refuses null, so every content stack must be real.
        meta.setItems(List.of(content));
        b.setItemMeta(meta);
        return b;
    }

    private static List<ItemStack> inside(ItemStack bundle) { return ((BundleMeta) bundle.getItemMeta()).getItems(); }

    private static ItemStack powder(int n) { return Server.item(Material.RED_CONCRETE_POWDER, n); }

    private static ItemStack concrete(int n) { return Server.item(Material.RED_CONCRETE, n); }

    @Test
    void powderInAWaterSourceBecomesConcreteKeepingTheAmount() throws Exception {
        Server s = Server.start(dir);
        s.block(2, 64, 0, Material.WATER);
        drop(s, 2, powder(16));
        s.tick(4);
        assertEquals(List.of(concrete(16)), items(s));
    }

    @Test
    void powderInsideShulkerBoxesAndBundlesConverts() throws Exception {
        Server s = Server.start(dir);
        s.block(2, 64, 0, Material.WATER);
        ItemStack box = Server.item(Material.SHULKER_BOX, 1);
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) meta.getBlockState();
        // The powder goes into shulker slot 3. Writing the state back through `setBlockState` and
        // `setItemMeta` is what makes the item carry it.
        state.getInventory().setItem(3, powder(20));
        meta.setBlockState(state);
        box.setItemMeta(meta);
        Item boxItem = drop(s, 2, box);
        Item bundleItem = drop(s, 2, bundle(powder(5)));
        s.tick(4);
        // Reads the stack the dropped entity holds now, since conversion is expected to change
        // that entity's item.
        ShulkerBox after = (ShulkerBox) ((BlockStateMeta) boxItem.getItemStack().getItemMeta()).getBlockState();
        assertEquals(concrete(20), after.getInventory().getItem(3));
        assertEquals(List.of(concrete(5)), inside(bundleItem.getItemStack()));
    }

    @Test
    void flowingWaterAndWaterReachedAfterSixtyTicksLeaveThePowder() throws Exception {
        Server s = Server.start(dir);
        SBlock flowing = s.block(2, 64, 0, Material.WATER);
        Levelled level = (Levelled) flowing.getBlockData();
        // Level 1 makes the water at x 2 flowing rather than a source. The source sits at x 4.
        level.setLevel(1);
        flowing.setBlockData(level);
        s.block(4, 64, 0, Material.WATER);
        Item inFlow = drop(s, 2, powder(1));
        Item late = drop(s, 6, powder(2));
        Item early = drop(s, 8, powder(3));
        // Timing: `early` enters the source at tick 30, and `late` enters it at tick 61, one past
        // sixty. Only `early` is expected to convert.
        s.tick(30);
        early.teleport(in(s, 4));
        s.tick(31);
        late.teleport(in(s, 4));
        s.tick(10);
        assertEquals(powder(1), inFlow.getItemStack());
        assertEquals(powder(2), late.getItemStack());
        // All three entities remain, and only the three-powder stack became concrete.
        assertEquals(List.of(powder(1), powder(2), concrete(3)), items(s));
    }

    @Test
    void bundlesConvertOnlyDownToTheirMaxDepth() throws Exception {
        // With depth 2, the top bundle and the one inside it convert. The third level keeps its
        // powder.
        Server s = Server.start(dir, "concrete-powder-in-water-bundle-max-depth: 2");
        s.block(2, 64, 0, Material.WATER);
        Item top = drop(s, 2, bundle(powder(1), bundle(powder(2), bundle(powder(3)))));
        s.tick(4);
        List<ItemStack> first = inside(top.getItemStack());
        assertEquals(concrete(1), first.get(0));
        List<ItemStack> second = inside(first.get(1));
        assertEquals(concrete(2), second.get(0));
        assertEquals(List.of(powder(3)), inside(second.get(1)));
    }
}
