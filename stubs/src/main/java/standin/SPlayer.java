// Stand-in for Paper, which can't be had here.
package standin;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

/** A player: game mode, inventory and ender chest, the open view; a hit that lands wears each armor piece. */
public final class SPlayer extends SLiving implements Player {
    GameMode gameMode = GameMode.SURVIVAL;
    final SInventory.Player inventory = new SInventory.Player();
    final SInventory enderChest = new SInventory(InventoryType.ENDER_CHEST, 27);
    InventoryView view = Views.crafting(this);

    SPlayer(Location at) { super(EntityType.PLAYER, at); }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) { gameMode = mode; }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public Inventory getEnderChest() { return enderChest; }

    @Override
    public InventoryView getOpenInventory() { return view; }

    /** Closes the open view, then opens the next unless InventoryOpenEvent is cancelled. */
    @Override
    public InventoryView openInventory(InventoryView next) {
        closeInventory();
        InventoryOpenEvent e = new InventoryOpenEvent(next);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        view = next;
        return next;
    }

    /** Closes the open view; a crafting grid or a merchant's payment slots go back to the inventory, dropped at the feet when it is full. */
    @Override
    public void closeInventory() {
        if (view.getType() == InventoryType.CRAFTING) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        Inventory top = view.getTopInventory();
        boolean grid = top instanceof CraftingInventory;
        if (grid || top instanceof MerchantInventory) {
            for (int i = grid ? 1 : 0; i < (grid ? top.getSize() : 2); i++) {
                ItemStack input = top.getItem(i);
                top.setItem(i, null);
                if (input != null) for (ItemStack left : inventory.addItem(input).values()) getWorld().dropItem(getLocation(), left);
            }
        }
        view = Views.crafting(this);
    }

    /**
     * Does nothing here; Bukkit resends the inventory to the client.
     */
    @Override
    public void updateInventory() {}

    /**
     * Plays nothing here; Bukkit plays the sound to this player.
     */
    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {}

    /** Each armor piece takes a point per 4 damage (at least one), through PlayerItemDamageEvent; at its durability it breaks. */
    @Override
    void afterDamage(double amount) {
        for (int slot = 36; slot < 40; slot++) {
            ItemStack piece = inventory.getItem(slot);
            if (piece == null || piece.getType().getMaxDurability() <= 0) continue;
            PlayerItemDamageEvent e = new PlayerItemDamageEvent(this, piece, Math.max(1, (int) (amount / 4)));
            Bukkit.getPluginManager().callEvent(e);
            if (e.isCancelled()) continue;
            Damageable meta = (Damageable) piece.getItemMeta();
            meta.setDamage(meta.getDamage() + e.getDamage());
            piece.setItemMeta(meta);
            // Breaking fires no PlayerItemBreakEvent here, unlike Bukkit.
            if (meta.getDamage() >= piece.getType().getMaxDurability()) inventory.setItem(slot, null);
        }
    }
}
