/*
 * Exercises the plugin's changes to anvil results. While a result sits in output slot 2, it shows
 * a "Cost: N levels" lore line together with a byte marker in its persistent data, and both are
 * removed when the player takes the item from slot 2. Combining an elytra with a netherite
 * chestplate produces an elytra that carries both items' enchantments and chest armor attributes,
 * and the dropped item ignores fire and lava damage. prepare follows the server's order (repair
 * cost first, then PrepareAnvilEvent, then the result placed in slot 2), and take fires a click on
 * a raw slot and returns the clicked item.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.tag.DamageTypeTags;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Metas;
import standin.SEntity;
import standin.Views;

class AnvilTest {
    @TempDir
    Path dir;

    @Test
    void costLineShownThenStrippedWhenTaken() throws Exception {
        Server s = Server.start(dir);
        AnvilView view = Views.anvil(s.player, null);
        ItemStack result = prepare(s, view, 45, Server.item(Material.DIAMOND_PICKAXE, 1));
        // Preparing raises the view's maximum repair cost to Integer.MAX_VALUE, so a 45-level cost
        // is left standing.
        assertEquals(Integer.MAX_VALUE, view.getMaximumRepairCost());
        assertEquals(List.of("Cost: 45 levels"), lore(result));
        // The marker key lives in the plugin's namespace and records that the cost line was added
        // by the plugin.
        assertTrue(tagged(s, result, "anvil_cost_lore"));

        // Taking from output slot 2 removes the whole lore (null, not an empty list) along with
        // the marker.
        ItemStack taken = take(s, view, 2);
        assertNull(taken.getItemMeta().lore());
        assertFalse(tagged(s, taken, "anvil_cost_lore"));
    }

    @Test
    void oldCostLineReplacedNoCostLeftAloneUntaggedOrOtherSlotKept() throws Exception {
        Server s = Server.start(dir);
        AnvilView view = Views.anvil(s.player, null);
        // An earlier "Cost: 7 levels" line is replaced in place by the new cost, and any other
        // lore stays.
        ItemStack result = prepare(s, view, 12, withLore(Server.item(Material.DIAMOND_PICKAXE, 1), "Old", "Cost: 7 levels"));
        assertEquals(List.of("Old", "Cost: 12 levels"), lore(result));
        // The same tagged item placed in input slot 0 keeps its cost line when clicked, because
        // stripping happens only on slot 2.
        view.setItem(0, result);
        assertEquals(List.of("Old", "Cost: 12 levels"), lore(take(s, view, 0)));
        assertEquals(List.of("Old"), lore(take(s, view, 2)));

        ItemStack plain = Server.item(Material.DIAMOND_PICKAXE, 1);
        // A repair cost of zero leaves the result exactly as it was, with no lore added.
        assertEquals(plain, prepare(s, view, 0, plain));

        // This item has no marker, so its cost-like line survives being taken from slot 2.
        view.setItem(2, withLore(Server.item(Material.DIAMOND_PICKAXE, 1), "Cost: 3 levels"));
        assertEquals(List.of("Cost: 3 levels"), lore(take(s, view, 2)));
    }

    @Test
    void armoredElytraFromElytraAndNetheriteChestplateResistsFire() throws Exception {
        Server s = Server.start(dir);
        // The rename text "Wings" becomes the display name of the combined elytra.
        AnvilView view = Views.anvil(s.player, "Wings");
        view.setItem(0, enchanted(Material.ELYTRA, Map.of(Enchantment.UNBREAKING, 3)));
        view.setItem(1, enchanted(Material.NETHERITE_CHESTPLATE, Map.of(Enchantment.PROTECTION, 4)));
        ItemStack out = prepare(s, view, 0, null);

        assertEquals(Material.ELYTRA, out.getType());
        assertEquals(1, out.getAmount());
        ItemMeta m = out.getItemMeta();
        assertEquals("Wings", PlainTextComponentSerializer.plainText().serialize(m.displayName()));
        assertEquals(Map.of(Enchantment.UNBREAKING, 3, Enchantment.PROTECTION, 4), m.getEnchants());
        // The chestplate's armor values come across as 8 armor, 3 toughness and 0.1 knockback
        // resistance, each on the CHEST slot group.
        assertEquals(8.0, chestAmount(m, Attribute.ARMOR));
        assertEquals(3.0, chestAmount(m, Attribute.ARMOR_TOUGHNESS));
        assertEquals(0.1, chestAmount(m, Attribute.KNOCKBACK_RESISTANCE));
        assertTrue(tagged(s, out, "armored_elytra"));
        // Fire resistance is expressed as resistance to the IS_FIRE damage type tag.
        assertEquals(DamageTypeTags.IS_FIRE, ((Metas) m).getDamageResistant());
        // The combination costs 39 levels and uses one item from the second slot.
        assertEquals(39, view.getRepairCost());
        assertEquals(1, view.getRepairItemCountCost());
        assertEquals(List.of("Cost: 39 levels"), lore(out));

        s.block(5, 64, 0, Material.LAVA);
        Item dropped = s.world.dropItem(new Location(s.world, 5.5, 64, 0.5), take(s, view, 2));
        // Fire ticks are reset to 100 before each cause, so every cause is checked on a burning
        // item and has to both cancel the damage and put the fire out.
        for (DamageCause c : List.of(DamageCause.LAVA, DamageCause.FIRE, DamageCause.FIRE_TICK, DamageCause.HOT_FLOOR)) {
            dropped.setFireTicks(100);
            assertTrue(s.call(new EntityDamageEvent(dropped, c, null, 4)).isCancelled());
            assertEquals(0, ((SEntity) dropped).getFireTicks());
        }
        // Damage not caused by fire, such as contact, still reaches the armored elytra.
        assertFalse(s.call(new EntityDamageEvent(dropped, DamageCause.CONTACT, null, 1)).isCancelled());
        dropped.setFireTicks(100);
        assertTrue(s.call(new EntityCombustEvent(dropped)).isCancelled());
        assertEquals(0, ((SEntity) dropped).getFireTicks());
    }

    @Test
    void inputsEitherOrderHighestEnchantsBlankRenameIgnored() throws Exception {
        Server s = Server.start(dir);
        // A rename made only of spaces is ignored, so the result gets no display name.
        AnvilView view = Views.anvil(s.player, "   ");
        // The chestplate goes first and the elytra second, showing that input order does not
        // matter; the result is still an elytra.
        view.setItem(0, enchanted(Material.NETHERITE_CHESTPLATE, Map.of(Enchantment.UNBREAKING, 3, Enchantment.MENDING, 1)));
        view.setItem(1, enchanted(Material.ELYTRA, Map.of(Enchantment.UNBREAKING, 1, Enchantment.EFFICIENCY, 2)));
        ItemStack out = prepare(s, view, 0, null);
        assertEquals(Material.ELYTRA, out.getType());
        assertNull(out.getItemMeta().displayName());
        // Enchantments are merged keeping the higher level: Unbreaking 3 beats 1, while Mending
        // and Efficiency come over from whichever item has them.
        assertEquals(Map.of(Enchantment.UNBREAKING, 3, Enchantment.MENDING, 1, Enchantment.EFFICIENCY, 2), out.getItemMeta().getEnchants());

        // A diamond chestplate does not qualify, so no result is produced.
        view.setItem(1, Server.item(Material.DIAMOND_CHESTPLATE, 1));
        assertNull(prepare(s, view, 0, null));
    }

    @Test
    void ordinaryElytraInLavaNotProtected() throws Exception {
        Server s = Server.start(dir);
        s.block(5, 64, 0, Material.LAVA);
        Item dropped = s.world.dropItem(new Location(s.world, 5.5, 64, 0.5), Server.item(Material.ELYTRA, 1));
        dropped.setFireTicks(100);
        assertFalse(s.call(new EntityDamageEvent(dropped, DamageCause.LAVA, null, 4)).isCancelled());
        assertFalse(s.call(new EntityCombustEvent(dropped)).isCancelled());
        // Without the marker, the elytra keeps its 100 fire ticks and both events go through.
        assertEquals(100, ((SEntity) dropped).getFireTicks());
    }

    /** Sets the repair cost, fires PrepareAnvilEvent and, as the server does, shows its result in slot 2. */
    private static ItemStack prepare(Server s, AnvilView view, int cost, ItemStack result) {
        view.setRepairCost(cost);
        ItemStack out = s.call(new PrepareAnvilEvent(view, result)).getResult();
        view.setItem(2, out);
        return out;
    }

    /**
     * The returned item is the one in the clicked slot as seen by the event.
     */
    private static ItemStack take(Server s, AnvilView view, int rawSlot) {
        return s.call(new InventoryClickEvent(view, rawSlot)).getCurrentItem();
    }

    /**
     * Looks for a byte value under the given key in the plugin's namespace.
     */
    private static boolean tagged(Server s, ItemStack it, String key) {
        return it.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(s.plugin, key), PersistentDataType.BYTE);
    }

    /**
     * Converts each lore component to plain text so the lines can be compared as strings.
     */
    private static List<String> lore(ItemStack it) {
        return it.getItemMeta().lore().stream().map(PlainTextComponentSerializer.plainText()::serialize).collect(Collectors.toList());
    }

    private static ItemStack withLore(ItemStack it, String... lines) {
        ItemMeta m = it.getItemMeta();
        m.lore(java.util.Arrays.stream(lines).map(Component::text).toList());
        it.setItemMeta(m);
        return it;
    }

    private static ItemStack enchanted(Material type, Map<Enchantment, Integer> enchants) {
        ItemStack it = Server.item(type, 1);
        ItemMeta m = it.getItemMeta();
        enchants.forEach((e, l) -> m.addEnchant(e, l, true));
        it.setItemMeta(m);
        return it;
    }

    /**
     * Sums every modifier for the attribute and fails the test if any of them is not on the CHEST
     * slot group.
     */
    private static double chestAmount(ItemMeta m, Attribute a) {
        double sum = 0;
        for (AttributeModifier mod : m.getAttributeModifiers(a)) {
            assertEquals(EquipmentSlotGroup.CHEST, mod.getSlotGroup());
            sum += mod.getAmount();
        }
        return sum;
    }
}
