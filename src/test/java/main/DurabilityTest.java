/*
 * Checks that an item at its last durability point is kept from breaking in survival play. Mining,
 * attacking and shooting with such a tool are cancelled. Wear that would take a tool to zero is
 * cancelled and leaves it at one point. Armor at one point is left whole when the wearer is hit.
 * Creative and spectator players, unbreakable items, and armor with `prevent-armor-break` off are
 * not protected.
 */
package main;

import static main.Server.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SBlock;

class DurabilityTest {
    @TempDir
    Path dir;

    /** An item with the given durability left. */
    private static ItemStack worn(Material type, int left) {
        ItemStack it = item(type, 1);
        Damageable d = (Damageable) it.getItemMeta();
        // Damage is max durability minus what is left. For a diamond pickaxe (1561) with 1 left,
        // that is 1560.
        d.setDamage(type.getMaxDurability() - left);
        it.setItemMeta(d);
        return it;
    }

    private static int damageOf(ItemStack it) { return ((Damageable) it.getItemMeta()).getDamage(); }

    private static boolean mineCancelled(Server s) {
        // Each call places fresh stone at (2, 64, 0) and fires the damage event with the current
        // main-hand item.
        return s.call(new BlockDamageEvent(s.player, s.block(2, 64, 0, Material.STONE), s.player.getInventory().getItemInMainHand())).isCancelled();
    }

    private static boolean wearCancelled(Server s, ItemStack it, int damage) {
        return s.call(new PlayerItemDamageEvent(s.player, it, damage)).isCancelled();
    }

    /** The player, wearing a chestplate with 1 point left and a new helmet, takes 4 damage; answers the chestplate worn afterwards. */
    private static ItemStack hitWithChestplateAtOne(Server s) {
        s.player.setHealth(20);
        // Player inventory slots 38 and 39 are the chestplate and helmet.
        s.player.getInventory().setItem(38, worn(Material.DIAMOND_CHESTPLATE, 1));
        s.player.getInventory().setItem(39, item(Material.DIAMOND_HELMET, 1));
        s.player.damage(4, new DamageSource(null));
        assertEquals(16, s.player.getHealth());
        return s.player.getInventory().getItem(38);
    }

    @Test
    void toolAtItsLastPointStopsAndArmorAtItsLastPointIsTakenOffForTheHit() throws Exception {
        Server s = Server.start(dir);
        s.player.getInventory().setItemInMainHand(worn(Material.DIAMOND_PICKAXE, 1));
        assertTrue(mineCancelled(s));
        SBlock stone = s.world.getBlockAt(2, 64, 0);
        // The block break is refused as well, and the stone stays.
        assertFalse(s.host.breakBlock(s.player, stone));
        assertEquals(Material.STONE, stone.getType());

        ItemStack pick = worn(Material.DIAMOND_PICKAXE, 6);
        // 6 left, 10 wear: the wear is cancelled and damage is set to 1560. That is 1561 - 1, so
        // one point remains.
        assertTrue(wearCancelled(s, pick, 10));
        assertEquals(1560, damageOf(pick));

        assertEquals(worn(Material.DIAMOND_CHESTPLATE, 1), hitWithChestplateAtOne(s));
        assertEquals(0, damageOf(s.player.getInventory().getItem(39))); // all armor was off for the hit
    }

    @Test
    void toolAtItsLastPointCannotHitOrShootOneWithTwoLeftWorks() throws Exception {
        Server s = Server.start(dir);
        Entity cow = s.world.spawn(new Location(s.world, 1.5, 64, 0.5), EntityType.COW);
        for (int left = 1; left <= 2; left++) {
            s.player.getInventory().setItemInMainHand(worn(Material.DIAMOND_PICKAXE, left));
            // Only the one-point round must be cancelled. With two left, the hit, the shot and the
            // mining all go through.
            boolean last = left == 1;
            assertEquals(last, s.call(new EntityDamageByEntityEvent(s.player, cow, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                    new DamageSource(s.player), 5)).isCancelled());
            assertEquals(last, s.call(new EntityShootBowEvent(s.player, worn(Material.BOW, left))).isCancelled());
            assertEquals(last, mineCancelled(s));
        }
        ItemStack pick = worn(Material.DIAMOND_PICKAXE, 2);
        assertFalse(wearCancelled(s, pick, 1));
        // A 1-point wear on a 2-left pick is allowed, and the event leaves its damage at 1559.
        assertEquals(1559, damageOf(pick));
    }

    @Test
    void creativeAndSpectatorPlayersAreLeftToVanilla() throws Exception {
        Server s = Server.start(dir);
        for (GameMode mode : new GameMode[] {GameMode.CREATIVE, GameMode.SPECTATOR}) {
            s.player.setGameMode(mode);
            s.player.getInventory().setItemInMainHand(worn(Material.DIAMOND_PICKAXE, 1));
            assertFalse(mineCancelled(s));
            assertFalse(wearCancelled(s, worn(Material.DIAMOND_PICKAXE, 1), 1));
            // Null means the one-point chestplate broke from the hit.
            assertNull(hitWithChestplateAtOne(s));
        }
    }

    @Test
    void withArmorProtectionOffArmorBreaksButToolsStillStop() throws Exception {
        Server s = Server.start(dir, "prevent-armor-break: false");
        assertNull(hitWithChestplateAtOne(s));
        // Tools are still protected with armor protection off.
        assertTrue(wearCancelled(s, worn(Material.DIAMOND_PICKAXE, 1), 1));
    }

    @Test
    void unbreakableItemIsNotStopped() throws Exception {
        Server s = Server.start(dir);
        ItemStack pick = worn(Material.DIAMOND_PICKAXE, 1);
        Damageable d = (Damageable) pick.getItemMeta();
        d.setUnbreakable(true);
        pick.setItemMeta(d);
        s.player.getInventory().setItemInMainHand(pick);
        // An unbreakable pick at one point can mine and take wear.
        assertFalse(mineCancelled(s));
        assertFalse(wearCancelled(s, pick, 1));
    }
}
