// Stand-in for Paper, which can't be had here.
package org.bukkit.spawner;

import org.bukkit.entity.EntityType;

public interface TrialSpawnerConfiguration {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);
}
