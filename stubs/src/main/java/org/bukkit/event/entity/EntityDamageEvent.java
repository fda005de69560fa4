// Stand-in for Paper, which can't be had here.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause { CONTACT, ENTITY_ATTACK, FIRE, FIRE_TICK, LAVA, HOT_FLOOR, CUSTOM }

    private final DamageCause cause;
    private final DamageSource source;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, DamageSource source, double damage) {
        super(entity);
        this.cause = cause;
        this.source = source;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }

    public DamageSource getDamageSource() { return source; }

    public double getDamage() { return damage; }

    /**
     * Same as getDamage here; Bukkit applies the armor, resistance and other damage modifiers.
     */
    public double getFinalDamage() { return damage; }
}
