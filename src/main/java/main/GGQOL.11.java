package main;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {
    private final ConcurrentHashMap<UUID, Long> durabilityWarnCooldown = new ConcurrentHashMap<>();
   private final Set<java.util.UUID> armorNearBreakDamagePass = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private boolean preventToolBreak;
    private boolean preventArmorBreak;
    private NamespacedKey armoredElytraTagKey;
    private NamespacedKey armoredElytraArmorModKey;
    private NamespacedKey armoredElytraToughModKey;
    private NamespacedKey armoredElytraKbModKey;
    private NamespacedKey armoredElytraKey;
    private void trySetArmoredElytraAnvilResult(org.bukkit.event.inventory.PrepareAnvilEvent e, org.bukkit.inventory.view.AnvilView view) {
        if (e == null || view == null) return;

        org.bukkit.inventory.AnvilInventory topInventory;
        try {
            topInventory = view.getTopInventory();
        } catch (Throwable ignored) {
            return;
        }
        if (topInventory == null) return;

        org.bukkit.inventory.ItemStack a = null;
        org.bukkit.inventory.ItemStack b = null;
        try {
            a = topInventory.getItem(0);
        } catch (Throwable ignored) {
        }
        try {
            b = topInventory.getItem(1);
        } catch (Throwable ignored) {
        }

        if (isEmpty(a) || isEmpty(b)) return;

        org.bukkit.inventory.ItemStack elytra = null;
        org.bukkit.inventory.ItemStack chest = null;

        if (a.getType() == Material.ELYTRA && b.getType() == Material.NETHERITE_CHESTPLATE) {
            elytra = a;
            chest = b;
        } else if (b.getType() == Material.ELYTRA && a.getType() == Material.NETHERITE_CHESTPLATE) {
            elytra = b;
            chest = a;
        } else {
            return;
        }

        String rename = null;
        try {
            rename = view.getRenameText();
        } catch (Throwable ignored) {
        }

        org.bukkit.inventory.ItemStack result = buildArmoredElytraResult(elytra, chest, rename);
        if (isEmpty(result)) return;

        markArmoredElytra(result);

        e.setResult(result);
        try { view.setRepairCost(39); } catch (Throwable ignored) {}
        try { view.setRepairItemCountCost(1); } catch (Throwable ignored) {}
    }

    private org.bukkit.inventory.ItemStack buildArmoredElytraResult(org.bukkit.inventory.ItemStack elytraIn, org.bukkit.inventory.ItemStack chestIn, String renameText) {
        if (isEmpty(elytraIn) || isEmpty(chestIn)) return null;
        if (elytraIn.getType() != Material.ELYTRA) return null;
        if (chestIn.getType() != Material.NETHERITE_CHESTPLATE) return null;

        org.bukkit.inventory.ItemStack out = elytraIn.clone();
        out.setAmount(1);

        org.bukkit.inventory.meta.ItemMeta meta = out.getItemMeta();
        if (meta == null) return out;

        java.util.Map<org.bukkit.enchantments.Enchantment, Integer> merged = new java.util.HashMap<>();

        try {
            java.util.Map<org.bukkit.enchantments.Enchantment, Integer> elytraEnchants = elytraIn.getEnchantments();
            if (elytraEnchants != null) {
                for (java.util.Map.Entry<org.bukkit.enchantments.Enchantment, Integer> ent : elytraEnchants.entrySet()) {
                    org.bukkit.enchantments.Enchantment ench = ent.getKey();
                    int lvl = ent.getValue() == null ? 0 : ent.getValue();
                    if (ench != null && lvl > 0) merged.put(ench, lvl);
                }
            }
        } catch (Throwable ignored) {}

        try {
            java.util.Map<org.bukkit.enchantments.Enchantment, Integer> chestEnchants = chestIn.getEnchantments();
            if (chestEnchants != null) {
                for (java.util.Map.Entry<org.bukkit.enchantments.Enchantment, Integer> ent : chestEnchants.entrySet()) {
                    org.bukkit.enchantments.Enchantment ench = ent.getKey();
                    int lvl = ent.getValue() == null ? 0 : ent.getValue();
                    if (ench == null || lvl <= 0) continue;
                    java.lang.Integer cur = merged.get(ench);
                    if (cur == null || lvl > cur) merged.put(ench, lvl);
                }
            }
        } catch (Throwable ignored) {}

        try {
            java.util.Map<org.bukkit.enchantments.Enchantment, Integer> existing = meta.getEnchants();
            if (existing != null && !existing.isEmpty()) {
                java.util.List<org.bukkit.enchantments.Enchantment> toRemove = new java.util.ArrayList<>(existing.keySet());
                for (org.bukkit.enchantments.Enchantment ench : toRemove) {
                    if (ench != null) meta.removeEnchant(ench);
                }
            }
        } catch (Throwable ignored) {}

        for (java.util.Map.Entry<org.bukkit.enchantments.Enchantment, Integer> ent : merged.entrySet()) {
            org.bukkit.enchantments.Enchantment ench = ent.getKey();
            java.lang.Integer lvl = ent.getValue();
            if (ench == null || lvl == null || lvl <= 0) continue;
            try {
                meta.addEnchant(ench, lvl, true);
            } catch (Throwable ignored) {}
        }

        double armor = sumNetheriteChestplateAddNumber(chestIn, Attribute.ARMOR);
        double tough = sumNetheriteChestplateAddNumber(chestIn, Attribute.ARMOR_TOUGHNESS);
        double kb = sumNetheriteChestplateAddNumber(chestIn, Attribute.KNOCKBACK_RESISTANCE);

        removeAttrModByKey(meta, Attribute.ARMOR, armoredElytraArmorModKey);
        removeAttrModByKey(meta, Attribute.ARMOR_TOUGHNESS, armoredElytraToughModKey);
        removeAttrModByKey(meta, Attribute.KNOCKBACK_RESISTANCE, armoredElytraKbModKey);

        try {
            if (armor != 0.0) {
                meta.addAttributeModifier(Attribute.ARMOR, new AttributeModifier(armoredElytraArmorModKey, armor, AttributeModifier.Operation.ADD_NUMBER, org.bukkit.inventory.EquipmentSlotGroup.CHEST));
            }
            if (tough != 0.0) {
                meta.addAttributeModifier(Attribute.ARMOR_TOUGHNESS, new AttributeModifier(armoredElytraToughModKey, tough, AttributeModifier.Operation.ADD_NUMBER, org.bukkit.inventory.EquipmentSlotGroup.CHEST));
            }
            if (kb != 0.0) {
                meta.addAttributeModifier(Attribute.KNOCKBACK_RESISTANCE, new AttributeModifier(armoredElytraKbModKey, kb, AttributeModifier.Operation.ADD_NUMBER, org.bukkit.inventory.EquipmentSlotGroup.CHEST));
            }
        } catch (Throwable ignored) {}

        try {
            meta.getPersistentDataContainer().set(armoredElytraTagKey, PersistentDataType.BYTE, (byte) 1);
        } catch (Throwable ignored) {}

        if (renameText != null) {
            String r = renameText.trim();
            if (!r.isEmpty()) {
                try {
                    meta.displayName(net.kyori.adventure.text.Component.text(r));
                } catch (Throwable ignored) {}
            }
        }

        out.setItemMeta(meta);
        return out;
    }

    private double sumNetheriteChestplateAddNumber(org.bukkit.inventory.ItemStack chest, Attribute attr) {
        if (isEmpty(chest)) return 0.0;
        if (attr == null) return 0.0;
        if (chest.getType() != Material.NETHERITE_CHESTPLATE) return 0.0;

        double total = 0.0;

        try {
            com.google.common.collect.Multimap<Attribute, AttributeModifier> defs = chest.getType().getDefaultAttributeModifiers(EquipmentSlot.CHEST);
            if (defs != null) {
                Collection<AttributeModifier> mods = defs.get(attr);
                if (mods != null) {
                    for (AttributeModifier m : mods) {
                        if (m == null) continue;
                        if (m.getOperation() != AttributeModifier.Operation.ADD_NUMBER) continue;
                        org.bukkit.inventory.EquipmentSlotGroup g = null;
                        try {
                            g = m.getSlotGroup();
                        } catch (Throwable ignored) {}
                        if (g == null) {
                        } else if (g != org.bukkit.inventory.EquipmentSlotGroup.CHEST) {
                            continue;
                        }
                        total += m.getAmount();
                    }
                }
            }
        } catch (Throwable ignored) {}

        try {
            org.bukkit.inventory.meta.ItemMeta meta = chest.getItemMeta();
            if (meta != null) {
                Collection<AttributeModifier> mods = meta.getAttributeModifiers(attr);
                if (mods != null) {
                    for (AttributeModifier m : mods) {
                        if (m == null) continue;
                        if (m.getOperation() != AttributeModifier.Operation.ADD_NUMBER) continue;
                        org.bukkit.inventory.EquipmentSlotGroup g = null;
                        try {
                            g = m.getSlotGroup();
                        } catch (Throwable ignored) {}
                        if (g == null) {
                        } else if (g != org.bukkit.inventory.EquipmentSlotGroup.CHEST) {
                            continue;
                        }
                        total += m.getAmount();
                    }
                }
            }
        } catch (Throwable ignored) {}

        return total;
    }

    private void removeAttrModByKey(org.bukkit.inventory.meta.ItemMeta meta, Attribute attr, NamespacedKey key) {
        if (meta == null || attr == null || key == null) return;

        Collection<AttributeModifier> mods;
        try {
            mods = meta.getAttributeModifiers(attr);
        } catch (Throwable ignored) {
            return;
        }
        if (mods == null || mods.isEmpty()) return;

        for (AttributeModifier m : new ArrayList<>(mods)) {
            if (m == null) continue;
            NamespacedKey mk = null;
            try {
                mk = m.getKey();
            } catch (Throwable ignored) {}
            if (key.equals(mk)) {
                try {
                    meta.removeAttributeModifier(attr, m);
                } catch (Throwable ignored2) {}
            }
        }
    }

    private void markArmoredElytra(org.bukkit.inventory.ItemStack stack) {
        if (isEmpty(stack)) return;
        if (stack.getType() != Material.ELYTRA) return;

        org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
        if (meta == null) return;

        try {
            meta.getPersistentDataContainer().set(armoredElytraKey, PersistentDataType.BYTE, (byte) 1);
        } catch (Throwable ignored) {}

        try {
            meta.setDamageResistant(org.bukkit.tag.DamageTypeTags.IS_FIRE);
        } catch (Throwable ignored) {}

        stack.setItemMeta(meta);
    }

    private boolean isArmoredElytra(org.bukkit.inventory.ItemStack stack) {
        if (isEmpty(stack)) return false;
        if (stack.getType() != Material.ELYTRA) return false;
        org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;
        try {
            return meta.getPersistentDataContainer().has(armoredElytraKey, PersistentDataType.BYTE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onArmoredElytraItemDamage(org.bukkit.event.entity.EntityDamageEvent e) {
        if (e == null) return;
        if (!(e.getEntity() instanceof org.bukkit.entity.Item itemEnt)) return;
        org.bukkit.inventory.ItemStack st = itemEnt.getItemStack();
        if (!isArmoredElytra(st)) return;

        EntityDamageEvent.DamageCause c = e.getCause();
        if (c == EntityDamageEvent.DamageCause.LAVA
                || c == EntityDamageEvent.DamageCause.FIRE
                || c == EntityDamageEvent.DamageCause.FIRE_TICK
                || c == EntityDamageEvent.DamageCause.HOT_FLOOR) {
            e.setCancelled(true);
            try {
                itemEnt.setFireTicks(0);
            } catch (Throwable ignored) {}
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onArmoredElytraCombust(org.bukkit.event.entity.EntityCombustEvent e) {
        if (e == null) return;
        if (!(e.getEntity() instanceof org.bukkit.entity.Item itemEnt)) return;
        org.bukkit.inventory.ItemStack st = itemEnt.getItemStack();
        if (!isArmoredElytra(st)) return;

        e.setCancelled(true);
        try {
            itemEnt.setFireTicks(0);
        } catch (Throwable ignored) {}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakBlockDamage(BlockDamageEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;
        org.bukkit.entity.Player p = e.getPlayer();
        if (p == null) return;
        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        org.bukkit.inventory.ItemStack tool = p.getInventory().getItemInMainHand();
        if (!isProtectedTool(tool)) return;
        if (isNearBreaking(tool, 1)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakBlockBreak(BlockBreakEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;
        org.bukkit.entity.Player p = e.getPlayer();
        if (p == null) return;
        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        org.bukkit.inventory.ItemStack tool = p.getInventory().getItemInMainHand();
        if (!isProtectedTool(tool)) return;
        if (isNearBreaking(tool, 1)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakAttack(EntityDamageByEntityEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;
        if (!(e.getDamager() instanceof org.bukkit.entity.Player p)) return;
        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        org.bukkit.inventory.ItemStack tool = p.getInventory().getItemInMainHand();
        if (!isProtectedTool(tool)) return;
        if (isNearBreaking(tool, 1)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakShoot(EntityShootBowEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;
        if (!(e.getEntity() instanceof org.bukkit.entity.Player p)) return;
        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        org.bukkit.inventory.ItemStack bow = e.getBow();
        if (!isProtectedTool(bow)) return;
        if (isNearBreaking(bow, 1)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventItemBreaking(PlayerItemDamageEvent e) {
        if (e == null) return;
        org.bukkit.entity.Player p = e.getPlayer();
        if (p == null) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        org.bukkit.inventory.ItemStack it = e.getItem();
        if (isEmpty(it)) return;

        org.bukkit.inventory.meta.ItemMeta meta = it.getItemMeta();
        if (!(meta instanceof org.bukkit.inventory.meta.Damageable dmg)) return;

        try {
            if (meta.isUnbreakable()) return;
        } catch (Throwable ignored) {}

        int max;
        try {
            max = it.getType().getMaxDurability();
        } catch (Throwable ignored) {
            return;
        }
        if (max <= 0) return;

        int cur;
        try {
            cur = dmg.getDamage();
        } catch (Throwable ignored) {
            return;
        }

        int incoming = Math.max(0, e.getDamage());
        int after = cur + incoming;

        if (after < max) return;

        Material m = it.getType();
        if (isArmorMaterial(m)) {
            if (!preventArmorBreak) return;
        } else {
            if (!preventToolBreak) return;
            if (!isProtectedTool(it)) return;
        }

        e.setCancelled(true);
        int targetDamage = Math.max(0, max - 1);
        setItemDamageSafe(it, targetDamage);
        playRepairWarn(p);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onArmorNearBreakLetDamageThrough(EntityDamageEvent e) {
        if (!preventArmorBreak) return;
        if (e == null) return;
        if (!(e.getEntity() instanceof org.bukkit.entity.Player p)) return;
        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        if (!hasNearBreakingArmor(p)) return;

        double raw;
        try {
            raw = e.getDamage();
        } catch (Throwable ignored) {
            return;
        }
        if (raw <= 0.0) return;

        org.bukkit.damage.DamageSource src;
        try {
            src = e.getDamageSource();
        } catch (Throwable ignored) {
            return;
        }
        if (src == null) return;

        UUID pid = p.getUniqueId();
        // Guards against handling the re-applied damage below a second time
        if (!armorNearBreakDamagePass.add(pid)) return;
        org.bukkit.inventory.ItemStack[] savedArmor = null;
        try {
            e.setCancelled(true);

            // Take the armor off while the damage is re-applied so it is not worn down further
            savedArmor = cloneItems(p.getInventory().getArmorContents());
            p.getInventory().setArmorContents(new org.bukkit.inventory.ItemStack[4]);

            p.damage(raw, src);
            playRepairWarn(p);
        } catch (Throwable ignored) {
        } finally {
            try {
                if (savedArmor != null) {
                    p.getInventory().setArmorContents(savedArmor);
                    try { p.updateInventory(); } catch (Throwable ignored2) {}
                }
            } catch (Throwable ignored2) {}
            armorNearBreakDamagePass.remove(pid);
        }
    }

    private boolean hasNearBreakingArmor(org.bukkit.entity.Player p) {
        if (p == null) return false;
        org.bukkit.inventory.ItemStack[] armor;
        try {
            armor = p.getInventory().getArmorContents();
        } catch (Throwable ignored) {
            return false;
        }
        if (armor == null) return false;
        for (org.bukkit.inventory.ItemStack it : armor) {
            if (isEmpty(it)) continue;
            if (!isArmorMaterial(it.getType())) continue;
            if (isNearBreaking(it, 1)) return true;
        }
        return false;
    }

    private boolean isNearBreaking(org.bukkit.inventory.ItemStack item, int remaining) {
        if (isEmpty(item)) return false;
        int max;
        try {
            max = item.getType().getMaxDurability();
        } catch (Throwable ignored) {
            return false;
        }
        if (max <= 0) return false;

        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof org.bukkit.inventory.meta.Damageable dmg)) return false;

        try {
            if (meta.isUnbreakable()) return false;
        } catch (Throwable ignored) {}

        int cur;
        try {
            cur = dmg.getDamage();
        } catch (Throwable ignored) {
            return false;
        }

        int left = max - cur;
        int need = Math.max(1, remaining);
        return left <= need;
    }

    private void setItemDamageSafe(org.bukkit.inventory.ItemStack stack, int newDamage) {
        if (isEmpty(stack)) return;
        org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
        if (!(meta instanceof org.bukkit.inventory.meta.Damageable dmg)) return;
        if (newDamage < 0) newDamage = 0;
        try {
            dmg.setDamage(newDamage);
            stack.setItemMeta(dmg);
        } catch (Throwable ignored) {}
    }

    private boolean isArmorMaterial(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.endsWith("_HELMET")
                || n.endsWith("_CHESTPLATE")
                || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS");
    }

    private boolean isProtectedTool(org.bukkit.inventory.ItemStack it) {
        if (isEmpty(it)) return false;
        Material m = it.getType();
        if (m == null) return false;
        if (isArmorMaterial(m)) return false;
        if (m == Material.ELYTRA) return false;
        int max;
        try {
            max = m.getMaxDurability();
        } catch (Throwable ignored) {
            return false;
        }
        if (max <= 0) return false;
        org.bukkit.inventory.meta.ItemMeta meta = it.getItemMeta();
        return meta instanceof org.bukkit.inventory.meta.Damageable;
    }

    private void playRepairWarn(org.bukkit.entity.Player p) {
        if (p == null) return;
        long now = System.currentTimeMillis();
        UUID id = p.getUniqueId();
        Long prev = durabilityWarnCooldown.get(id);
        if (prev != null && (now - prev) < 1200L) return;
        durabilityWarnCooldown.put(id, now);
        try {
            p.playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, SoundCategory.PLAYERS, 0.9f, 1.2f);
        } catch (Throwable ignored) {}
    }

}
