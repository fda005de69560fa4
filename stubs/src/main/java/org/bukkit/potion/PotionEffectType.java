// Stand-in for Paper, which can't be had here.
package org.bukkit.potion;

/**
 * Not an enum in Bukkit.
 */
public enum PotionEffectType { WEAKNESS, REGENERATION, ABSORPTION, FIRE_RESISTANCE }
