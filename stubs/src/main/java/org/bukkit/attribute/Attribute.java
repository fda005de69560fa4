// Stand-in for Paper, which can't be had here.
package org.bukkit.attribute;

public enum Attribute { ARMOR, ARMOR_TOUGHNESS, KNOCKBACK_RESISTANCE, MAX_HEALTH }
