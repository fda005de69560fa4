// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

/**
 * In Bukkit a class with more groups.
 */
public enum EquipmentSlotGroup { CHEST }
