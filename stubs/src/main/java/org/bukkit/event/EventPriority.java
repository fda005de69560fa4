// Stand-in for Paper, which can't be had here.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGHEST, MONITOR }
