// Stand-in for Paper, which can't be had here.
package org.bukkit;

public enum Sound {
    BLOCK_SAND_PLACE("block.sand.place"), ENTITY_GENERIC_EAT("entity.generic.eat"), ENTITY_ITEM_BREAK("entity.item.break"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"), ITEM_TOTEM_USE("item.totem.use"), ENTITY_COW_AMBIENT("entity.cow.ambient"),
    ITEM_BONE_MEAL_USE("item.bone_meal.use");

    private final String key;

    Sound(String key) { this.key = key; }

    /** The sound's key as the game spells it, e.g. "item.bone_meal.use". */
    public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }
}
