// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

public interface Chicken extends Animals {
}
