// Stand-in for Paper, which can't be had here.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK }
