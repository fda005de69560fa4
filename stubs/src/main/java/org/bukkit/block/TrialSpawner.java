// Stand-in for Paper, which can't be had here.
package org.bukkit.block;

import org.bukkit.spawner.TrialSpawnerConfiguration;

public interface TrialSpawner extends BlockState {
    boolean isOminous();

    void setOminous(boolean ominous);

    TrialSpawnerConfiguration getNormalConfiguration();

    TrialSpawnerConfiguration getOminousConfiguration();
}
