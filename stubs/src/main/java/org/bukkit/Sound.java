// Stand-in for Paper, which can't be had here.
package org.bukkit;

import java.util.Locale;

public enum Sound {
    BLOCK_SAND_PLACE, ENTITY_GENERIC_EAT, ENTITY_ITEM_BREAK, ENTITY_PLAYER_LEVELUP, ITEM_TOTEM_USE,
    ENTITY_COW_EAT, ENTITY_COW_AMBIENT, ITEM_BONE_MEAL_USE;

    /** The sound's key, e.g. "entity.cow.eat". */
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT).replace('_', '.'));
    }
}
