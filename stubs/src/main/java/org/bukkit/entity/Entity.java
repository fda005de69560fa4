// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    Location getLocation();

    boolean isValid();

    void remove();

    boolean teleport(Location location);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    void setFireTicks(int ticks);

    void setFallDistance(float distance);

    void playEffect(EntityEffect effect);

    EntityScheduler getScheduler();

    PersistentDataContainer getPersistentDataContainer();
}
