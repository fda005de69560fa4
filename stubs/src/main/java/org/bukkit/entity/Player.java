// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;

public interface Player extends HumanEntity, OfflinePlayer {
    void updateInventory();

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
}
