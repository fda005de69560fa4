// Stand-in for Paper, which can't be had here.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.EntityType;

/** Age below 0 a baby, 0 or more an adult, which may breed at 0. */
public class SAgeable extends SLiving implements Breedable {
    int age;
    boolean ageLock;

    SAgeable(EntityType type, Location at) { super(type, at); }

    @Override
    public void setAge(int age) { this.age = age; }

    @Override
    public boolean isAdult() { return age >= 0; }

    @Override
    public void setAdult() { if (age < 0) age = 0; }

    @Override
    public void setAgeLock(boolean lock) { ageLock = lock; }

    @Override
    public boolean canBreed() { return age == 0; }

    /** true: age 0 (a baby grows up, an adult may breed again); false: an adult waits 6000 ticks. */
    @Override
    public void setBreed(boolean breed) {
        if (breed) age = 0;
        else if (age >= 0) age = 6000;
    }
}
