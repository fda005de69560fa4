// Stand-in for Paper, which can't be had here.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }
