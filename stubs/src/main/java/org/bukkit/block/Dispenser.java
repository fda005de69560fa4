// Stand-in for Paper, which can't be had here.
package org.bukkit.block;

public interface Dispenser extends Container {
}
