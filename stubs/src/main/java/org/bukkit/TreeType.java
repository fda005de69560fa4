// Stand-in for Paper, which can't be had here.
package org.bukkit;

public enum TreeType { TREE, REDWOOD, BIRCH, SMALL_JUNGLE, JUNGLE, ACACIA, DARK_OAK, MEGA_PINE, MEGA_REDWOOD, CHERRY, PALE_OAK }
