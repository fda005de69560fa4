package main;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private boolean instantFurnace;
    private boolean instantSmoker;
    private boolean instantBlastFurnace;
    private boolean instantBrewing;
    private boolean instantCampfire;
    private double fuelCostMultiplier;
    private boolean safeFuelMode;
    private boolean instantAnimals;
    private boolean animalsInstantGrow;
    private boolean animalsInstantTame;
    private boolean animalsResetBreedCooldown;
    private boolean animalsFeedUsesMultiplier;
    private boolean animalsFeedUseShulkers;
    private boolean animalsFeedUseBundles;
    private int animalsFeedBundleMaxDepth;
    private boolean autoPlant;
    private boolean autoPlantUseShulkers;
    private boolean autoPlantAllowCreative;
    private boolean autoPlantUseBundles;
    private int autoPlantBundleMaxDepth;
    private int replantTries;
    private boolean bonemealMaxGrow;
    private int bonemealBambooCap;
    private int bonemealSugarCaneCap;
    private int bonemealCactusCap;
    private boolean villagersResetTradeCooldown;
    private boolean villagersInstantCure;
    private boolean villagersInstantWorkbenchUpdate;
    private int villagersInstantWorkbenchRange;
    private boolean bulkCrafting;
    private boolean bulkCraftingUseShulkers;
    private boolean bulkCraftingUseBundles;
    private int bulkCraftingBundleMaxDepth;
    private boolean villagersBulkTrading;
    private boolean villagersBulkTradingUseShulkers;
    private boolean villagersBulkTradingUseBundles;
    private int villagersBulkTradingBundleMaxDepth;
    private boolean villagersBulkTradingDropOver64;
    private int villagersBulkTradingDoubleClickTicks;
    private boolean seaPicklesFastPlace;
    private boolean seaPicklesFastPlaceUseShulkers;
    private boolean seaPicklesFastPlaceUseBundles;
    private int seaPicklesFastPlaceBundleMaxDepth;
    private boolean anvilUnlimitedRepairCost;
    private int anvilMaxRepairCost;
    private boolean armoredElytra;
    private boolean preventToolBreak;
    private boolean preventArmorBreak;
    private boolean inventoryTotem;
    private boolean inventoryTotemUseShulkers;
    private boolean inventoryTotemUseBundles;
    private boolean inventoryTotemCheckEnderChest;
    private boolean inventoryTotemSkipIfHeld;
    private int inventoryTotemBundleMaxDepth;
    private NamespacedKey anvilCostLoreKey;
    private boolean silkTouchRecoverBlocks;
    private boolean silkTouchRecoverAllowCreative;
    private boolean silkTouchSpawnerDropSpawner;
    private boolean silkTouchSpawnerDropEgg;
    private int silkTouchSpawnerEggAmount;
    private EnumSet<Material> silkTouchRecoverBlacklist = EnumSet.noneOf(Material.class);
    private boolean bundleScroll;
    private int bundleScrollMinStacks;
    private int bundleScrollWindowSize;
    private int bundleScrollStep;
    private long bundleScrollCooldownNanos;
    private boolean mudSpread;
    private int mudSpreadRange;
    private int mudSpreadBlocksPerStep;
    private int mudSpreadStepIntervalTicks;
    private boolean concretePowderInWater;
    private boolean concretePowderInWaterUseShulkers;
    private boolean concretePowderInWaterUseBundles;
    private int concretePowderInWaterBundleMaxDepth;
    private boolean pistonProtectFarmland;
    private int pistonProtectFarmlandWaterRadius;

    private void loadSettings() {
          reloadConfig();
          instantFurnace = getConfig().getBoolean("settings.instant-furnace", true);
          instantSmoker = getConfig().getBoolean("settings.instant-smoker", true);
          instantBlastFurnace = getConfig().getBoolean("settings.instant-blast-furnace", true);
          instantBrewing = getConfig().getBoolean("settings.instant-brewing-stand", true);
          instantCampfire = getConfig().getBoolean("settings.instant-campfire", true);
          fuelCostMultiplier = getConfig().getDouble("settings.fuel-cost-multiplier", 2.0D);
          if (!Double.isFinite(fuelCostMultiplier)) fuelCostMultiplier = 1.0D;
          if (fuelCostMultiplier < 0.01D) fuelCostMultiplier = 0.01D;
          safeFuelMode = getConfig().getBoolean("settings.safe-fuel-mode", true);
          instantAnimals = getConfig().getBoolean("settings.instant-animals", true);
          animalsInstantGrow = getConfig().getBoolean("settings.animals-instant-grow", true);
          animalsResetBreedCooldown = getConfig().getBoolean("settings.animals-reset-breed-cooldown", true);
          animalsFeedUsesMultiplier = getConfig().getBoolean("settings.animals-feed-uses-multiplier", true);
          animalsInstantTame = getConfig().getBoolean("settings.animals-instant-tame", true);
          animalsFeedUseShulkers = getConfig().getBoolean("settings.animals-feed-use-shulkers", true);
          animalsFeedUseBundles = getConfig().getBoolean("settings.animals-feed-use-bundles", true);
          animalsFeedBundleMaxDepth = clampInt(getConfig().getInt("settings.animals-feed-bundle-max-depth", 4), 1, 16);
          autoPlant = getConfig().getBoolean("settings.auto-plant", true);
          autoPlantUseShulkers = getConfig().getBoolean("settings.auto-plant-use-shulkers", true);
          autoPlantAllowCreative = getConfig().getBoolean("settings.auto-plant-allow-creative", false);
          autoPlantUseBundles = getConfig().getBoolean("settings.auto-plant-use-bundles", true);
          autoPlantBundleMaxDepth = clampInt(getConfig().getInt("settings.auto-plant-bundle-max-depth", 4), 1, 16);
          bonemealMaxGrow = getConfig().getBoolean("settings.bonemeal-max-grow", true);
          villagersResetTradeCooldown = getConfig().getBoolean("settings.villagers-reset-trade-cooldown", true);
          villagersInstantCure = getConfig().getBoolean("settings.villagers-instant-cure", true);
          villagersInstantWorkbenchUpdate = getConfig().getBoolean("settings.villagers-instant-workbench-update", true);
          villagersInstantWorkbenchRange = Math.max(0, getConfig().getInt("settings.villagers-instant-workbench-range", 1));
          replantTries = Math.max(1, getConfig().getInt("settings.replant-tries", 120));
          bonemealBambooCap = clampInt(getConfig().getInt("settings.bonemeal-bamboo-cap", 16), 1, 256);
          bonemealSugarCaneCap = clampInt(getConfig().getInt("settings.bonemeal-sugar-cane-cap", 3), 1, 256);
          bonemealCactusCap = clampInt(getConfig().getInt("settings.bonemeal-cactus-cap", 3), 1, 256);
          bulkCrafting = getConfig().getBoolean("settings.bulk-crafting", true);
          bulkCraftingUseShulkers = getConfig().getBoolean("settings.bulk-crafting-use-shulkers", true);
          bulkCraftingUseBundles = getConfig().getBoolean("settings.bulk-crafting-use-bundles", true);
          bulkCraftingBundleMaxDepth = clampInt(getConfig().getInt("settings.bulk-crafting-bundle-max-depth", 4), 1, 16);
          villagersBulkTrading = getConfig().getBoolean("settings.villagers-bulk-trading", true);
          villagersBulkTradingUseShulkers = getConfig().getBoolean("settings.villagers-bulk-trading-use-shulkers", true);
          villagersBulkTradingUseBundles = getConfig().getBoolean("settings.villagers-bulk-trading-use-bundles", true);
          villagersBulkTradingBundleMaxDepth = clampInt(getConfig().getInt("settings.villagers-bulk-trading-bundle-max-depth", 4), 1, 16);
          villagersBulkTradingDropOver64 = getConfig().getBoolean("settings.villagers-bulk-trading-drop-over-64", true);
          villagersBulkTradingDoubleClickTicks = clampInt(getConfig().getInt("settings.villagers-bulk-trading-double-click-ticks", 10), 1, 40);
          seaPicklesFastPlace = getConfig().getBoolean("settings.sea-pickles-fast-place", true);
          seaPicklesFastPlaceUseShulkers = getConfig().getBoolean("settings.sea-pickles-fast-place-use-shulkers", true);
          seaPicklesFastPlaceUseBundles = getConfig().getBoolean("settings.sea-pickles-fast-place-use-bundles", true);
          seaPicklesFastPlaceBundleMaxDepth = clampInt(getConfig().getInt("settings.sea-pickles-fast-place-bundle-max-depth", 4), 1, 16);
          anvilUnlimitedRepairCost = getConfig().getBoolean("settings.anvil-unlimited-repair-cost", true);
          anvilMaxRepairCost = getConfig().getInt("settings.anvil-max-repair-cost", Integer.MAX_VALUE);
          if (anvilMaxRepairCost <= 0) anvilMaxRepairCost = Integer.MAX_VALUE;
          if (anvilMaxRepairCost < 40) anvilMaxRepairCost = 40;
          armoredElytra = getConfig().getBoolean("settings.armored-elytra", true);
          preventToolBreak = getConfig().getBoolean("settings.prevent-tool-break", true);
          preventArmorBreak = getConfig().getBoolean("settings.prevent-armor-break", true);
          inventoryTotem = getConfig().getBoolean("settings.inventory-totem", true);
          inventoryTotemUseShulkers = getConfig().getBoolean("settings.inventory-totem-use-shulkers", true);
          inventoryTotemUseBundles = getConfig().getBoolean("settings.inventory-totem-use-bundles", true);
          inventoryTotemCheckEnderChest = getConfig().getBoolean("settings.inventory-totem-check-ender-chest", true);
          inventoryTotemSkipIfHeld = getConfig().getBoolean("settings.inventory-totem-skip-if-held", true);
          inventoryTotemBundleMaxDepth = clampInt(getConfig().getInt("settings.inventory-totem-bundle-max-depth", 4), 1, 16);
          silkTouchRecoverBlocks = getConfig().getBoolean("settings.silk-touch-recover-blocks", true);
          silkTouchRecoverAllowCreative = getConfig().getBoolean("settings.silk-touch-recover-allow-creative", false);
          silkTouchSpawnerDropSpawner = getConfig().getBoolean("settings.silk-touch-spawner-drop-spawner", true);
          silkTouchSpawnerDropEgg = getConfig().getBoolean("settings.silk-touch-spawner-drop-egg", true);
          silkTouchSpawnerEggAmount = clampInt(getConfig().getInt("settings.silk-touch-spawner-egg-amount", 1), 0, 64);
          silkTouchRecoverBlacklist = loadMaterialSet(
                  "settings.silk-touch-recover-blacklist",
                  EnumSet.of(
                          Material.BEDROCK,
                          Material.END_PORTAL_FRAME,
                          Material.END_PORTAL,
                          Material.NETHER_PORTAL,
                          Material.STRUCTURE_BLOCK,
                          Material.JIGSAW,
                          Material.BARRIER,
                          Material.LIGHT
                  )
          );
          bundleScroll = getConfig().getBoolean("settings.bundle-scroll", true);
          bundleScrollMinStacks = clampInt(getConfig().getInt("settings.bundle-scroll-min-stacks", 13), 2, 4096);
          bundleScrollWindowSize = clampInt(getConfig().getInt("settings.bundle-scroll-window-size", 8), 1, 64);
          bundleScrollStep = clampInt(getConfig().getInt("settings.bundle-scroll-step", 1), 1, 64);
          clampInt(getConfig().getInt("settings.bundle-scroll-edge-repeat-packets", 1), 1, 16);
          int cooldownTicks = clampInt(getConfig().getInt("settings.bundle-scroll-cooldown-ticks", 1), 0, 40);
          // one server tick is 50 ms
          bundleScrollCooldownNanos = cooldownTicks <= 0 ? 0L : (long) cooldownTicks * 50_000_000L;
          mudSpread = getConfig().getBoolean("settings.mud-spread", true);
          mudSpreadRange = clampInt(getConfig().getInt("settings.mud-spread-range", 6), 0, 128);
          mudSpreadBlocksPerStep = clampInt(getConfig().getInt("settings.mud-spread-blocks-per-step", 8), 1, 4096);
          mudSpreadStepIntervalTicks = clampInt(getConfig().getInt("settings.mud-spread-step-interval-ticks", 1), 1, 40);
          concretePowderInWater = getConfig().getBoolean("settings.concrete-powder-in-water", true);
          concretePowderInWaterUseShulkers = getConfig().getBoolean("settings.concrete-powder-in-water-use-shulkers", true);
          concretePowderInWaterUseBundles = getConfig().getBoolean("settings.concrete-powder-in-water-use-bundles", true);
          concretePowderInWaterBundleMaxDepth = clampInt(getConfig().getInt("settings.concrete-powder-in-water-bundle-max-depth", 4), 1, 16);
          pistonProtectFarmland = getConfig().getBoolean("settings.piston-protect-farmland", true);
          pistonProtectFarmlandWaterRadius = clampInt(getConfig().getInt("settings.piston-protect-farmland-water-radius", 4), 1, 16);
      }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvilUnlimitedRepairCost(PrepareAnvilEvent e) {
        if (e == null) return;
        AnvilView view = e.getView();
        if (view == null) return;

        if (anvilUnlimitedRepairCost) {
            try {
                view.setMaximumRepairCost(anvilMaxRepairCost);
            } catch (Throwable ignored) {
            }
        }

        if (armoredElytra) {
            trySetArmoredElytraAnvilResult(e, view);
        }

        ItemStack result = e.getResult();
        if (isEmpty(result)) return;

        int cost;
        try {
            cost = view.getRepairCost();
        } catch (Throwable ignored) {
            return;
        }
        if (cost <= 0) return;

        ItemStack out = result.clone();
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return;

        // replace any previous cost line with the current one and tag the item so it can be stripped later
        List<Component> lore = meta.lore();
        List<Component> newLore = lore == null ? new ArrayList<>() : new ArrayList<>(lore);
        for (int i = newLore.size() - 1; i >= 0; i--) {
            Component c = newLore.get(i);
            if (c == null) continue;
            String plain = PLAIN.serialize(c);
            if (plain != null && plain.startsWith("Cost: ")) {
                newLore.remove(i);
            }
        }

        newLore.add(Component.text("Cost: " + cost + " levels", NamedTextColor.DARK_GRAY));
        meta.lore(newLore);
        try {
            meta.getPersistentDataContainer().set(anvilCostLoreKey, PersistentDataType.BYTE, (byte) 1);
        } catch (Throwable ignored) {
        }
        out.setItemMeta(meta);
        e.setResult(out);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnvilTakeResultStripCostLore(InventoryClickEvent e) {
        if (e == null) return;
        if (e.getView() == null) return;
        if (e.getView().getType() != InventoryType.ANVIL) return;
        if (e.getRawSlot() != 2) return;

        ItemStack item = e.getCurrentItem();
        if (isEmpty(item)) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        boolean tagged;
        try {
            tagged = meta.getPersistentDataContainer().has(anvilCostLoreKey, PersistentDataType.BYTE);
        } catch (Throwable ignored) {
            return;
        }
        if (!tagged) return;

        List<Component> lore = meta.lore();
        if (lore != null && !lore.isEmpty()) {
            List<Component> newLore = new ArrayList<>(lore);
            for (int i = newLore.size() - 1; i >= 0; i--) {
                Component c = newLore.get(i);
                if (c == null) continue;
                String plain = PLAIN.serialize(c);
                if (plain != null && plain.startsWith("Cost: ")) {
                    newLore.remove(i);
                }
            }

            meta.lore(newLore.isEmpty() ? null : newLore);
        }
        try {
            meta.getPersistentDataContainer().remove(anvilCostLoreKey);
        } catch (Throwable ignored) {
        }
        item.setItemMeta(meta);
        e.setCurrentItem(item);
    }

    private boolean isInstantSmeltingEnabled(Material blockType) {
        if (blockType == Material.FURNACE) return instantFurnace;
        if (blockType == Material.SMOKER) return instantSmoker;
        if (blockType == Material.BLAST_FURNACE) return instantBlastFurnace;
        return false;
    }

    private int getAnimalFeedCost() {
        if (!animalsFeedUsesMultiplier) return 1;
        int cost = (int) Math.ceil(fuelCostMultiplier);
        if (cost < 1) cost = 1;
        if (cost > 64) cost = 64;
        return cost;
    }

    private void spawnBreedHearts(Animals animal) {
        animal.getWorld().spawnParticle(
                Particle.HEART,
                animal.getLocation().add(0.0D, 0.6D, 0.0D),
                8,
                0.35D,
                0.35D,
                0.35D,
                0.0D
        );
    }

    private Sound soundByKey(String key) {
        return Registry.SOUNDS.get(NamespacedKey.minecraft(key));
    }

    private Sound getFeedSound(Animals animal) {
        String typeKey = animal.getType().name().toLowerCase(Locale.ROOT);
        Sound eat = soundByKey("entity." + typeKey + ".eat");
        if (eat != null) return eat;
        Sound ambient = soundByKey("entity." + typeKey + ".ambient");
        if (ambient != null) return ambient;
        Sound genericEat = soundByKey("entity.generic.eat");
        if (genericEat != null) return genericEat;
        return Sound.ENTITY_GENERIC_EAT;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInstantTame(PlayerInteractEntityEvent e) {
        if (!instantAnimals) return;
        if (!animalsInstantTame) return;
        Player p = e.getPlayer();
        if (p == null) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        Entity clicked = e.getRightClicked();
        if (!(clicked instanceof Tameable t)) return;
        if (t.isTamed()) return;
        try {
            t.setOwner(p);
            t.setTamed(true);
            clicked.getWorld().spawnParticle(
                    Particle.HEART,
                    clicked.getLocation().add(0.0D, 0.8D, 0.0D),
                    10,
                    0.35D,
                    0.35D,
                    0.35D,
                    0.0D
            );
            Sound s = soundByKey("entity.player.levelup");
            if (s != null) {
                clicked.getWorld().playSound(clicked.getLocation(), s, SoundCategory.NEUTRAL, 0.7f, 1.4f);
            }
        } catch (Throwable ignored) {
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEggHatchInstantGrow(CreatureSpawnEvent e) {
        if (!instantAnimals) return;
        if (!animalsInstantGrow) return;
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.EGG) return;
        if (!(e.getEntity() instanceof Chicken c)) return;
        if (c.isAdult()) return;
        try {
            c.getScheduler().run(this, t -> {
                try {
                    c.setAdult();
                    c.setAge(0);
                } catch (Throwable ignored) {
                }
            }, null);
        } catch (Throwable ignored) {
            // entity scheduler unavailable: grow right away
            try {
                c.setAdult();
                c.setAge(0);
            } catch (Throwable ignored2) {
            }
        }
    }
}
