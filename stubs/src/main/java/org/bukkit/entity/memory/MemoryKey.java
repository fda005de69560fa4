// Stand-in for Paper, which can't be had here.
package org.bukkit.entity.memory;

import org.bukkit.Location;

public final class MemoryKey<T> {
    public static final MemoryKey<Location> POTENTIAL_JOB_SITE = new MemoryKey<>();
}
