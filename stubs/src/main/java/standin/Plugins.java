// Stand-in for Paper, which can't be had here.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Registers listeners' @EventHandler methods and calls them by priority, honouring ignoreCancelled. */
public final class Plugins implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler spec) {}

    private final List<Handler> handlers = new ArrayList<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned; Bukkit also registers
        // public handlers inherited from superclasses.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, spec));
        }
        handlers.sort(Comparator.comparing(h -> h.spec.priority()));
    }

    void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    @Override
    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.spec.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                // A failing handler aborts this call and skips later handlers, unlike Bukkit,
                // which logs the failure and goes on to the next handler.
                throw new IllegalStateException("handler " + h.method.getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
