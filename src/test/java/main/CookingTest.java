/*
 * Checks instant cooking for furnaces, smokers and blast furnaces. A cancelled `FurnaceBurnEvent`
 * or a `FurnaceStartSmeltEvent` leads, on the next tick, to cooking as many items as the burn time
 * pays for, with leftover burn time kept. Brewing stands and campfires get a total time of 1. The
 * helpers register iron and beef recipes, build furnace-like blocks with set input, fuel and
 * result, and compare all three slots plus burn time. In these tests a furnace item costs 400 burn
 * ticks (a 1600-tick coal pays 4). Smoker and blast furnace items cost 200 (an 800-tick coal pays
 * 4).
 */
package main;

import static main.Server.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Furnace;
import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.event.block.CampfireStartEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.SmokingRecipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SBlock;

class CookingTest {
    @TempDir
    Path dir;

    /** Adds the vanilla iron (furnace 200 ticks, blast furnace 100) and beef (smoker 100) recipes; answers the furnace's. */
    static FurnaceRecipe addRecipes() {
        // A cook time of 200 for the furnace. The blasting and smoking recipes below use 100.
        FurnaceRecipe iron = new FurnaceRecipe(NamespacedKey.minecraft("iron_ingot_from_smelting_iron_ore"),
                item(Material.IRON_INGOT, 1), new RecipeChoice.MaterialChoice(Material.IRON_ORE), 0.7f, 200);
        Bukkit.addRecipe(iron);
        Bukkit.addRecipe(new BlastingRecipe(NamespacedKey.minecraft("iron_ingot_from_blasting_iron_ore"),
                item(Material.IRON_INGOT, 1), new RecipeChoice.MaterialChoice(Material.IRON_ORE), 0.7f, 100));
        Bukkit.addRecipe(new SmokingRecipe(NamespacedKey.minecraft("cooked_beef_from_smoking"),
                item(Material.COOKED_BEEF, 1), new RecipeChoice.MaterialChoice(Material.BEEF), 0.35f, 100));
        // Returned so tests can build a `FurnaceStartSmeltEvent` for the iron recipe.
        return iron;
    }

    /** A furnace-like block at (x, 64, 0) holding input, fuel and result. */
    static SBlock furnace(Server s, int x, Material type, ItemStack input, ItemStack fuel, ItemStack result) {
        SBlock b = s.block(x, 64, 0, type);
        Furnace f = (Furnace) b.getState();
        // A null stack leaves that slot empty. Tests pass null for the result slot to start with
        // no output.
        f.getInventory().setSmelting(input);
        f.getInventory().setFuel(fuel);
        f.getInventory().setResult(result);
        return b;
    }

    static Furnace state(SBlock b) { return (Furnace) b.getState(); }

    static void assertSlots(SBlock b, ItemStack input, ItemStack fuel, ItemStack result, int burnTime) {
        // `getContents` lists input, fuel, result in that order, with null for an empty slot.
        assertEquals(Arrays.asList(input, fuel, result), Arrays.asList(state(b).getInventory().getContents()));
        assertEquals(burnTime, state(b).getBurnTime());
    }

    /** Fires FurnaceBurnEvent for a coal, with the burn time the server reports (half in a smoker or blast furnace). */
    private static SBlock burn(Server s, SBlock b) {
        // Coal reports 1600 ticks in a plain furnace and half that in the other two types.
        int ticks = b.getType() == Material.FURNACE ? 1600 : 800;
        // The event must come back cancelled, and the cooking is then expected after the one tick
        // that follows.
        assertTrue(s.call(new FurnaceBurnEvent(b, item(Material.COAL, 1), ticks)).isCancelled());
        s.tick(1);
        return b;
    }

    @Test
    void furnaceCooksWhatItsCoalPaysForOnTheNextTick() throws Exception {
        Server s = Server.start(dir);
        addRecipes();
        SBlock f = furnace(s, 2, Material.FURNACE, item(Material.IRON_ORE, 10), item(Material.COAL, 2), null);
        assertTrue(s.call(new FurnaceBurnEvent(f, item(Material.COAL, 1), 1600)).isCancelled());
        // Right after the event nothing has moved yet. Fuel is still 2 and the burn time is 0.
        assertSlots(f, item(Material.IRON_ORE, 10), item(Material.COAL, 2), null, 0);
        s.tick(1);
        // Two coals give 3200 ticks. At 400 each that pays 8 ingots, leaving 2 ore, no fuel and no
        // burn time.
        assertSlots(f, item(Material.IRON_ORE, 2), null, item(Material.IRON_INGOT, 8), 0);
    }

    @Test
    void brewingStandFinishesAtOnce() throws Exception {
        Server s = Server.start(dir);
        assertEquals(1, s.call(new BrewingStartEvent(s.block(2, 64, 0, Material.BREWING_STAND), 400)).getBrewingTime());
    }

    @Test
    void campfireFinishesAtOnce() throws Exception {
        Server s = Server.start(dir);
        assertEquals(1, s.call(new CampfireStartEvent(s.block(2, 64, 0, Material.CAMPFIRE), 600)).getTotalCookTime());
    }

    @Test
    void smokerAndBlastFurnaceCookWithTheirOwnRecipes() throws Exception {
        Server s = Server.start(dir);
        addRecipes();
        // Smoker: two coals at 800 give 1600 ticks. At 200 each that cooks 8 beef.
        burn(s, furnace(s, 2, Material.SMOKER, item(Material.BEEF, 10), item(Material.COAL, 2), null));
        assertSlots(s.world.getBlockAt(2, 64, 0), item(Material.BEEF, 2), null, item(Material.COOKED_BEEF, 8), 0);
        burn(s, furnace(s, 3, Material.BLAST_FURNACE, item(Material.IRON_ORE, 10), item(Material.COAL, 2), null));
        assertSlots(s.world.getBlockAt(3, 64, 0), item(Material.IRON_ORE, 2), null, item(Material.IRON_INGOT, 8), 0);
    }

    @Test
    void burnTimeLeftIsSpentFirstAndWhatACoalLeavesOverIsKept() throws Exception {
        Server s = Server.start(dir);
        FurnaceRecipe iron = addRecipes();
        // lit, coal never seen burning: only the 1000 ticks left pay (2 items at 400)
        SBlock lit = furnace(s, 2, Material.FURNACE, item(Material.IRON_ORE, 10), item(Material.COAL, 1), null);
        Furnace st = state(lit);
        // Writes the remaining burn time into the block. `update(true, false)` forces it without
        // physics.
        st.setBurnTime((short) 1000);
        st.update(true, false);
        // The event's total cook time is expected to stay the recipe's 200.
        assertEquals(200, s.call(new FurnaceStartSmeltEvent(lit, iron)).getTotalCookTime());
        s.tick(1);
        // 1000 ticks pay 2 items at 400, which leaves 200 ticks and the unburnt coal.
        assertSlots(lit, item(Material.IRON_ORE, 8), item(Material.COAL, 1), item(Material.IRON_INGOT, 2), 200);
        // once a coal has burnt its ticks are known: 500 left + 1600 pay 5 items (2000), 100 left over
        burn(s, furnace(s, 3, Material.FURNACE, item(Material.IRON_ORE, 1), item(Material.COAL, 1), null));
        SBlock next = furnace(s, 4, Material.FURNACE, item(Material.IRON_ORE, 10), item(Material.COAL, 1), null);
        st = state(next);
        st.setBurnTime((short) 500);
        st.update(true, false);
        s.call(new FurnaceStartSmeltEvent(next, iron));
        s.tick(1);
        assertSlots(next, item(Material.IRON_ORE, 5), null, item(Material.IRON_INGOT, 5), 100);
    }

    @Test
    void outputSlotWithAnotherItemOrNoRoomStopsTheCook() throws Exception {
        Server s = Server.start(dir);
        addRecipes();
        // A result slot holding coal blocks iron output, so every slot stays as built.
        SBlock other = burn(s, furnace(s, 2, Material.FURNACE, item(Material.IRON_ORE, 10), item(Material.COAL, 2), item(Material.COAL, 1)));
        assertSlots(other, item(Material.IRON_ORE, 10), item(Material.COAL, 2), item(Material.COAL, 1), 0);
        SBlock full = burn(s, furnace(s, 3, Material.FURNACE, item(Material.IRON_ORE, 10), item(Material.COAL, 2), item(Material.IRON_INGOT, 64)));
        assertSlots(full, item(Material.IRON_ORE, 10), item(Material.COAL, 2), item(Material.IRON_INGOT, 64), 0);
        // 60 ingots leave room for 4. Four items at 400 use exactly one coal, so ore drops from 10
        // to 6 and one coal remains.
        SBlock room4 = burn(s, furnace(s, 4, Material.FURNACE, item(Material.IRON_ORE, 10), item(Material.COAL, 2), item(Material.IRON_INGOT, 60)));
        assertSlots(room4, item(Material.IRON_ORE, 6), item(Material.COAL, 1), item(Material.IRON_INGOT, 64), 0);
    }

    @Test
    void safeFuelModeLeavesAnUnknownFuelAlone() throws Exception {
        Server s = Server.start(dir);
        FurnaceRecipe iron = addRecipes();
        // Oak logs are never seen burning in this test, so their burn time is unknown.
        SBlock f = furnace(s, 2, Material.FURNACE, item(Material.IRON_ORE, 10), item(Material.OAK_LOG, 4), null);
        s.call(new FurnaceStartSmeltEvent(f, iron));
        s.tick(1);
        assertSlots(f, item(Material.IRON_ORE, 10), item(Material.OAK_LOG, 4), null, 0);
    }

    @Test
    void withoutSafeFuelModeAnUnknownFuelIsGuessedAndLeavesItsBucket() throws Exception {
        Server s = Server.start(dir, "safe-fuel-mode: false");
        FurnaceRecipe iron = addRecipes();
        SBlock f = furnace(s, 2, Material.FURNACE, item(Material.IRON_ORE, 10), item(Material.LAVA_BUCKET, 1), null);
        s.call(new FurnaceStartSmeltEvent(f, iron));
        s.tick(1);
        // Ten ingots cost 4000 ticks. The 16000 left means the bucket was valued at 20000, and the
        // empty bucket stays in the fuel slot.
        assertSlots(f, null, item(Material.BUCKET, 1), item(Material.IRON_INGOT, 10), 16000);
    }

    @Test
    void switchedOffTypeIsLeftToVanilla() throws Exception {
        Server s = Server.start(dir, "instant-smoker: false");
        addRecipes();
        SBlock f = furnace(s, 2, Material.SMOKER, item(Material.BEEF, 10), item(Material.COAL, 2), null);
        // With the smoker switched off, the burn event is not cancelled and the next tick changes
        // nothing.
        assertFalse(s.call(new FurnaceBurnEvent(f, item(Material.COAL, 1), 800)).isCancelled());
        s.tick(1);
        assertSlots(f, item(Material.BEEF, 10), item(Material.COAL, 2), null, 0);
    }
}
