// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;

public interface Animals extends Breedable {
    boolean isBreedItem(ItemStack stack);

    boolean isLoveMode();

    int getLoveModeTicks();

    void setLoveModeTicks(int ticks);

    UUID getBreedCause();

    void setBreedCause(UUID cause);
}
