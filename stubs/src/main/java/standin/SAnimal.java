// Stand-in for Paper, which can't be had here.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;

/** An animal: in love while its love-mode ticks are above 0; cows and sheep breed with wheat, chickens with seeds. */
public class SAnimal extends SAgeable implements Animals {
    int loveTicks;
    UUID breedCause;

    SAnimal(EntityType type, Location at) { super(type, at); }

    @Override
    public boolean isBreedItem(ItemStack stack) {
        if (stack == null) return false;
        Material m = stack.getType();
        // Chickens take only wheat seeds and wolves only beef, where the game also accepts other
        // seeds and other meats; every other type takes wheat.
        return switch (getType()) {
            case CHICKEN -> m == Material.WHEAT_SEEDS;
            case WOLF -> m == Material.BEEF || m == Material.COOKED_BEEF;
            default -> m == Material.WHEAT;
        };
    }

    @Override
    public boolean isLoveMode() { return loveTicks > 0; }

    @Override
    public int getLoveModeTicks() { return loveTicks; }

    @Override
    public void setLoveModeTicks(int ticks) { loveTicks = ticks; }

    @Override
    public UUID getBreedCause() { return breedCause; }

    @Override
    public void setBreedCause(UUID cause) { breedCause = cause; }

    static final class SChicken extends SAnimal implements Chicken {
        SChicken(Location at) { super(EntityType.CHICKEN, at); }
    }

    static final class SWolf extends SAnimal implements Tameable {
        boolean tamed;
        AnimalTamer owner;

        SWolf(Location at) { super(EntityType.WOLF, at); }

        @Override
        public boolean isTamed() { return tamed; }

        @Override
        public void setTamed(boolean tamed) { this.tamed = tamed; }

        @Override
        public AnimalTamer getOwner() { return owner; }

        @Override
        public void setOwner(AnimalTamer owner) { this.owner = owner; }
    }
}
