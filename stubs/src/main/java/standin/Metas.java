// Stand-in for Paper, which can't be had here.
package standin;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/** Item meta: every item's (name, lore, enchantments, modifiers, damage, tags), and bundles', shulker boxes' and potions' own. */
public class Metas implements Damageable {
    Component displayName;
    List<Component> lore;
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    Multimap<Attribute, AttributeModifier> modifiers = ArrayListMultimap.create();
    boolean unbreakable;
    int damage;
    String damageResistant;
    Pdc pdc = new Pdc();

    /** Fresh meta for an item type; none for air. */
    public static ItemMeta create(Material type) {
        if (type.isAir()) return null;
        if (type == Material.BUNDLE) return new Bundle();
        if (type.name().endsWith("SHULKER_BOX")) return new StateMeta(type);
        if (type == Material.POTION) return new Potion();
        return new Metas();
    }

    @Override
    public Component displayName() { return displayName; }

    @Override
    public void displayName(Component name) { displayName = name; }

    @Override
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    @Override
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    /**
     * The level restriction flag is ignored; Bukkit adds a level outside the enchantment's start
     * and max levels only when that flag is true.
     */
    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) { return enchants.remove(enchantment) != null; }

    @Override
    public boolean isUnbreakable() { return unbreakable; }

    @Override
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    @Override
    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) { return new ArrayList<>(modifiers.get(attribute)); }

    /**
     * Duplicates are accepted; Bukkit throws IllegalArgumentException for a modifier already
     * applied.
     */
    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) { return modifiers.put(attribute, modifier); }

    @Override
    public boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier) { return modifiers.remove(attribute, modifier); }

    @Override
    public void setDamageResistant(String damageTypeTag) { damageResistant = damageTypeTag; }

    public String getDamageResistant() { return damageResistant; }

    @Override
    public Pdc getPersistentDataContainer() { return pdc; }

    @Override
    public int getDamage() { return damage; }

    @Override
    public void setDamage(int damage) { this.damage = damage; }

    @Override
    public Metas clone() {
        try {
            Metas m = (Metas) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            m.modifiers = ArrayListMultimap.create(modifiers);
            m.pdc = new Pdc();
            m.pdc.values.putAll(pdc.values);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    List<Object> fields() {
        return java.util.Arrays.asList(displayName, lore, enchants, modifiers, unbreakable, damage, damageResistant, pdc);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Metas m && m.getClass() == getClass() && m.fields().equals(fields()); }

    @Override
    public int hashCode() { return fields().hashCode(); }

    static final class Bundle extends Metas implements BundleMeta {
        List<ItemStack> items = new ArrayList<>();

        @Override
        public List<ItemStack> getItems() {
            List<ItemStack> out = new ArrayList<>();
            for (ItemStack i : items) out.add(i.clone());
            return out;
        }

        @Override
        public void setItems(List<ItemStack> items) {
            this.items = new ArrayList<>();
            if (items != null) for (ItemStack i : items) if (SInventory.norm(i) != null) this.items.add(i.clone());
        }

        @Override
        public Bundle clone() {
            Bundle b = (Bundle) super.clone();
            b.setItems(items);
            return b;
        }

        @Override
        List<Object> fields() {
            List<Object> f = new ArrayList<>(super.fields());
            f.add(items);
            return f;
        }
    }

    /** A shulker box item's state, with its own inventory. */
    static final class StateMeta extends Metas implements BlockStateMeta {
        final Material type;
        State state;

        StateMeta(Material type) { this.type = type; }

        @Override
        public BlockState getBlockState() {
            return state != null ? state.detached() : State.of(null, Data.of(type), Tile.of(type));
        }

        @Override
        public void setBlockState(BlockState state) { this.state = ((State) state).detached(); }

        @Override
        public StateMeta clone() {
            StateMeta m = (StateMeta) super.clone();
            m.state = state == null ? null : state.detached();
            return m;
        }

        @Override
        List<Object> fields() {
            List<Object> f = new ArrayList<>(super.fields());
            f.add(state == null ? null : java.util.Arrays.asList(state.snapshot.inventory.getContents()));
            return f;
        }
    }

    static final class Potion extends Metas implements PotionMeta {
        PotionType base;

        @Override
        public PotionType getBasePotionType() { return base; }

        @Override
        public void setBasePotionType(PotionType type) { base = type; }

        @Override
        List<Object> fields() {
            List<Object> f = new ArrayList<>(super.fields());
            f.add(base);
            return f;
        }
    }
}
