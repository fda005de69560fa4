// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

import org.bukkit.inventory.Merchant;

public interface AbstractVillager extends Breedable, Merchant {
}
