/*
 * Exercises the plugin's animal handling on a fresh Server for each test. Feeding an adult that is
 * not in love costs a configurable number of breed items, taken from the hand, then inventory
 * slots, then bundles, then shulker boxes. The right-click is cancelled and love mode arrives one
 * tick later. Bred babies and chicks hatched from eggs grow up on the next tick, and a right-click
 * tames a wolf unless the player is a spectator. Each test spawns its animals through spawn and
 * reads the outcome only after s.tick(1), because several effects are applied on the following
 * tick rather than inside the event.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnimalsTest {
    @TempDir
    Path dir;

    /**
     * The type parameter is inferred from the assignment target, so callers receive Animals,
     * Tameable or Chicken without a cast; every entity spawns at the same point (1.5, 64, 0.5).
     */
    private static <T> T spawn(Server s, EntityType type) { return s.world.spawn(new Location(s.world, 1.5, 64, 0.5), type); }

    /**
     * Returns whether the right-click ended up cancelled: the tests read true as the plugin
     * handling the feeding and false as the click being left to vanilla.
     */
    private static boolean feed(Server s, Animals animal, EquipmentSlot hand) {
        return s.host.rightClickEntity(s.player, animal, hand).isCancelled();
    }

    private static ItemStack wheat(int n) { return Server.item(Material.WHEAT, n); }

    /**
     * An empty slot comes back as null, which is counted as zero items.
     */
    private static int amount(ItemStack it) { return it == null ? 0 : it.getAmount(); }

    @Test
    void feedingACowCostsTwoWheatFromTheHandAndPutsItInLove() throws Exception {
        Server s = Server.start(dir);
        Animals cow = spawn(s, EntityType.COW);
        s.player.getInventory().setItemInMainHand(wheat(5));
        // With default settings a feeding costs two wheat, so the five in hand drop to three.
        assertTrue(feed(s, cow, EquipmentSlot.HAND));
        assertEquals(3, s.player.getInventory().getItemInMainHand().getAmount());
        // Love mode is not set during the click itself, only on the next tick.
        assertFalse(cow.isLoveMode());
        s.tick(1);
        // After the tick the cow has 600 love-mode ticks, and the feeding player is recorded as
        // the breed cause.
        assertEquals(600, cow.getLoveModeTicks());
        assertEquals(s.player.getUniqueId(), cow.getBreedCause());
    }

    @Test
    void bredCalfGrowsUpNextTickAndParentsLeaveLoveMode() throws Exception {
        Server s = Server.start(dir);
        Animals calf = spawn(s, EntityType.COW), mom = spawn(s, EntityType.COW), dad = spawn(s, EntityType.COW);
        // An age of -24000 makes the first cow a calf, which is then passed to the breed event as
        // the child.
        calf.setAge(-24000);
        mom.setLoveModeTicks(600);
        dad.setLoveModeTicks(600);
        s.call(new EntityBreedEvent(calf, mom, dad));
        // The calf stays a baby until the tick runs.
        assertFalse(calf.isAdult());
        s.tick(1);
        assertTrue(calf.isAdult());
        // Both parents have their love mode cleared to zero one tick after the breed event.
        assertEquals(0, mom.getLoveModeTicks());
        assertEquals(0, dad.getLoveModeTicks());
    }

    @Test
    void rightClickTamesAWolfButNotForASpectator() throws Exception {
        Server s = Server.start(dir);
        Tameable wolf = spawn(s, EntityType.WOLF), other = spawn(s, EntityType.WOLF);
        s.host.rightClickEntity(s.player, wolf, EquipmentSlot.HAND);
        assertTrue(wolf.isTamed());
        assertSame(s.player, wolf.getOwner());

        // Once the player is a spectator, the same click leaves the second wolf untamed and
        // without an owner.
        s.player.setGameMode(GameMode.SPECTATOR);
        s.host.rightClickEntity(s.player, other, EquipmentSlot.HAND);
        assertFalse(other.isTamed());
        assertNull(other.getOwner());
    }

    @Test
    void chickFromAnEggGrowsUpNextTickOthersStayBabies() throws Exception {
        Server s = Server.start(dir);
        Chicken egg = spawn(s, EntityType.CHICKEN), natural = spawn(s, EntityType.CHICKEN);
        egg.setAge(-24000);
        natural.setAge(-24000);
        // Both chicks start at the same baby age, so only the spawn reason separates them: EGG
        // grows up, NATURAL does not.
        s.call(new CreatureSpawnEvent(egg, CreatureSpawnEvent.SpawnReason.EGG));
        s.call(new CreatureSpawnEvent(natural, CreatureSpawnEvent.SpawnReason.NATURAL));
        s.tick(1);
        assertTrue(egg.isAdult());
        assertFalse(natural.isAdult());
    }

    @Test
    void costIsTakenFromHandThenSlotsThenBundleThenShulkerBox() throws Exception {
        // With a multiplier of 3.5 this feeding costs four wheat: one from the hand, one from slot
        // 30, the single one in the bundle in slot 10 and one of the box's three, which leaves two
        // in the box.
        Server s = Server.start(dir, "fuel-cost-multiplier: 3.5");
        Animals cow = spawn(s, EntityType.COW);
        ItemStack bundle = Server.item(Material.BUNDLE, 1);
        BundleMeta bm = (BundleMeta) bundle.getItemMeta();
        bm.setItems(List.of(wheat(1)));
        bundle.setItemMeta(bm);
        ItemStack box = Server.item(Material.SHULKER_BOX, 1);
        BlockStateMeta sm = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) sm.getBlockState();
        state.getInventory().addItem(wheat(3));
        sm.setBlockState(state);
        box.setItemMeta(sm);
        s.player.getInventory().setItemInMainHand(wheat(1));
        // The box and bundle sit in lower slots than the loose wheat in slot 30, yet the box is
        // the only source left partly full, matching the order hand, slots, bundle, box.
        s.player.getInventory().setItem(20, box);
        s.player.getInventory().setItem(10, bundle);
        s.player.getInventory().setItem(30, wheat(1));

        assertTrue(feed(s, cow, EquipmentSlot.HAND));
        // s.count sees only loose stacks, because it reads zero here even though the box still
        // holds two wheat.
        assertEquals(0, s.count(Material.WHEAT));
        assertTrue(((BundleMeta) s.player.getInventory().getItem(10).getItemMeta()).getItems().isEmpty());
        ShulkerBox left = (ShulkerBox) ((BlockStateMeta) s.player.getInventory().getItem(20).getItemMeta()).getBlockState();
        assertEquals(2, amount(left.getInventory().getItem(0)));
        s.tick(1);
        assertTrue(cow.isLoveMode());
    }

    @Test
    void tooFewItemsCancelsAndTakesNothing() throws Exception {
        // A multiplier of 3 with shulker boxes turned off leaves only two reachable wheat, since
        // the box's five do not count, so the click is cancelled, nothing is taken and no love
        // mode follows.
        Server s = Server.start(dir, "fuel-cost-multiplier: 3", "animals-feed-use-shulkers: false");
        Animals cow = spawn(s, EntityType.COW);
        ItemStack box = Server.item(Material.SHULKER_BOX, 1);
        BlockStateMeta sm = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) sm.getBlockState();
        state.getInventory().addItem(wheat(5));
        sm.setBlockState(state);
        box.setItemMeta(sm);
        s.player.getInventory().setItemInMainHand(wheat(1));
        s.player.getInventory().setItem(9, wheat(1));
        s.player.getInventory().setItem(10, box);

        assertTrue(feed(s, cow, EquipmentSlot.HAND));
        assertEquals(2, s.count(Material.WHEAT));
        s.tick(1);
        assertFalse(cow.isLoveMode());
    }

    @Test
    void babiesAnimalsInLoveAndACostOfOneAreLeftToVanilla() throws Exception {
        Server s = Server.start(dir);
        Animals calf = spawn(s, EntityType.COW), inLove = spawn(s, EntityType.COW);
        calf.setAge(-24000);
        inLove.setLoveModeTicks(100);
        s.player.getInventory().setItemInMainHand(wheat(5));
        // A calf and a cow already in love are both left to vanilla: the click is not cancelled
        // and all five wheat stay.
        assertFalse(feed(s, calf, EquipmentSlot.HAND));
        assertFalse(feed(s, inLove, EquipmentSlot.HAND));
        assertEquals(5, s.player.getInventory().getItemInMainHand().getAmount());

        // A multiplier of 1 makes the cost a single item, which the plugin also leaves to vanilla.
        Server one = Server.start(dir.resolve("one"), "fuel-cost-multiplier: 1");
        Animals cow = spawn(one, EntityType.COW);
        one.player.getInventory().setItemInMainHand(wheat(5));
        assertFalse(feed(one, cow, EquipmentSlot.HAND));
        assertEquals(5, one.player.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void creativePlayerPaysNothing() throws Exception {
        Server s = Server.start(dir);
        Animals cow = spawn(s, EntityType.COW);
        s.player.setGameMode(GameMode.CREATIVE);
        s.player.getInventory().setItemInMainHand(wheat(1));
        // A creative player holding only one wheat, less than the default cost of two, still gets
        // the cow into love mode and keeps the wheat.
        assertTrue(feed(s, cow, EquipmentSlot.HAND));
        assertEquals(1, s.player.getInventory().getItemInMainHand().getAmount());
        s.tick(1);
        assertEquals(600, cow.getLoveModeTicks());
    }

    @Test
    void offHandFeedsOnlyWhenTheMainHandHoldsNoBreedItem() throws Exception {
        Server s = Server.start(dir);
        Animals cow = spawn(s, EntityType.COW);
        s.player.getInventory().setItemInMainHand(wheat(5));
        s.player.getInventory().setItemInOffHand(wheat(5));
        // With wheat in the main hand, an off-hand click is ignored and all ten wheat stay in
        // place.
        assertFalse(feed(s, cow, EquipmentSlot.OFF_HAND));
        assertEquals(10, s.count(Material.WHEAT));

        s.player.getInventory().setItemInMainHand(Server.item(Material.DIRT, 1));
        // Once the main hand holds dirt, the off hand pays the usual two: five becomes three.
        assertTrue(feed(s, cow, EquipmentSlot.OFF_HAND));
        assertEquals(3, s.player.getInventory().getItemInOffHand().getAmount());
    }
}
