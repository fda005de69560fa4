package main;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class GGQOL extends JavaPlugin implements Listener {

    private boolean inventoryTotem;
    private boolean inventoryTotemUseShulkers;
    private boolean inventoryTotemUseBundles;
    private boolean inventoryTotemCheckEnderChest;
    private boolean inventoryTotemSkipIfHeld;
    private int inventoryTotemBundleMaxDepth;

    private static final class PinnedDrop {
        final Location pinLoc;
        final long expiresAtNanos;

        PinnedDrop(Location pinLoc, long expiresAtNanos) {
            this.pinLoc = pinLoc;
            this.expiresAtNanos = expiresAtNanos;
        }
    }

    private boolean silkTouchRecoverBlocks;
    private boolean silkTouchRecoverAllowCreative;
    private EnumSet<Material> silkTouchRecoverBlacklist = EnumSet.noneOf(Material.class);

    private static final class SilkTouchBreakTracker {
        final Location location;
        final UUID playerId;
        final long expiresAtNanos;
        final List<Material> dropTypes;

        SilkTouchBreakTracker(Location location, UUID playerId, long expiresAtNanos, List<Material> dropTypes) {
            this.location = location;
            this.playerId = playerId;
            this.expiresAtNanos = expiresAtNanos;
            this.dropTypes = dropTypes;
        }
    }
    private final ConcurrentHashMap<UUID, SilkTouchBreakTracker> silkTouchBreaks = new ConcurrentHashMap<>();

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryTotemPreventDeath(EntityDamageEvent e) {
        if (!inventoryTotem) return;
        if (e == null) return;

        if (!(e.getEntity() instanceof Player p)) return;

        if (p.getGameMode() == GameMode.SPECTATOR) return;

        if (inventoryTotemSkipIfHeld && isHoldingTotem(p)) return;

        double health;
        double finalDamage;
        try {
            health = p.getHealth();
            finalDamage = e.getFinalDamage();
        } catch (Throwable ignored) {
            return;
        }

        if (health <= 0.0) return;
        if ((health - finalDamage) > 0.0) return;

        boolean used = consumeOneTotemFromPlayerStorage(p);
        if (!used) return;

        e.setCancelled(true);
        applyTotemRescueEffects(p);

        try {
            p.updateInventory();
        } catch (Throwable ignored) {
        }
    }

    private boolean isHoldingTotem(Player p) {
        if (p == null) return false;
        ItemStack mainHand;
        ItemStack offHand;
        try {
            mainHand = p.getInventory().getItemInMainHand();
            offHand = p.getInventory().getItemInOffHand();
        } catch (Throwable ignored) {
            return false;
        }
        if (!isEmpty(mainHand) && mainHand.getType() == Material.TOTEM_OF_UNDYING) return true;
        if (!isEmpty(offHand) && offHand.getType() == Material.TOTEM_OF_UNDYING) return true;
        return false;
    }

    private boolean consumeOneTotemFromPlayerStorage(Player p) {
        if (p == null) return false;

        try {
            if (tryConsumeTotemInInventory(p.getInventory(), inventoryTotemUseShulkers, inventoryTotemUseBundles, inventoryTotemBundleMaxDepth)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        if (inventoryTotemCheckEnderChest) {
            try {
                Inventory ec = p.getEnderChest();
                return tryConsumeTotemInInventory(ec, inventoryTotemUseShulkers, inventoryTotemUseBundles, inventoryTotemBundleMaxDepth);
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private boolean tryConsumeTotemInInventory(Inventory inv, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (inv == null) return false;

        int size;
        try {
            size = inv.getSize();
        } catch (Throwable ignored) {
            return false;
        }

        for (int slot = 0; slot < size; slot++) {
            ItemStack it = null;
            try {
                it = inv.getItem(slot);
            } catch (Throwable ignored) {
            }
            if (!isEmpty(it) && it.getType() == Material.TOTEM_OF_UNDYING) {
                consumeOneInInventorySlot(inv, slot, it);
                return true;
            }
        }

        if (useBundles && bundleDepth > 0) {
            for (int slot = 0; slot < size; slot++) {
                ItemStack it = null;
                try {
                    it = inv.getItem(slot);
                } catch (Throwable ignored) {
                }
                if (!isEmpty(it) && it.getType() == Material.BUNDLE) {
                    if (consumeOneTotemFromBundleItem(it, bundleDepth)) {
                        try {
                            inv.setItem(slot, it);
                        } catch (Throwable ignored) {
                        }
                        return true;
                    }
                }
            }
        }

        if (useShulkers) {
            for (int slot = 0; slot < size; slot++) {
                ItemStack it = null;
                try {
                    it = inv.getItem(slot);
                } catch (Throwable ignored) {
                }
                if (isShulkerBoxItem(it)) {
                    if (consumeOneTotemFromShulkerItem(it, useBundles, bundleDepth)) {
                        try {
                            inv.setItem(slot, it);
                        } catch (Throwable ignored) {
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void consumeOneInInventorySlot(Inventory inv, int slot, ItemStack it) {
        if (inv == null) return;
        if (slot < 0) return;
        if (isEmpty(it)) return;

        int amt = it.getAmount();
        if (amt <= 1) {
            try {
                inv.setItem(slot, null);
            } catch (Throwable ignored) {
            }
            return;
        }
        ItemStack ns = it.clone();
        ns.setAmount(amt - 1);
        try {
            inv.setItem(slot, ns);
        } catch (Throwable ignored) {
        }
    }

    private boolean consumeOneTotemFromShulkerItem(ItemStack boxItem, boolean useBundles, int bundleDepth) {
        if (!isShulkerBoxItem(boxItem)) return false;

        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return false;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return false;

        Inventory shInv;
        try {
            shInv = shulker.getInventory();
        } catch (Throwable ignored) {
            return false;
        }
        if (shInv == null) return false;

        int size;
        try {
            size = shInv.getSize();
        } catch (Throwable ignored) {
            return false;
        }

        for (int slot = 0; slot < size; slot++) {
            ItemStack it = null;
            try {
                it = shInv.getItem(slot);
            } catch (Throwable ignored) {
            }
            if (!isEmpty(it) && it.getType() == Material.TOTEM_OF_UNDYING) {
                consumeOneInInventorySlot(shInv, slot, it);
                try {
                    bsm.setBlockState(shulker);
                    boxItem.setItemMeta(bsm);
                } catch (Throwable ignored) {
                }
                return true;
            }
        }

        if (useBundles && bundleDepth > 0) {
            for (int slot = 0; slot < size; slot++) {
                ItemStack it = null;
                try {
                    it = shInv.getItem(slot);
                } catch (Throwable ignored) {
                }
                if (!isEmpty(it) && it.getType() == Material.BUNDLE) {
                    if (consumeOneTotemFromBundleItem(it, bundleDepth)) {
                        try {
                            shInv.setItem(slot, it);
                        } catch (Throwable ignored) {
                        }
                        try {
                            bsm.setBlockState(shulker);
                            boxItem.setItemMeta(bsm);
                        } catch (Throwable ignored) {
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean consumeOneTotemFromBundleItem(ItemStack bundleItem, int depth) {
        if (isEmpty(bundleItem)) return false;
        if (bundleItem.getType() != Material.BUNDLE) return false;
        if (depth <= 0) return false;

        if (!(bundleItem.getItemMeta() instanceof BundleMeta bm)) return false;

        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return false;
        }

        if (items == null || items.isEmpty()) return false;

        List<ItemStack> newItems = new ArrayList<>(items.size());
        for (ItemStack it : items) {
            newItems.add(it == null ? null : it.clone());
        }

        for (int i = 0; i < newItems.size(); i++) {
            ItemStack inside = newItems.get(i);
            if (isEmpty(inside)) continue;

            if (inside.getType() == Material.TOTEM_OF_UNDYING) {
                int amt = inside.getAmount();
                if (amt <= 1) {
                    newItems.remove(i);
                } else {
                    inside.setAmount(amt - 1);
                    newItems.set(i, inside);
                }
                try {
                    bm.setItems(newItems);
                    bundleItem.setItemMeta(bm);
                } catch (Throwable ignored) {
                }
                return true;
            }

            if (inside.getType() == Material.BUNDLE && depth > 1) {
                if (consumeOneTotemFromBundleItem(inside, depth - 1)) {
                    newItems.set(i, inside);
                    try {
                        bm.setItems(newItems);
                        bundleItem.setItemMeta(bm);
                    } catch (Throwable ignored) {
                    }
                    return true;
                }
            }
        }

        return false;
    }

    private void applyTotemRescueEffects(Player p) {
        if (p == null) return;

        double maxHealth = 20.0;
        try {
            AttributeInstance attr = p.getAttribute(Attribute.MAX_HEALTH);
            if (attr != null) {
                maxHealth = attr.getValue();
            }
        } catch (Throwable ignored) {
        }
        if (maxHealth < 1.0) maxHealth = 1.0;

        try {
            p.setHealth(Math.min(1.0, maxHealth));
        } catch (Throwable ignored) {
        }

        try {
            for (PotionEffect eff : p.getActivePotionEffects()) {
                if (eff == null) continue;
                p.removePotionEffect(eff.getType());
            }
        } catch (Throwable ignored) {
        }

        try {
            p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 20 * 40, 1, true, true));
        } catch (Throwable ignored) {
        }
        try {
            p.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 20 * 5, 1, true, true));
        } catch (Throwable ignored) {
        }
        try {
            p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 20 * 40, 0, true, true));
        } catch (Throwable ignored) {
        }

        try {
            p.setNoDamageTicks(40);
        } catch (Throwable ignored) {
        }
        try {
            p.setFallDistance(0.0f);
        } catch (Throwable ignored) {
        }

        try {
            p.playEffect(EntityEffect.PROTECTED_FROM_DEATH);
        } catch (Throwable ignored) {
        }
        try {
            p.getWorld().playSound(p.getLocation(), Sound.ITEM_TOTEM_USE, SoundCategory.PLAYERS, 1.0f, 1.0f);
        } catch (Throwable ignored) {
        }
        try {
            p.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, p.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, 0.1);
        } catch (Throwable ignored) {
        }
    }

    private static long posKey(Block b) {
        return posKey(b.getX(), b.getY(), b.getZ());
    }

    private static long posKey(int x, int y, int z) {
        long lx = ((long) x & 0x03_FFFF_FFL);
        long lz = ((long) z & 0x03_FFFF_FFL);
        long ly = ((long) y & 0x00_0000_FFFL);

        return (lx << 38) | (lz << 12) | ly;
    }
    private Block getSugarCaneBase(Block anyCane) {
        if (anyCane == null) return null;
        if (anyCane.getType() != Material.SUGAR_CANE) return anyCane;
        Block cur = anyCane;
        int minY = cur.getWorld().getMinHeight();
        while (cur.getY() > minY) {
            Block below = cur.getRelative(BlockFace.DOWN);
            if (below.getType() == Material.SUGAR_CANE) cur = below;
            else break;
        }
        return cur;
    }

    private Location getPinLocationForCane(Block anyCane) {
        Block base = getSugarCaneBase(anyCane);
        if (base == null) return null;
        return base.getLocation().add(0.5, 0.20, 0.5);
    }

    private void pinExistingItem(Item item, Location pinLoc) {
        if (item == null || pinLoc == null) return;
        try {
            item.setVelocity(new Vector(0, 0, 0));
            item.teleport(pinLoc);
        } catch (Throwable ignored) {
        }

        Bukkit.getRegionScheduler().runDelayed(this, pinLoc, t -> {
            try {
                if (!item.isValid()) return;
                item.setVelocity(new Vector(0, 0, 0));
                item.teleport(pinLoc);
            } catch (Throwable ignored) {
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtendMarkCane(BlockPistonExtendEvent e) {
        Block piston = e.getBlock();
        if (piston == null) return;

        BlockFace dir = e.getDirection();
        if (dir == null) return;

        Block hit = piston.getRelative(dir);
        if (hit == null) return;
        if (hit.getType() != Material.SUGAR_CANE) return;

        Location pinLoc = getPinLocationForCane(hit);
        if (pinLoc == null) return;

        long expires = System.nanoTime() + 400_000_000L;
        ConcurrentHashMap<Long, PinnedDrop> map = pins(hit.getWorld());

        Block cur = hit;
        while (cur.getType() == Material.SUGAR_CANE) {
            map.put(posKey(cur), new PinnedDrop(pinLoc.clone(), expires));
            cur = cur.getRelative(BlockFace.UP);
            if (cur.getY() >= cur.getWorld().getMaxHeight()) break;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawnPinCane(ItemSpawnEvent e) {
        Item it = e.getEntity();
        if (it == null) return;
        if (it.getItemStack() == null) return;
        if (it.getItemStack().getType() != Material.SUGAR_CANE) return;

        World w = it.getWorld();
        ConcurrentHashMap<Long, PinnedDrop> map = pins(w);

        Location at = it.getLocation();
        Block b = at.getBlock();

        PinnedDrop pd = map.remove(posKey(b));
        if (pd == null) pd = map.remove(posKey(b.getRelative(BlockFace.DOWN)));
        if (pd == null) pd = map.remove(posKey(b.getRelative(BlockFace.UP)));
        if (pd == null) return;
        if (System.nanoTime() > pd.expiresAtNanos) return;

        Location pinLoc = pd.pinLoc;
        Bukkit.getRegionScheduler().runDelayed(this, at, t -> pinExistingItem(it, pinLoc), 1L);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSilkTouchRecoverBlocks(BlockBreakEvent e) {
        if (!silkTouchRecoverBlocks) return;
        if (e == null) return;
        if (!e.isDropItems()) return;

        Player p = e.getPlayer();
        if (p == null) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        if (!silkTouchRecoverAllowCreative && p.getGameMode() == GameMode.CREATIVE) return;

        Block b = e.getBlock();
        if (b == null) return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (isEmpty(tool)) return;

        int silk = 0;
        try {
            silk = tool.getEnchantmentLevel(Enchantment.SILK_TOUCH);
        } catch (Throwable ignored) {
        }
        if (silk <= 0) return;

        Material type = b.getType();
        if (type == null || type.isAir()) return;

        if (silkTouchRecoverBlacklist.contains(type)) return;

        if (type == Material.SPAWNER || type == Material.TRIAL_SPAWNER) {
            handleSilkTouchSpawnerBreak(e, p, b);
            return;
        }

        List<ItemStack> inventoryContents = collectInventoryBlockContents(b);

        e.setDropItems(true);
        e.setExpToDrop(0);

        String typeName = type.name();
        if (typeName.endsWith("SHULKER_BOX")) {
            ItemStack shulkerItem = createShulkerBoxItemWithContents(b);
            if (shulkerItem != null) {
                UUID trackerId = UUID.randomUUID();
                long expiresAt = System.nanoTime() + 200_000_000L;
                List<Material> shulkerMats = new ArrayList<>();
                shulkerMats.add(type);
                silkTouchBreaks.put(trackerId, new SilkTouchBreakTracker(b.getLocation().clone(), p.getUniqueId(), expiresAt, shulkerMats));

                UUID tid = trackerId;
                Bukkit.getRegionScheduler().runDelayed(this, b.getLocation(), t -> {
                    SilkTouchBreakTracker tracker = silkTouchBreaks.remove(tid);
                    if (tracker == null) return;
                    Player player = Bukkit.getPlayer(tracker.playerId);
                    if (player != null) {
                        giveOrDropNow(player, shulkerItem, tracker.location);
                    }
                }, 3L);
                return;
            }
        }

        Material itemType = convertBlockToItemMaterial(type);

        UUID trackerId = UUID.randomUUID();
        long expiresAt = System.nanoTime() + 200_000_000L;
        List<Material> blockDropTypes = new ArrayList<>();
        try {
            Collection<ItemStack> drops = b.getDrops(tool, p);
            if (drops != null) {
                for (ItemStack drop : drops) {
                    if (!isEmpty(drop)) {
                        blockDropTypes.add(drop.getType());
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        for (ItemStack item : inventoryContents) {
            if (!isEmpty(item)) {
                blockDropTypes.add(item.getType());
            }
        }
        silkTouchBreaks.put(trackerId, new SilkTouchBreakTracker(b.getLocation().clone(), p.getUniqueId(), expiresAt, blockDropTypes));

        UUID tid = trackerId;

        Bukkit.getRegionScheduler().runDelayed(this, b.getLocation(), t -> {
            SilkTouchBreakTracker tracker = silkTouchBreaks.remove(tid);
            if (tracker == null) return;

            Player player = Bukkit.getPlayer(tracker.playerId);
            if (player == null) return;

            ItemStack blockItem = null;
            try {
                blockItem = new ItemStack(itemType, 1);
            } catch (Throwable ignored) {
            }
            if (blockItem != null && !blockItem.getType().isAir()) {
                giveOrDropNow(player, blockItem, tracker.location);
            }

            for (ItemStack item : inventoryContents) {
                if (!isEmpty(item)) {
                    giveOrDropNow(player, item, tracker.location);
                }
            }
        }, 3L);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemSpawnFromSilkTouch(ItemSpawnEvent e) {
        if (!silkTouchRecoverBlocks) return;
        if (e == null) return;

        Item itemEnt = e.getEntity();
        if (itemEnt == null) return;

        Location loc = itemEnt.getLocation();
        if (loc == null) return;

        ItemStack stack = itemEnt.getItemStack();
        if (isEmpty(stack)) return;

        long now = System.nanoTime();

        for (Map.Entry<UUID, SilkTouchBreakTracker> entry : silkTouchBreaks.entrySet()) {
            SilkTouchBreakTracker tracker = entry.getValue();
            if (tracker == null) continue;
            if (now > tracker.expiresAtNanos) continue;
            if (tracker.location.getWorld() != loc.getWorld()) continue;

            if (tracker.location.distanceSquared(loc) <= 16.0) {
                if (tracker.dropTypes != null && tracker.dropTypes.contains(stack.getType())) {
                    e.setCancelled(true);
                    return;
                }
            }
        }
    }

    private Material convertBlockToItemMaterial(Material blockType) {
        return blockType;
    }
}
