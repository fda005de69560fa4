// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

public interface Breedable extends Ageable {
    void setAgeLock(boolean lock);

    boolean canBreed();

    void setBreed(boolean breed);
}
