// Stand-in for Paper, which can't be had here.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Iterator;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import standin.Host;

/** Static access to the running host. */
public final class Bukkit {
    private Bukkit() {}

    public static PluginManager getPluginManager() { return Host.get().plugins(); }

    public static RegionScheduler getRegionScheduler() { return Host.get().scheduler(); }

    public static World getWorld(UUID id) { return Host.get().world(id); }

    public static Player getPlayer(UUID id) { return Host.get().player(id); }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : () -> id;
    }

    public static boolean addRecipe(Recipe recipe) { return Host.get().recipes().add(recipe); }

    public static Recipe getRecipe(NamespacedKey key) {
        for (Recipe r : Host.get().recipes()) if (r instanceof Keyed k && k.getKey().equals(key)) return r;
        return null;
    }

    public static Iterator<Recipe> recipeIterator() { return Host.get().recipes().iterator(); }
}
