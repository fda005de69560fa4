/*
 * Checks that a killing blow is survived when a totem of undying is in the inventory, in a shulker
 * box, in a bundle inside a box, or in the ender chest. The player ends at 1 health with the
 * totem's effects, and the used totem is removed from where it was. Helpers build boxes and apply
 * a hit at a set health.
 */
package main;

import static main.Server.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.damage.DamageSource;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TotemTest {
    @TempDir
    Path dir;

    private static ItemStack totem() { return item(Material.TOTEM_OF_UNDYING, 1); }

    private static ItemStack box(ItemStack... contents) {
        ItemStack box = item(Material.SHULKER_BOX, 1);
        BlockStateMeta m = (BlockStateMeta) box.getItemMeta();
        ShulkerBox st = (ShulkerBox) m.getBlockState();
        st.getInventory().addItem(contents);
        m.setBlockState(st);
        box.setItemMeta(m);
        return box;
    }

    private static List<ItemStack> inBox(ItemStack box) {
        // Only the first two box slots are compared, enough for the at most two stacks these tests
        // put in.
        return Arrays.asList(((ShulkerBox) ((BlockStateMeta) box.getItemMeta()).getBlockState()).getInventory().getContents()).subList(0, 2);
    }

    /** The player at the given health takes the given damage; answers the health after. */
    private static double hit(Server s, double health, double damage) {
        s.player.setHealth(health);
        s.player.damage(damage, new DamageSource(null));
        return s.player.getHealth();
    }

    @Test
    void totemInAShulkerBoxOrTheEnderChestSavesFromAKillingBlow() throws Exception {
        Server s = Server.start(dir);
        s.player.getInventory().setItem(5, box(totem(), item(Material.DIRT, 3)));
        // Health 4 minus damage 10 would be -6, so the hit kills; instead health ends at 1, the
        // totem leaves box slot 0 and the dirt stays in slot 1.
        assertEquals(1, hit(s, 4, 10));
        assertEquals(Arrays.asList(null, item(Material.DIRT, 3)), inBox(s.player.getInventory().getItem(5)));
        for (PotionEffectType t : new PotionEffectType[] {PotionEffectType.REGENERATION, PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE}) {
            assertTrue(s.player.hasPotionEffect(t));
        }

        // The box totem is used up, so this killing blow must find the one in the ender chest.
        s.player.getEnderChest().setItem(0, totem());
        assertEquals(1, hit(s, 4, 10));
        assertNull(s.player.getEnderChest().getItem(0));
    }

    @Test
    void totemInABundleInAShulkerBoxIsUsed() throws Exception {
        Server s = Server.start(dir);
        ItemStack bundle = item(Material.BUNDLE, 1);
        BundleMeta bm = (BundleMeta) bundle.getItemMeta();
        bm.setItems(List.of(totem()));
        bundle.setItemMeta(bm);
        s.player.getInventory().setItem(5, box(bundle));
        assertEquals(1, hit(s, 4, 10));
        // The bundle stays in box slot 0 but is now empty.
        assertEquals(List.of(), ((BundleMeta) inBox(s.player.getInventory().getItem(5)).get(0).getItemMeta()).getItems());
    }

    @Test
    void noTotemAHeldOneOrANonLethalHitLeaveTheHitAlone() throws Exception {
        Server s = Server.start(dir);
        // With no totem anywhere the hit kills and health ends at 0.
        assertEquals(0, hit(s, 4, 10));

        s.player.getInventory().setItem(5, totem());
        // 20 - 4 = 16 is not lethal, so the inventory totem is left in place.
        assertEquals(16, hit(s, 20, 4));
        assertEquals(totem(), s.player.getInventory().getItem(5));

        s.player.getInventory().setItemInOffHand(totem());
        // With a totem in the off hand the plugin stands aside: health reaches 0 here and the slot
        // 5 totem is untouched.
        assertEquals(0, hit(s, 4, 10));
        assertEquals(totem(), s.player.getInventory().getItem(5));
    }

    @Test
    void enderChestSwitchedOffIsNotSearched() throws Exception {
        Server s = Server.start(dir, "inventory-totem-check-ender-chest: false");
        s.player.getEnderChest().setItem(0, totem());
        // With the setting off the ender chest totem is ignored and the player dies.
        assertEquals(0, hit(s, 4, 10));
        assertEquals(totem(), s.player.getEnderChest().getItem(0));
    }
}
