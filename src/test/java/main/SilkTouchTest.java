/*
 * Checks that breaking a container, spawner or crop with a silk touch pickaxe puts the results
 * into the player's inventory instead of dropping item entities. It also checks when breaking is
 * left to the game. Helpers give the player a pickaxe with or without silk touch, place a filled
 * container or a spawner, and list item entities in the world. Settings passed to Server.start
 * cover the blacklist, the spawn egg amount and creative mode.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.TrialSpawner;
import org.bukkit.block.data.Ageable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SBlock;

class SilkTouchTest {
    @TempDir
    Path dir;

    @Test
    void chestShulkerBoxAndSpawnerComeToTheInventory() throws Exception {
        Server s = Server.start(dir);
        silkPickaxe(s, true);
        s.host.breakBlock(s.player, container(s, 2, Material.CHEST, Material.COBBLESTONE, 10));
        assertEquals(List.of(), droppedItems(s));
        // The items are held back: after two ticks there is no chest, and after one more tick the
        // chest and all 10 cobblestone arrive.
        s.tick(2);
        assertEquals(0, s.count(Material.CHEST));
        s.tick(1);
        assertEquals(1, s.count(Material.CHEST));
        assertEquals(10, s.count(Material.COBBLESTONE));

        // A shulker box keeps its contents inside the item, so the diamonds are checked in the
        // box's stored state and none are loose.
        s.host.breakBlock(s.player, container(s, 4, Material.SHULKER_BOX, Material.DIAMOND, 3));
        assertEquals(List.of(), droppedItems(s));
        s.tick(3);
        // Slot 3 is free for the box because the pickaxe holds slot 0 and the chest and
        // cobblestone from above took slots 1 and 2.
        ItemStack box = s.player.getInventory().getItem(3);
        assertEquals(Material.SHULKER_BOX, box.getType());
        ShulkerBox state = (ShulkerBox) ((BlockStateMeta) box.getItemMeta()).getBlockState();
        assertEquals(new ItemStack(Material.DIAMOND, 3), state.getInventory().getItem(0));
        assertEquals(0, s.count(Material.DIAMOND));

        // The spawner is checked without ticking, so it arrives during the break itself, together
        // with one egg of the spawned creature.
        s.host.breakBlock(s.player, spawner(s, 6, EntityType.SKELETON));
        assertEquals(1, s.count(Material.SPAWNER));
        assertEquals(1, s.count(Material.SKELETON_SPAWN_EGG));
        assertEquals(List.of(), droppedItems(s));
    }

    @Test
    void aRipeCropGivesAllItsDropsNotOneItemOfItsBlock() throws Exception {
        Server s = Server.start(dir);
        silkPickaxe(s, true);
        SBlock wheat = s.block(2, 64, 0, Material.WHEAT);
        Ageable ripe = (Ageable) wheat.getBlockData();
        // Age 7 is ripe wheat; with silk touch a ripe crop still gives its normal drops, here 1
        // wheat and 2 seeds.
        ripe.setAge(7);
        wheat.setBlockData(ripe);
        s.host.breakBlock(s.player, wheat);
        s.tick(3);
        assertEquals(1, s.count(Material.WHEAT));
        assertEquals(2, s.count(Material.WHEAT_SEEDS));
        assertEquals(List.of(), droppedItems(s));
    }

    @Test
    void noSilkTouchBlacklistedCreativeLeftToVanillaNoEggs() throws Exception {
        // The blacklist names CHEST only, and an egg amount of 0 gives the spawner without an egg.
        Server s = Server.start(dir, "silk-touch-recover-blacklist: [CHEST]", "silk-touch-spawner-egg-amount: 0");
        // Without silk touch the barrel and its cobblestone drop on the ground as usual.
        silkPickaxe(s, false);
        s.host.breakBlock(s.player, container(s, 2, Material.BARREL, Material.COBBLESTONE, 10));
        s.tick(3);
        assertEquals(List.of(Material.BARREL, Material.COBBLESTONE), droppedItems(s));
        assertEquals(0, s.count(Material.BARREL) + s.count(Material.COBBLESTONE));

        silkPickaxe(s, true);
        s.host.breakBlock(s.player, container(s, 4, Material.CHEST, Material.COBBLESTONE, 10));
        // The blacklisted chest drops too, so the list now holds both breaks' items in spawn
        // order.
        assertEquals(List.of(Material.BARREL, Material.COBBLESTONE, Material.CHEST, Material.COBBLESTONE), droppedItems(s));
        s.host.breakBlock(s.player, spawner(s, 8, EntityType.SKELETON));
        assertEquals(1, s.count(Material.SPAWNER));
        assertEquals(0, s.count(Material.SKELETON_SPAWN_EGG));
        // Creative without silk-touch-recover-allow-creative adds nothing to the inventory; the
        // chest count is 0 because the blacklisted chest dropped.
        s.player.setGameMode(GameMode.CREATIVE);
        s.host.breakBlock(s.player, container(s, 6, Material.BARREL, Material.COBBLESTONE, 10));
        s.tick(3);
        assertEquals(0, s.count(Material.CHEST) + s.count(Material.BARREL) + s.count(Material.COBBLESTONE));
    }

    @Test
    void creativeWithTheSettingEnderChestOtherDropsTrialSpawner() throws Exception {
        Server s = Server.start(dir, "silk-touch-recover-allow-creative: true");
        s.player.setGameMode(GameMode.CREATIVE);
        silkPickaxe(s, true);
        s.player.getEnderChest().addItem(new ItemStack(Material.DIAMOND, 5));
        // An ender chest comes back as the block alone; the 5 diamonds stay in the player's ender
        // chest inventory.
        s.host.breakBlock(s.player, s.block(2, 64, 0, Material.ENDER_CHEST));
        s.host.breakBlock(s.player, container(s, 4, Material.CHEST, Material.COBBLESTONE, 10));
        s.world.dropItem(new Location(s.world, 4.5, 64.5, 0.5), new ItemStack(Material.DIRT));
        s.world.dropItem(new Location(s.world, 12.5, 64.5, 0.5), new ItemStack(Material.COBBLESTONE));
        // Only the two items dropped by hand are listed, so neither break created an item entity.
        assertEquals(List.of(Material.DIRT, Material.COBBLESTONE), droppedItems(s));
        s.tick(3);
        assertEquals(1, s.count(Material.ENDER_CHEST));
        assertEquals(0, s.count(Material.DIAMOND));
        assertEquals(new ItemStack(Material.DIAMOND, 5), s.player.getEnderChest().getItem(0));
        assertEquals(1, s.count(Material.CHEST));
        assertEquals(10, s.count(Material.COBBLESTONE));

        SBlock trial = s.block(6, 64, 0, Material.TRIAL_SPAWNER);
        TrialSpawner state = (TrialSpawner) trial.getState();
        state.getNormalConfiguration().setSpawnedType(EntityType.ZOMBIE);
        state.getOminousConfiguration().setSpawnedType(EntityType.SKELETON);
        state.setOminous(true);
        // update(true, false) forces the state onto the block without physics. The normal
        // configuration spawns zombies and the ominous one skeletons, so the single skeleton egg
        // shows that the ominous configuration decides the egg.
        state.update(true, false);
        s.host.breakBlock(s.player, trial);
        assertEquals(1, s.count(Material.TRIAL_SPAWNER));
        assertEquals(0, s.count(Material.ZOMBIE_SPAWN_EGG));
        assertEquals(1, s.count(Material.SKELETON_SPAWN_EGG));
    }

    private static void silkPickaxe(Server s, boolean silk) {
        ItemStack pick = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemMeta m = pick.getItemMeta();
        // The true flag lets addEnchant ignore level limits.
        if (silk) m.addEnchant(Enchantment.SILK_TOUCH, 1, true);
        pick.setItemMeta(m);
        s.player.getInventory().setItemInMainHand(pick);
    }

    private static SBlock container(Server s, int x, Material type, Material content, int amount) {
        SBlock b = s.block(x, 64, 0, type);
        ((Container) b.getState()).getInventory().addItem(new ItemStack(content, amount));
        return b;
    }

    private static SBlock spawner(Server s, int x, EntityType creature) {
        SBlock b = s.block(x, 64, 0, Material.SPAWNER);
        CreatureSpawner state = (CreatureSpawner) b.getState();
        state.setSpawnedType(creature);
        // Without update the spawned type stays on the snapshot and the block keeps its old
        // creature.
        state.update(true, false);
        return b;
    }

    private static List<Material> droppedItems(Server s) {
        // Types come in world entity order, which the ordered list assertions depend on.
        return s.world.getEntities().stream().filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack().getType()).toList();
    }
}
