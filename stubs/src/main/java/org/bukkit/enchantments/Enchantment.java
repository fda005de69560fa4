// Stand-in for Paper, which can't be had here.
package org.bukkit.enchantments;

public enum Enchantment { SILK_TOUCH, UNBREAKING, PROTECTION, MENDING, EFFICIENCY }
