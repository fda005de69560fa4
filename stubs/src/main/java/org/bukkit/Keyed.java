// Stand-in for Paper, which can't be had here.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
