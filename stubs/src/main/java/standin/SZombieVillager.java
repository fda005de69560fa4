// Stand-in for Paper, which can't be had here.
package standin;

import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.entity.EntityTransformEvent;

/** A zombie villager; while converting its time counts down each tick, and at 0 the host cures it into a villager. */
public final class SZombieVillager extends SLiving implements ZombieVillager {
    int conversionTime = -1;
    OfflinePlayer conversionPlayer;

    SZombieVillager(Location at) { super(EntityType.ZOMBIE_VILLAGER, at); }

    @Override
    public boolean isConverting() { return conversionTime >= 0; }

    @Override
    public void setConversionTime(int ticks) { conversionTime = ticks; }

    @Override
    public OfflinePlayer getConversionPlayer() { return conversionPlayer; }

    @Override
    public void setConversionPlayer(OfflinePlayer player) { conversionPlayer = player; }

    @Override
    void tick() {
        if (conversionTime < 0 || --conversionTime > 0) return;
        SVillager v = new SVillager(location);
        EntityTransformEvent e = new EntityTransformEvent(this, List.<Entity>of(v), EntityTransformEvent.TransformReason.CURED);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            conversionTime = -1;
            return;
        }
        remove();
        ((SWorld) getWorld()).add(v);
    }
}
