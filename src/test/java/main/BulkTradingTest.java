/*
 * Exercises bulk villager trading: selecting the same trade twice in a row while the merchant view
 * is open makes the plugin repeat that trade, paying from the wheat in the payment slot and in the
 * inventory. The number of trades is capped by the remaining uses and by the supply of a second
 * ingredient, and each trade adds uses and villager experience. Results beyond a stack of 64 are
 * dropped unless a setting turns that off. villager has to run before open, because open reads the
 * villager field, and select waits three ticks before the results are checked.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Views;

class BulkTradingTest {
    @TempDir
    Path dir;

    Server s;
    Villager v;

    /** A villager next to the player with one trade: wheat (and a second ingredient) for emeralds. */
    private MerchantRecipe villager(Server server, int wheat, ItemStack second, int emeralds, int uses, int maxUses) {
        s = server;
        v = s.world.spawn(new Location(s.world, 2, 64, 0), EntityType.VILLAGER);
        // Each trade gives the villager 2 experience with a 0.05 price multiplier, starting from
        // the given uses and maximum uses.
        MerchantRecipe r = new MerchantRecipe(Server.item(Material.EMERALD, emeralds), uses, maxUses, true, 2, 0.05f);
        r.addIngredient(Server.item(Material.WHEAT, wheat));
        if (second != null) r.addIngredient(second);
        v.setRecipe(0, r);
        return r;
    }

    /** Opens the villager's trades with a full stack of wheat paid in and the result shown; 100 more wheat in the inventory. */
    private Inventory open() {
        s.player.openInventory(Views.merchant(s.player, v));
        Inventory top = s.player.getOpenInventory().getTopInventory();
        top.setItem(0, Server.item(Material.WHEAT, 64));
        // The recipe's result is placed in slot 2, as the trade window shows it.
        top.setItem(2, v.getRecipe(0).getResult());
        s.player.getInventory().addItem(Server.item(Material.WHEAT, 100));
        return top;
    }

    private void select(int... trades) {
        for (int t : trades) s.host.selectTrade(s.player, t);
        s.tick(3);
    }

    @Test
    void sameTradeTwiceTradesAllTheWheatAndLevelsTheVillager() throws Exception {
        MerchantRecipe r = villager(Server.start(dir), 20, null, 1, 0, 16);
        open();
        select(0, 0);
        // 164 wheat at 20 per trade allow 8 trades: 8 emeralds, 4 wheat left over, 8 uses and 8 ×
        // 2 = 16 villager experience, which takes the villager to level 2.
        assertEquals(8, s.count(Material.EMERALD));
        assertEquals(4, s.count(Material.WHEAT));
        assertEquals(8, r.getUses());
        assertEquals(16, v.getVillagerExperience());
        assertEquals(2, v.getVillagerLevel());
    }

    @Test
    void oneSelectACloseBetweenOrAnotherTradeDoesNothing() throws Exception {
        MerchantRecipe r = villager(Server.start(dir), 20, null, 1, 0, 16);
        v.setRecipe(1, new MerchantRecipe(Server.item(Material.EMERALD, 1), 0, 16, true, 2, 0.05f));
        v.getRecipe(1).addIngredient(Server.item(Material.WHEAT, 10));
        open();
        // A single select, a close between the two selects, and two different trades in a row each
        // leave everything unchanged.
        select(0);
        s.player.closeInventory();
        open();
        select(0);
        select(1, 0);
        select(0, 1);
        assertEquals(0, s.count(Material.EMERALD));
        assertEquals(0, r.getUses() + v.getRecipe(1).getUses());
    }

    @Test
    void usesLeftOrTheSecondIngredientLimitTheTrades() throws Exception {
        // Starting at 14 of 16 uses allows only two trades, using 40 wheat, and with this setting
        // off the uses then read 16.
        MerchantRecipe r = villager(Server.start(dir, "villagers-reset-trade-cooldown: false"), 20, null, 1, 14, 16);
        open();
        select(0, 0);
        assertEquals(2, s.count(Material.EMERALD));
        assertEquals(164 - 40, s.count(Material.WHEAT) + s.player.getOpenInventory().getTopInventory().getItem(0).getAmount());
        assertEquals(16, r.getUses());

        r = villager(Server.start(dir.resolve("b")), 20, Server.item(Material.DIAMOND, 1), 1, 0, 16);
        open();
        s.player.getInventory().addItem(Server.item(Material.DIAMOND, 3));
        // Three diamonds as the second ingredient limit this to three trades even though the wheat
        // would cover eight.
        select(0, 0);
        assertEquals(3, s.count(Material.EMERALD));
        assertEquals(0, s.count(Material.DIAMOND));
        assertEquals(3, r.getUses());
    }

    @Test
    void overAStackOfResultsIsDroppedUnlessDropOver64IsOff() throws Exception {
        villager(Server.start(dir), 1, null, 1, 0, 16);
        open();
        select(0, 0);
        // 164 wheat at one each give 164 emeralds: 64 stay in the inventory and the other 100 are
        // dropped.
        assertEquals(64, s.count(Material.EMERALD));
        assertEquals(100, BulkCraftingTest.dropped(s, Material.EMERALD));

        villager(Server.start(dir.resolve("b"), "villagers-bulk-trading-drop-over-64: false"), 1, null, 1, 0, 16);
        open();
        select(0, 0);
        // With dropping turned off, all 164 emeralds are counted in the player's inventory.
        assertEquals(164, s.count(Material.EMERALD));
    }
}
