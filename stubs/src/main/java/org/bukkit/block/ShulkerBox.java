// Stand-in for Paper, which can't be had here.
package org.bukkit.block;

public interface ShulkerBox extends Container {
}
