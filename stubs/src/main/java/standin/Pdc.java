// Stand-in for Paper, which can't be had here.
package standin;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Tagged values by key. */
final class Pdc implements PersistentDataContainer {
    final Map<NamespacedKey, Object> values = new HashMap<>();

    /**
     * Stores the value as given, ignoring the type and with no null check, where Bukkit's
     * container rejects a null value.
     */
    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    @Override
    public void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public boolean equals(Object o) { return o instanceof Pdc p && p.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
