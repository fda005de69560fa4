// Stand-in for Paper, which can't be had here.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public final class SItem extends SEntity implements Item {
    private ItemStack stack;

    SItem(Location at, ItemStack stack) {
        super(EntityType.ITEM, at);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() { return stack.clone(); }

    @Override
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
}
