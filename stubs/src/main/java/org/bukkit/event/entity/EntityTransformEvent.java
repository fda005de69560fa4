// Stand-in for Paper, which can't be had here.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTransformEvent extends EntityEvent implements Cancellable {
    /**
     * Has only CURED; Bukkit defines many more transform reasons.
     */
    public enum TransformReason { CURED }

    private final List<Entity> converted;
    private final TransformReason reason;

    public EntityTransformEvent(Entity original, List<Entity> converted, TransformReason reason) {
        super(original);
        this.converted = converted;
        this.reason = reason;
    }

    public List<Entity> getTransformedEntities() { return converted; }

    public TransformReason getTransformReason() { return reason; }
}
