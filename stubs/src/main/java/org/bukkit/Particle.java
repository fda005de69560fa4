// Stand-in for Paper, which can't be had here.
package org.bukkit;

public enum Particle { HAPPY_VILLAGER, HEART, SPLASH, TOTEM_OF_UNDYING }
