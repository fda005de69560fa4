// Stand-in for Paper, which can't be had here.
package standin;

public class Host {
    public static Host get() { return null; }
    public org.bukkit.plugin.PluginManager plugins() { return null; }
    public io.papermc.paper.threadedregions.scheduler.RegionScheduler scheduler() { return null; }
    public org.bukkit.World world(java.util.UUID id) { return null; }
    public org.bukkit.entity.Player player(java.util.UUID id) { return null; }
    public java.util.List<org.bukkit.inventory.Recipe> recipes() { return null; }
}
