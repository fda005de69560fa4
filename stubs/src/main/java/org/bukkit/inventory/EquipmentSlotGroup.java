// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

public enum EquipmentSlotGroup { ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR }
