// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

/**
 * Bukkit has more slots.
 */
public enum EquipmentSlot { HAND, OFF_HAND, CHEST }
