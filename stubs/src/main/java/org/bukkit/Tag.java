// Stand-in for Paper, which can't be had here.
package org.bukkit;

import java.util.function.Predicate;

public interface Tag<T> {
    Tag<Material> LEAVES = m -> m.name().endsWith("_LEAVES");
    Tag<Material> LOGS = m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD");
    /**
     * Paper also tags GLOW_LICHEN, SEAGRASS and TALL_SEAGRASS.
     */
    Tag<Material> REPLACEABLE_BY_TREES = m -> m.isAir() || m == Material.SHORT_GRASS || m == Material.WATER
            || m == Material.VINE || m.name().endsWith("_LEAVES");

    boolean isTagged(T item);
}
