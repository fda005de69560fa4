// Stand-in for Paper, which can't be had here.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** An entity: its place, motion and tags; its scheduler runs tasks only while it is in the world. */
public class SEntity implements Entity {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    Location location;
    Vector velocity = new Vector(0, 0, 0);
    boolean removed;
    int fireTicks;
    float fallDistance;
    final Pdc pdc = new Pdc();

    SEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public EntityType getType() { return type; }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public boolean isValid() { return !removed; }

    @Override
    public void remove() {
        removed = true;
        ((SWorld) getWorld()).removeEntity(this);
    }

    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    @Override
    public Vector getVelocity() { return velocity; }

    @Override
    public void setVelocity(Vector velocity) { this.velocity = velocity; }

    public int getFireTicks() { return fireTicks; }

    @Override
    public void setFireTicks(int ticks) { fireTicks = ticks; }

    @Override
    public void setFallDistance(float distance) { fallDistance = distance; }

    @Override
    public void playEffect(EntityEffect effect) {}

    @Override
    public EntityScheduler getScheduler() {
        Scheduler s = Host.get().scheduler();
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                // The retired callback is never run here, where Paper's entity scheduler calls it
                // when the entity is removed before the task can run.
                return removed ? null : s.queue(plugin, task, delayTicks, 0, SEntity.this::isValid);
            }
        };
    }

    @Override
    public Pdc getPersistentDataContainer() { return pdc; }

    /**
     * Entities do nothing per tick here: velocity, fire ticks and fall distance are stored but
     * never acted on, unlike in the game.
     */
    void tick() {}
}
