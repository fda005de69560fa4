/*
 * Checks the plugin's villager features. A main-hand right-click or opening the trade screen
 * clears the player's negative gossip and resets used trades. A golden apple on a weakened zombie
 * villager marks the player and finishes the cure with positive reputation. Converting zombie
 * villagers added to the world convert on the next tick, and a placed job site is claimed by the
 * nearest adult jobless villager. Helpers spawn entities at y 64, build gossip and used trades,
 * and place blocks with a BlockPlaceEvent.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SBlock;
import standin.Views;

class VillagersTest {
    @TempDir
    Path dir;

    /**
     * The generic return lets callers assign to Villager or ZombieVillager without a cast, and a
     * wrong target type throws ClassCastException at the call site.
     */
    private static <T> T spawn(Server s, double x, EntityType type) { return s.world.spawn(new Location(s.world, x, 64, 0.5), type); }

    /** A villager the player has wronged (major 10, minor 15 negative) with a used trade. */
    private static Villager wronged(Server s, int age) {
        Villager v = spawn(s, 1.5, EntityType.VILLAGER);
        // A negative age makes a baby and 0 an adult.
        v.setAge(age);
        gossip(s, v);
        v.setRecipe(0, usedTrade(2));
        return v;
    }

    private static void gossip(Server s, Villager v) {
        Reputation r = new Reputation();
        r.setReputation(ReputationType.MAJOR_NEGATIVE, 10);
        r.setReputation(ReputationType.MINOR_NEGATIVE, 15);
        v.setReputation(s.player.getUniqueId(), r);
    }

    private static MerchantRecipe usedTrade(int specialPrice) {
        // 5 uses of 12, experience reward on, 2 villager xp and a 0.05 price multiplier; with
        // demand 3 this is exactly what assertUsed expects.
        MerchantRecipe r = new MerchantRecipe(new ItemStack(Material.EMERALD), 5, 12, true, 2, 0.05f);
        r.addIngredient(new ItemStack(Material.WHEAT, 20));
        r.setDemand(3);
        r.setSpecialPrice(specialPrice);
        return r;
    }

    private static int rep(Server s, Villager v, ReputationType t) { return v.getReputation(s.player.getUniqueId()).getReputation(t); }

    private static void assertReset(MerchantRecipe r, int specialPrice) {
        // A reset trade has 0 uses, a use limit of Integer.MAX_VALUE and no demand, but keeps its
        // special price, even a negative one.
        assertEquals(List.of(0, Integer.MAX_VALUE, 0, specialPrice), List.of(r.getUses(), r.getMaxUses(), r.getDemand(), r.getSpecialPrice()));
    }

    private static void assertUsed(MerchantRecipe r) {
        assertEquals(List.of(5, 12, 3, 2), List.of(r.getUses(), r.getMaxUses(), r.getDemand(), r.getSpecialPrice()));
    }

    private static ZombieVillager weakened(Server s) {
        ZombieVillager zv = spawn(s, 1.5, EntityType.ZOMBIE_VILLAGER);
        // Weakness for 600 ticks at amplifier 0; the later test shows that without it the apple
        // cures nothing.
        zv.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 600, 0, false, true));
        return zv;
    }

    private static Villager villagerIn(Server s) {
        for (Entity e : s.world.getEntities()) if (e instanceof Villager v) return v;
        return null;
    }

    private static void place(Server s, int x, Material type) {
        // The state is read before setType so the event carries the replaced air as the previous
        // state.
        BlockState air = s.world.getBlockAt(x, 64, 0).getState();
        SBlock b = s.block(x, 64, 0, type);
        s.call(new BlockPlaceEvent(b, air, s.player));
    }

    @Test
    void rightClickAndOpeningTradesClearNegativeGossipAndResetTrades() throws Exception {
        Server s = Server.start(dir);
        Villager v = wronged(s, 0);
        v.setRecipe(1, usedTrade(-3));
        s.host.rightClickEntity(s.player, v, EquipmentSlot.HAND);
        assertEquals(0, rep(s, v, ReputationType.MAJOR_NEGATIVE));
        assertEquals(0, rep(s, v, ReputationType.MINOR_NEGATIVE));
        assertReset(v.getRecipe(0), 0);
        assertReset(v.getRecipe(1), -3);

        // Gossip and a used trade are put back so the second half proves that opening the trade
        // screen alone does the same after a tick.
        gossip(s, v);
        v.setRecipe(0, usedTrade(2));
        s.player.openInventory(Views.merchant(s.player, v));
        s.tick(1);
        assertEquals(0, rep(s, v, ReputationType.MAJOR_NEGATIVE));
        assertEquals(0, rep(s, v, ReputationType.MINOR_NEGATIVE));
        assertReset(v.getRecipe(0), 0);
    }

    @Test
    void goldenAppleCuresAWeakenedZombieVillagerNextTickWithFullReputation() throws Exception {
        Server s = Server.start(dir);
        ZombieVillager zv = weakened(s);
        s.player.getInventory().setItemInMainHand(new ItemStack(Material.GOLDEN_APPLE, 1));
        s.host.rightClickEntity(s.player, zv, EquipmentSlot.HAND);
        // The cure is recorded on the zombie villager under the plugin's zv_cure_player key as the
        // player's UUID text.
        assertEquals(s.player.getUniqueId().toString(),
                zv.getPersistentDataContainer().get(new NamespacedKey(s.plugin, "zv_cure_player"), PersistentDataType.STRING));
        assertSame(s.player, zv.getConversionPlayer());
        // One tick ends the conversion; the reputation is granted one tick after the villager
        // appears.
        s.tick(1);
        assertFalse(zv.isValid());
        Villager v = villagerIn(s);
        s.tick(1);
        assertEquals(20, rep(s, v, ReputationType.MAJOR_POSITIVE));
        assertEquals(25, rep(s, v, ReputationType.MINOR_POSITIVE));
    }

    @Test
    void convertingZombieVillagerAddedToTheWorldIsCutToOneTick() throws Exception {
        Server s = Server.start(dir);
        ZombieVillager zv = spawn(s, 1.5, EntityType.ZOMBIE_VILLAGER), idle = spawn(s, 3.5, EntityType.ZOMBIE_VILLAGER);
        // 3000 ticks of conversion are cut to one, while the idle one, never converting, is not
        // started.
        zv.setConversionTime(3000);
        s.call(new EntityAddToWorldEvent(zv));
        s.call(new EntityAddToWorldEvent(idle));
        s.tick(1);
        assertFalse(zv.isValid());
        assertTrue(idle.isValid());
        assertFalse(idle.isConverting());
    }

    @Test
    void jobSiteClaimsTheNearestAdultJoblessVillagerInRange() throws Exception {
        Server s = Server.start(dir);
        // From the composter's centre at x 0.5, near is 1.0 away and farther 1.4; measured to the
        // block corner at x 0 the order would flip.
        Villager near = spawn(s, 1.5, EntityType.VILLAGER), farther = spawn(s, -0.9, EntityType.VILLAGER);
        place(s, 0, Material.COMPOSTER);
        s.tick(1);
        // The memory holds the block's corner location, not its centre.
        assertEquals(new Location(s.world, 0, 64, 0), near.getMemory(MemoryKey.POTENTIAL_JOB_SITE));
        assertNull(farther.getMemory(MemoryKey.POTENTIAL_JOB_SITE));
    }

    @Test
    void babyOffHandAndResetSwitchedOffKeepGossipOrTrades() throws Exception {
        Server s = Server.start(dir, "villagers-reset-trade-cooldown: false");
        Villager baby = wronged(s, -24000);
        // A baby keeps its gossip even on a main-hand click.
        s.host.rightClickEntity(s.player, baby, EquipmentSlot.HAND);
        assertEquals(10, rep(s, baby, ReputationType.MAJOR_NEGATIVE));

        Villager adult = wronged(s, 0);
        // An off-hand click changes nothing, while the main-hand click that follows clears gossip
        // even with trade reset off.
        s.host.rightClickEntity(s.player, adult, EquipmentSlot.OFF_HAND);
        assertEquals(10, rep(s, adult, ReputationType.MAJOR_NEGATIVE));
        s.host.rightClickEntity(s.player, adult, EquipmentSlot.HAND);
        assertEquals(0, rep(s, adult, ReputationType.MAJOR_NEGATIVE));
        s.player.openInventory(Views.merchant(s.player, adult));
        s.tick(1);
        // With the reset setting off the trade keeps its used values.
        assertUsed(adult.getRecipe(0));
    }

    @Test
    void noWeaknessNoCureAndAMarkAloneNamesTheCurer() throws Exception {
        Server s = Server.start(dir);
        ZombieVillager zv = spawn(s, 1.5, EntityType.ZOMBIE_VILLAGER);
        s.player.getInventory().setItemInMainHand(new ItemStack(Material.GOLDEN_APPLE, 1));
        s.host.rightClickEntity(s.player, zv, EquipmentSlot.HAND);
        // Without weakness the apple neither marks the zombie villager nor names a conversion
        // player.
        s.tick(1);
        assertTrue(zv.isValid());
        assertNull(zv.getConversionPlayer());
        assertNull(zv.getPersistentDataContainer().get(new NamespacedKey(s.plugin, "zv_cure_player"), PersistentDataType.STRING));

        zv.getPersistentDataContainer().set(new NamespacedKey(s.plugin, "zv_cure_player"), PersistentDataType.STRING,
                s.player.getUniqueId().toString());
        Villager v = spawn(s, 1.5, EntityType.VILLAGER);
        // A mark set by hand plus a CURED transform, with no conversion player, is enough to
        // reward the player a tick later.
        s.call(new EntityTransformEvent(zv, List.of(v), EntityTransformEvent.TransformReason.CURED));
        s.tick(1);
        assertEquals(20, rep(s, v, ReputationType.MAJOR_POSITIVE));
        assertEquals(25, rep(s, v, ReputationType.MINOR_POSITIVE));
    }

    @Test
    void jobSiteLeavesBabiesEmployedAndFarVillagersAlone() throws Exception {
        Server s = Server.start(dir);
        Villager baby = spawn(s, 1.5, EntityType.VILLAGER), employed = spawn(s, -0.5, EntityType.VILLAGER),
                far = spawn(s, 2.5, EntityType.VILLAGER);
        baby.setAge(-24000);
        employed.setProfession(Villager.Profession.MASON);
        place(s, 0, Material.COMPOSTER);
        s.tick(1);
        // The baby is too young, the mason already has a job, and far is 2.0 from the composter's
        // centre, farther than where near was claimed.
        for (Villager v : List.of(baby, employed, far)) assertNull(v.getMemory(MemoryKey.POTENTIAL_JOB_SITE));
    }
}
