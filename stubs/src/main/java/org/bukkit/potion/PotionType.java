// Stand-in for Paper, which can't be had here.
package org.bukkit.potion;

/**
 * Bukkit has many more types.
 */
public enum PotionType { WATER }
