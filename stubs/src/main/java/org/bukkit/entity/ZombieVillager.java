// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface ZombieVillager extends LivingEntity {
    boolean isConverting();

    void setConversionTime(int ticks);

    OfflinePlayer getConversionPlayer();

    void setConversionPlayer(OfflinePlayer player);
}
