// Stand-in for Paper, which can't be had here.
package org.bukkit.tag;

public final class DamageTypeTags {
    /** Damage types that count as fire. */
    public static final String IS_FIRE = "minecraft:is_fire";

    private DamageTypeTags() {}
}
