// Stand-in for Paper, which can't be had here.
package org.bukkit;

import java.util.Collection;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getMinHeight();

    int getMaxHeight();

    long getTime();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    Collection<Entity> getNearbyEntities(Location center, double x, double y, double z, Predicate<? super Entity> filter);

    boolean generateTree(Location location, Random random, TreeType type);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
}
