// Stand-in for Paper, which can't be had here.
package com.destroystokyo.paper.event.player;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Recipe and make-all are fixed here; Paper's event also has setters for both.
 */
public class PlayerRecipeBookClickEvent extends PlayerEvent implements Cancellable {
    private final NamespacedKey recipe;
    private final boolean makeAll;

    public PlayerRecipeBookClickEvent(Player player, NamespacedKey recipe, boolean makeAll) {
        super(player);
        this.recipe = recipe;
        this.makeAll = makeAll;
    }

    public NamespacedKey getRecipe() { return recipe; }

    public boolean isMakeAll() { return makeAll; }
}
