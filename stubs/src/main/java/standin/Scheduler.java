// Stand-in for Paper, which can't be had here.
package standin;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Tasks queued for later ticks; tick() runs those that are due, in the order they were queued. */
public final class Scheduler implements RegionScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long now;

    final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period;
        final BooleanSupplier alive;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, BooleanSupplier alive) {
            this.plugin = plugin;
            this.body = body;
            this.due = now + Math.max(1, delay);
            this.period = period;
            this.alive = alive;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    Task queue(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, BooleanSupplier alive) {
        Task t = new Task(plugin, body, delay, period, alive);
        tasks.add(t);
        return t;
    }

    void tick() {
        now++;
        for (Task t : List.copyOf(tasks)) {
            if (t.cancelled || !t.alive.getAsBoolean()) {
                tasks.remove(t);
                continue;
            }
            if (t.due > now) continue;
            t.body.accept(t);
            if (t.period > 0 && !t.cancelled) t.due = now + t.period;
            else tasks.remove(t);
        }
    }

    void cancel(Plugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }

    /**
     * The location is ignored here, unlike Paper, which runs the task on the region that owns that
     * location; every task shares one queue here.
     */
    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return queue(plugin, task, 1, 0, () -> true);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return queue(plugin, task, delayTicks, 0, () -> true);
    }

    /**
     * World and chunk coordinates are ignored here, unlike Paper, which schedules the task on the
     * region holding that chunk.
     */
    @Override
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks) {
        return queue(plugin, task, delayTicks, 0, () -> true);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return queue(plugin, task, initialDelayTicks, Math.max(1, periodTicks), () -> true);
    }
}
