// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

public enum EntityType { PLAYER, ITEM, COW, WOLF, CHICKEN, VILLAGER, ZOMBIE_VILLAGER, ZOMBIE, SKELETON }
