// Stand-in for Paper, which can't be had here.
package org.bukkit.block;

import org.bukkit.spawner.TrialSpawnerConfiguration;

public interface TrialSpawner extends BlockState {
    boolean isOminous();

    TrialSpawnerConfiguration getNormalConfiguration();

    TrialSpawnerConfiguration getOminousConfiguration();
}
