// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack> {
    @Override
    boolean test(ItemStack item);

    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        /**
         * An empty list is accepted; Bukkit throws IllegalArgumentException.
         */
        public MaterialChoice(Material... choices) { this.choices = Arrays.asList(choices); }

        @Override
        public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
    }
}
