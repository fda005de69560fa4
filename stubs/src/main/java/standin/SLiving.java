// Stand-in for Paper, which can't be had here.
package standin;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A living entity: health, potion effects; damage() fires EntityDamageEvent and takes the health unless cancelled. */
public class SLiving extends SEntity implements LivingEntity {
    double health = 20, maxHealth = 20;
    int noDamageTicks;
    final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);

    SLiving(EntityType type, Location at) { super(type, at); }

    @Override
    public double getHealth() { return health; }

    @Override
    public void setHealth(double health) { this.health = health; }

    @Override
    public void damage(double amount, DamageSource source) {
        // A plain EntityDamageEvent fires even with a causing entity, where the game fires
        // EntityDamageByEntityEvent; armour, no-damage ticks and death are not handled.
        EntityDamageEvent.DamageCause cause = source.getCausingEntity() != null
                ? EntityDamageEvent.DamageCause.ENTITY_ATTACK : EntityDamageEvent.DamageCause.CUSTOM;
        EntityDamageEvent e = new EntityDamageEvent(this, cause, source, amount);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        health = Math.max(0, health - e.getFinalDamage());
        afterDamage(e.getFinalDamage());
    }

    void afterDamage(double amount) {}

    @Override
    public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }

    /**
     * Only max health has an instance; every other attribute gives null, though real mobs have
     * others, such as movement speed.
     */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.MAX_HEALTH ? () -> maxHealth : null; }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }
}
