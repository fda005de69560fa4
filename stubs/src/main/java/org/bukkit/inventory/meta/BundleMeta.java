// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {
    List<ItemStack> getItems();

    void setItems(List<ItemStack> items);
}
