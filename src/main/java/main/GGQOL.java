/*
 * Adds many gameplay conveniences from one class that is both the plugin and its only listener,
 * from instant smelting and crop replanting to bulk crafting, villager helpers, inventory totems
 * and bundle scrolling. onEnable calls loadSettings to copy config.yml into fields, and most
 * handlers return at once when their flag is off. Delayed work captures world UUIDs, coordinates
 * and player UUIDs, runs on the region, entity or player scheduler, and re-checks live state
 * there. Concurrent sets and maps keyed by blockKey, posKey or UUID stop one block, item or player
 * being handled twice at once, and onDisable cancels these jobs and clears them.
 */
package main;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.player.PlayerRecipeBookClickEvent;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem;
import io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Furnace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.TrialSpawner;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.block.data.type.SeaPickle;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.event.block.CampfireStartEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.TradeSelectEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.spawner.TrialSpawnerConfiguration;
import org.bukkit.util.Vector;

/**
 * onEnable registers this instance as the event listener, so every handler below runs on one
 * object and shares its fields. The config-backed fields are written only by loadSettings, which
 * runs once in onEnable.
 */
public class GGQOL extends JavaPlugin implements Listener {

    /**
     * Lore lines are turned into plain text with this serializer, so the anvil cost line is found
     * by its text prefix whatever color or styling the component carries.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /**
     * Neither cap limits anything in practice. Bulk crafting stops when an ingredient runs out,
     * and bulk trading clamps a long trade count to this value so it can be cast to int.
     */
    private static final int BULK_CRAFT_MAX_CRAFTS = Integer.MAX_VALUE;
    private static final int BULK_TRADE_MAX_TRADES = Integer.MAX_VALUE;

    /**
     * Pickle counts are clamped to 1..SEA_PICKLE_MAX when read and written, and fast placement
     * fills a block up to this many pickles.
     */
    private static final int SEA_PICKLE_MAX = 4;

    /**
     * The same prefix is written into anvil result lore and matched when that lore is stripped
     * again. Changing it would leave lines written with the old prefix unmatched on items that are
     * already tagged.
     */
    private static final String ANVIL_COST_PREFIX = "Cost: ";
    /**
     * These are floors for the cured villager's gossip about the curing player.
     * applyCureReputationNow raises lower values to them and never lowers a higher value.
     */
    private static final int CURE_MAJOR_POSITIVE = 20;
    private static final int CURE_MINOR_POSITIVE = 25;

    /**
     * With a start of 0 and an end of 24000 the window covers the whole day, so ticksUntilWork
     * returns 1 for every world time and a job-site assignment waits a single tick.
     */
    private static final long WORK_START = 0L;
    private static final long WORK_END = 24000L;

    /**
     * Right-clicking or dispensing onto any of these types leaves bone meal to vanilla handling.
     * The list holds interactive blocks and some growable plants such as kelp, vines and chorus
     * flowers. shouldSkipBonemealOverride adds more types by name suffix.
     */
    private static final EnumSet<Material> BONEMEAL_OVERRIDE_BLOCKED = EnumSet.of(
            Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL, Material.ENDER_CHEST,
            Material.CRAFTING_TABLE, Material.CARTOGRAPHY_TABLE, Material.FLETCHING_TABLE,
            Material.LOOM, Material.SMITHING_TABLE, Material.GRINDSTONE, Material.STONECUTTER,
            Material.ENCHANTING_TABLE, Material.ANVIL, Material.CHIPPED_ANVIL, Material.DAMAGED_ANVIL,
            Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER, Material.BREWING_STAND,
            Material.BEACON, Material.LECTERN, Material.COMPOSTER,
            Material.DISPENSER, Material.DROPPER, Material.HOPPER,
            Material.CAULDRON, Material.WATER_CAULDRON, Material.LAVA_CAULDRON, Material.POWDER_SNOW_CAULDRON,
            Material.CHISELED_BOOKSHELF, Material.DECORATED_POT, Material.FLOWER_POT, Material.JUKEBOX,
            Material.NOTE_BLOCK, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
            Material.KELP, Material.CAVE_VINES, Material.WEEPING_VINES, Material.TWISTING_VINES, Material.CHORUS_FLOWER
    );

    /**
     * onVillagerJobSitePlaced handles only placements of these types, and each one must also map
     * to a profession in getProfessionForJobSiteBlock or the handler returns.
     */
    private static final EnumSet<Material> VILLAGER_JOB_SITES = EnumSet.of(
            Material.BARREL, Material.BLAST_FURNACE, Material.BREWING_STAND, Material.CARTOGRAPHY_TABLE,
            Material.CAULDRON, Material.COMPOSTER, Material.FLETCHING_TABLE, Material.GRINDSTONE,
            Material.LECTERN, Material.LOOM, Material.SMITHING_TABLE, Material.SMOKER, Material.STONECUTTER
    );

    // =========================================================================================
    // Bonemeal dispenser: bulk max-growth (safe forced helpers, no deep recursion)
    // =========================================================================================
    private static final EnumMap<Material, TreeType> SAPLING_TREE_TYPES = new EnumMap<>(Material.class);

    // Track pending bonemeal dispenser jobs to prevent stacked applies on the same target
    private final Set<Long> bonemealPending = ConcurrentHashMap.newKeySet();
    /**
     * Holds blockKey values of column or crop bases that have a live replant task.
     * startReplantTask's add returns false for a base that is already pending, so breaking the
     * same spot twice never starts two tasks.
     */
    private final Set<Long> replantPending = ConcurrentHashMap.newKeySet();

    /**
     * Holds blockKey values of furnaces whose instant cook is scheduled. The key is removed in the
     * task's finally block, so a task that throws does not leave the furnace locked out of later
     * burn and smelt events.
     */
    private final Set<Long> smeltLocks = ConcurrentHashMap.newKeySet();
    // Fuel
    private final ConcurrentHashMap<Material, Integer> fuelTicksCache = new ConcurrentHashMap<>();
    /**
     * Keeps the repeating replant task handles so cancelReplantTasks can stop them on disable.
     * Each task removes its own entry when it finishes.
     */
    private final ConcurrentHashMap<Long, ScheduledTask> replantTasks = new ConcurrentHashMap<>();
    /**
     * Maps a player to the System.currentTimeMillis value of the last repair-warning sound, used
     * by playRepairWarn to rate-limit that sound.
     */
    private final ConcurrentHashMap<UUID, Long> durabilityWarnCooldown = new ConcurrentHashMap<>();
    /**
     * Holds players whose damage is being re-applied with armor removed. p.damage raises a new
     * damage event, and this set makes the armor handler ignore that nested event.
     */
    private final Set<UUID> armorNearBreakDamagePass = ConcurrentHashMap.newKeySet();
    // ------------------------
    // Villager bulk trade state (double-click detection)
    // ------------------------
    private final ConcurrentHashMap<UUID, VillagerTradeClickState> villagerTradeClicks = new ConcurrentHashMap<>();

    /**
     * Each instant flag is checked against the block type. isInstantSmeltingEnabled reads the
     * three furnace flags, and the brewing and campfire handlers read their own.
     */
    private boolean instantFurnace, instantSmoker, instantBlastFurnace, instantBrewing, instantCampfire;
    /**
     * Kept finite and at least 0.01 by loadSettings. scaleTicks multiplies every cook by it, and
     * getAnimalFeedCost rounds it up into a food cost, so the default 2.0 doubles fuel use and
     * makes breeding cost two items.
     */
    private double fuelCostMultiplier;
    /**
     * When on, fuel items count only if their burn time came from the current burn event or from
     * the cache that onBurn fills, so fuel the plugin has not seen burn yet adds no ticks.
     */
    private boolean safeFuelMode;
    /**
     * instantAnimals gates every animal handler except onInstantTame's own flag pair, and each of
     * the other three flags then enables one behaviour.
     */
    private boolean instantAnimals, animalsInstantGrow, animalsInstantTame, animalsResetBreedCooldown;
    /**
     * These say whether the feeding cost follows the fuel multiplier and whether it may be paid
     * from shulker boxes and bundles in the inventory.
     */
    private boolean animalsFeedUsesMultiplier, animalsFeedUseShulkers, animalsFeedUseBundles;
    /**
     * Bundle nesting depth for feeding payments, clamped to 1..16; depth 1 reads only bundles that
     * sit directly in a slot or shulker box.
     */
    private int animalsFeedBundleMaxDepth;
    // Auto-replant options
    private boolean autoPlant, autoPlantAllowCreative, autoPlantUseShulkers, autoPlantUseBundles;
    /**
     * Bundle nesting depth used for auto-replant seed payment and for storing harvest leftovers,
     * clamped to 1..16.
     */
    private int autoPlantBundleMaxDepth;
    /**
     * Number of one-tick replant attempts before giving up, at least 1; the default 120 gives
     * about six seconds for the spot to become plantable.
     */
    private int replantTries;
    // -----------------------------
    // Feature flags / configurable behavior
    // -----------------------------
    private boolean bonemealMaxGrow;
    /**
     * Height caps in blocks for full-growth bone meal on bamboo, sugar cane and cactus, each
     * clamped to 1..256 and counted from the column base.
     */
    private int bonemealBambooCap, bonemealSugarCaneCap, bonemealCactusCap;

    /**
     * generateTree calls are made one at a time under this lock, even when trees grow in different
     * regions at once.
     */
    private static final Object TREE_GEN_LOCK = new Object();

    /**
     * isNearBreaking treats an item with at most this much durability left as near breaking; with
     * 1, items with one or no uses left are protected.
     */
    private static final int DURABILITY_WARN_REMAINING = 1;
    /**
     * Minimum gap in milliseconds between two repair-warning sounds for the same player.
     */
    private static final long DURABILITY_WARN_COOLDOWN_MS = 1200L;

    // Villagers
    private boolean villagersInstantCure, villagersInstantWorkbenchUpdate;
    /**
     * Search radius in blocks around a placed job-site block, at least 0; the query box uses this
     * value plus 0.5 in each direction.
     */
    private int villagersInstantWorkbenchRange;
    /**
     * When on, opening a villager's trades sets uses and demand to zero, makes max uses unlimited
     * and removes price penalties.
     */
    private boolean villagersResetTradeCooldown;

    // shulker bulk crafting
    private boolean bulkCrafting, bulkCraftingUseShulkers, bulkCraftingUseBundles;
    /**
     * Bundle nesting depth for bulk crafting ingredient lookup and deep cloning, clamped to 1..16.
     */
    private int bulkCraftingBundleMaxDepth;
    // ------------------------
    // Features toggles
    // ------------------------
    /**
     * Whether bulk trading also counts and takes ingredients from shulker boxes
     * in the player's inventory.
     */
    /**
     * Whether bulk trading also counts and takes ingredients from bundles
     * in the player's inventory.
     */
    private boolean villagersBulkTrading, villagersBulkTradingUseShulkers, villagersBulkTradingUseBundles;
    /**
     * Maximum depth used when searching/removing items inside bundle nesting
     * for bulk trading.
     */
    private int villagersBulkTradingBundleMaxDepth;
    /**
     * When enabled, only one stack of the result is given to the player and
     * the rest is dropped at the player's location.
     */
    private boolean villagersBulkTradingDropOver64;
    /**
     * Maximum number of ticks between two selections of the same trade that
     * still count as a double click.
     */
    private int villagersBulkTradingDoubleClickTicks;

    /**
     * Sea pickle fast placement and whether its pickle count and removal may use shulker boxes and
     * bundles.
     */
    private boolean seaPicklesFastPlace, seaPicklesFastPlaceUseShulkers, seaPicklesFastPlaceUseBundles;
    /**
     * Bundle nesting depth for sea pickle counting and removal, clamped to 1..16.
     */
    private int seaPicklesFastPlaceBundleMaxDepth;

    /**
     * When on, onPrepareAnvilUnlimitedRepairCost raises the anvil view's maximum repair cost to
     * anvilMaxRepairCost.
     */
    private boolean anvilUnlimitedRepairCost;
    /**
     * Kept at 40 or more by loadSettings, and a value of zero or less becomes Integer.MAX_VALUE.
     */
    private int anvilMaxRepairCost;

    /**
     * Toggles for the netherite-chestplate elytra merge and for stopping tools and armor from
     * breaking.
     */
    private boolean armoredElytra, preventToolBreak, preventArmorBreak;
    /**
     * Inventory totem options: where a totem may be taken from, whether the ender chest is
     * searched after the inventory, and whether a held totem is left to vanilla.
     */
    private boolean inventoryTotem, inventoryTotemUseShulkers, inventoryTotemUseBundles, inventoryTotemCheckEnderChest, inventoryTotemSkipIfHeld;
    /**
     * Bundle nesting depth for the totem search, clamped to 1..16.
     */
    private int inventoryTotemBundleMaxDepth;


    /**
     * Stores the curing player's UUID as a string on the zombie villager, so the cure reputation
     * can still be given when no conversion player is set.
     */
    private NamespacedKey zvCurePlayerKey;
    /**
     * Marks an anvil result whose lore carries the plugin's cost line, so only tagged items are
     * stripped when taken out.
     */
    private NamespacedKey anvilCostLoreKey;
    /**
     * Marks an elytra built from a netherite chestplate; isArmoredElytra reads it to protect the
     * dropped item from fire and lava.
     */
    private NamespacedKey armoredElytraTagKey;
    /**
     * Keys for the three attribute modifiers added to armored elytras; removeAttrModByKey uses
     * them to drop old copies before new ones are added.
     */
    private NamespacedKey armoredElytraArmorModKey;
    private NamespacedKey armoredElytraToughModKey;
    private NamespacedKey armoredElytraKbModKey;

    /**
     * Sugar cane pins expire 0.4 seconds after the piston extends; later cane item spawns are left
     * alone.
     */
    private static final long PIN_WINDOW_NANOS = 400000000L;

    /**
     * One player's last trade selection: which merchant (merchantKey), which trade index and the
     * System.nanoTime when it was picked, compared against the next selection to detect a double
     * click.
     */
    private static final class VillagerTradeClickState {
        final long merchantKey;
        final int index;
        final long timeNanos;

        VillagerTradeClickState(long merchantKey, int index, long timeNanos) {
            this.merchantKey = merchantKey;
            this.index = index;
            this.timeNanos = timeNanos;
        }
    }

    // =========================================================
    // helpers
    // =========================================================
    private record SavedBlock(int x, int y, int z, BlockData data) {}

    /**
     * A pending pin for a sugar cane drop: where the item should be moved and the System.nanoTime
     * after which the pin no longer applies.
     */
    private static final class PinnedDrop {
        final Location pinLoc;
        final long expiresAtNanos;

        PinnedDrop(Location pinLoc, long expiresAtNanos) {
            this.pinLoc = pinLoc;
            this.expiresAtNanos = expiresAtNanos;
        }
    }

    /**
     * Pins per world UUID, keyed inside each world by posKey of the cane block that was marked.
     */
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, PinnedDrop>> canePins = new ConcurrentHashMap<>();
    /**
     * Silk-touch recovery toggles, plus what a silk-touched spawner gives and how many spawn eggs
     * (0..64).
     */
    private boolean silkTouchRecoverBlocks, silkTouchRecoverAllowCreative;
    private boolean silkTouchSpawnerDropSpawner, silkTouchSpawnerDropEgg;
    private int silkTouchSpawnerEggAmount;

    // Per-world map of pinned drops, created on first access
    private ConcurrentHashMap<Long, PinnedDrop> pins(World w) {
        return canePins.computeIfAbsent(w.getUID(), k -> new ConcurrentHashMap<>());
    }

    /**
     * Block types silk-touch recovery never handles; loadSettings replaces it, falling back to the
     * built-in default list when the config entry is empty or holds no valid names.
     */
    private EnumSet<Material> silkTouchRecoverBlacklist = EnumSet.noneOf(Material.class);
    /**
     * Pending silk-touch breaks keyed by a random UUID; each entry lets onItemSpawnFromSilkTouch
     * cancel the natural drops before the task gives them to the player.
     */
    private final ConcurrentHashMap<UUID, SilkTouchBreakTracker> silkTouchBreaks = new ConcurrentHashMap<>();
    /**
     * Bundle scrolling settings: bundles with fewer stacks than bundleScrollMinStacks are left
     * alone, and a wrap rotates by step times the window size.
     */
    private boolean bundleScroll;
    private int bundleScrollMinStacks, bundleScrollWindowSize, bundleScrollStep;
    /**
     * Minimum gap in nanoseconds between two rotations of the same bundle slot, derived from ticks
     * at 50 ms each.
     */
    private long bundleScrollCooldownNanos;

    /**
     * Remembers a silk-touch break: the block location, the breaking player, a 200 ms expiry in
     * System.nanoTime terms and the item types whose natural drops should be suppressed.
     */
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

    /**
     * Scroll state per player UUID, then per key built by bundleScrollKey, so each bundle slot
     * keeps its own last index and last rotation time.
     */
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, BundleScrollState>> bundleScrollStates = new ConcurrentHashMap<>();
    /**
     * Kept so terminatePacketEvents can unregister the same listener instance it registered.
     */
    private BundleScrollPacketListener bundleScrollPacketListener;
    private boolean mudSpread;
    /**
     * Mud spread range in blocks of path length (0..128), how many queued blocks one step
     * processes, and the ticks between steps.
     */
    private int mudSpreadRange, mudSpreadBlocksPerStep, mudSpreadStepIntervalTicks;

    /**
     * lastIndex starts at -1 so the first selection of a bundle can never look like a wrap from
     * the last or the first visible entry.
     */
    private static final class BundleScrollState {
        int lastIndex = -1;
        long lastRotateNanos = 0L;
    }

    // ============================================================================
    // Mud spread
    // - Starting next to a mud block, dirt in loaded chunks is turned into mud
    //   step by step, up to the configured range.
    // ============================================================================
    private record MudNode(int x, int y, int z, int dist) {}

    /**
     * A breadth-first spread from one origin: visited holds blockKey values already queued, queue
     * holds blocks waiting to be processed, and task is the next scheduled step so
     * stopMudSpreadJob can cancel it.
     */
    private static final class MudSpreadJob {
        final UUID worldId;
        final int originX;
        final int originY;
        final int originZ;
        final int range;
        final HashSet<Long> visited = new HashSet<>();
        final ArrayDeque<MudNode> queue = new ArrayDeque<>();
        volatile ScheduledTask task;

        MudSpreadJob(UUID worldId, int x, int y, int z, int range) {
            this.worldId = worldId;
            originX = x;
            originY = y;
            originZ = z;
            this.range = range;
        }
    }

    /**
     * Running mud spread jobs keyed by the blockKey of their origin; putIfAbsent on this map keeps
     * one job per origin.
     */
    private final ConcurrentHashMap<Long, MudSpreadJob> mudSpreadJobs = new ConcurrentHashMap<>();
    volatile ScheduledFuture<?> task;
    final AtomicBoolean tickRunning = new AtomicBoolean(false);
    // ============================================================================
    // 水中混凝土变换 (Concrete Powder -> Concrete when thrown into water)
    // - Dropped concrete powder items in a water source block become concrete, keeping the amount.
    // - Optionally also converts powder inside shulker box and bundle items.
    // ============================================================================
    private boolean concretePowderInWater, concretePowderInWaterUseShulkers, concretePowderInWaterUseBundles;
    /**
     * Bundle nesting depth for converting powder inside bundles, clamped to 1..16.
     */
    private int concretePowderInWaterBundleMaxDepth;

    // Schedulers reject delays below one tick
    private static long sanitizeTicks(long ticks) {
        return Math.max(1L, ticks);
    }

    // Ids of items that currently have a pending poll.
    private final Set<UUID> concretePowderPollActive = ConcurrentHashMap.newKeySet();
    /**
     * A dropped candidate is checked every 2 ticks until 60 ticks have passed, which gives at most
     * 30 checks per item.
     */
    private static final int CONCRETE_POLL_MAX_TICKS = 60;
    private static final int CONCRETE_POLL_INTERVAL = 2;
    /**
     * Maps each of the 16 concrete powder colors to the concrete of the same color.
     */
    private static final EnumMap<Material, Material> POWDER_TO_CONCRETE = new EnumMap<>(Material.class);
    // ============================================================================
    // 农田保护
    // - If WATER block exists within radius of farmland -> farmland will NOT turn to dirt.
    // ============================================================================
    private boolean pistonProtectFarmland;
    /**
     * Cube radius searched for water around farmland that is about to fade, clamped to 1..16.
     */
    private int pistonProtectFarmlandWaterRadius;

    static {
        // Single-sapling tree types; the 2x2 variants come from get2x2TreeType instead.
        SAPLING_TREE_TYPES.put(Material.OAK_SAPLING, TreeType.TREE);
        SAPLING_TREE_TYPES.put(Material.SPRUCE_SAPLING, TreeType.REDWOOD);
        SAPLING_TREE_TYPES.put(Material.BIRCH_SAPLING, TreeType.BIRCH);
        SAPLING_TREE_TYPES.put(Material.JUNGLE_SAPLING, TreeType.SMALL_JUNGLE);
        SAPLING_TREE_TYPES.put(Material.ACACIA_SAPLING, TreeType.ACACIA);
        SAPLING_TREE_TYPES.put(Material.DARK_OAK_SAPLING, TreeType.DARK_OAK);
        // Newer sapling types may be absent on older server versions
        try {
            // The names are looked up at runtime, so a server without these enum constants throws
            // IllegalArgumentException and the entry is simply left out of the map.
            SAPLING_TREE_TYPES.put(Material.valueOf("CHERRY_SAPLING"), TreeType.valueOf("CHERRY"));
        } catch (IllegalArgumentException ignored) {
        }
        try {
            SAPLING_TREE_TYPES.put(Material.valueOf("PALE_OAK_SAPLING"), TreeType.valueOf("PALE_OAK"));
        } catch (IllegalArgumentException ignored) {
        }

        // Filled in the static block so POWDER_TO_CONCRETE is complete before any event can read
        // it.
        POWDER_TO_CONCRETE.put(Material.WHITE_CONCRETE_POWDER, Material.WHITE_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.ORANGE_CONCRETE_POWDER, Material.ORANGE_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.MAGENTA_CONCRETE_POWDER, Material.MAGENTA_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.LIGHT_BLUE_CONCRETE_POWDER, Material.LIGHT_BLUE_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.YELLOW_CONCRETE_POWDER, Material.YELLOW_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.LIME_CONCRETE_POWDER, Material.LIME_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.PINK_CONCRETE_POWDER, Material.PINK_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.GRAY_CONCRETE_POWDER, Material.GRAY_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.LIGHT_GRAY_CONCRETE_POWDER, Material.LIGHT_GRAY_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.CYAN_CONCRETE_POWDER, Material.CYAN_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.PURPLE_CONCRETE_POWDER, Material.PURPLE_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.BLUE_CONCRETE_POWDER, Material.BLUE_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.BROWN_CONCRETE_POWDER, Material.BROWN_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.GREEN_CONCRETE_POWDER, Material.GREEN_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.RED_CONCRETE_POWDER, Material.RED_CONCRETE);
        POWDER_TO_CONCRETE.put(Material.BLACK_CONCRETE_POWDER, Material.BLACK_CONCRETE);
    }

    /**
     * PacketEvents must be built and loaded before enabling; a failure here is swallowed, and the
     * later init and terminate calls are also wrapped, so the rest of the plugin still runs
     * without bundle scrolling.
     */
    public void onLoad() {
        try {
            PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
            PacketEvents.getAPI().load();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onEnable() {
        // The default config is copied out before loadSettings reads it, so a first start reads
        // the bundled defaults rather than only the in-code fallbacks.
        ensureConfigExists();
    loadSettings();
    initKeys();


        // Listeners are registered only after settings and keys exist, so no handler can run with
        // unset flags or null NamespacedKeys.
        Bukkit.getPluginManager().registerEvents(this, this);

        // The packet listener is registered last; bundle scroll work it queues reads fields that
        // are already loaded by this point.
        initPacketEvents();

    getLogger().info("GoofyGoober's Quality of Life enabled");
}

    @Override
    public void onDisable() {
        // Scheduled replant and mud tasks are cancelled first, so none of them runs after the
        // shared sets are cleared below.
        cancelReplantTasks();
        cancelMudSpreadTasks();
        clearRuntimeState();
        terminatePacketEvents();
    getLogger().info("GoofyGoober's Quality of Life disabled");
}

    /**
     * Creates the plugin-namespaced keys for persistent data and attribute modifiers; handlers
     * that use them run only after this call in onEnable.
     */
    private void initKeys() {
        zvCurePlayerKey = new NamespacedKey(this, "zv_cure_player");
        anvilCostLoreKey = new NamespacedKey(this, "anvil_cost_lore");
        armoredElytraTagKey = new NamespacedKey(this, "armored_elytra");
        armoredElytraArmorModKey = new NamespacedKey(this, "armored_elytra_armor");
        armoredElytraToughModKey = new NamespacedKey(this, "armored_elytra_toughness");
        armoredElytraKbModKey = new NamespacedKey(this, "armored_elytra_knockback");
    }

    /**
     * Each cancel is wrapped on its own so one failing task cannot stop the others from being
     * cancelled before the map is cleared.
     */
    private void cancelReplantTasks() {
        for (ScheduledTask t : replantTasks.values()) {
            try {
                t.cancel();
            } catch (Throwable ignored) {
            }
        }
        replantTasks.clear();
    }

    /**
     * Empties the in-memory locks, caches and per-player state; nothing here is saved, so a
     * restart begins with an empty fuel cache and no pending work.
     */
    private void clearRuntimeState() {
        replantPending.clear();
        bonemealPending.clear();
        smeltLocks.clear();
        fuelTicksCache.clear();
        villagerTradeClicks.clear();
        durabilityWarnCooldown.clear();
        armorNearBreakDamagePass.clear();
        bundleScrollStates.clear();
        silkTouchBreaks.clear();
        concretePowderPollActive.clear();
    }

    /**
     * saveResource with replace set to false copies the bundled config.yml only when none exists,
     * so existing settings are never overwritten.
     */
    private void ensureConfigExists() {
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        File cfg = new File(getDataFolder(), "config.yml");
        if (!cfg.exists()) saveResource("config.yml", false);
    }

    /**
     * reloadConfig runs first so every getter below reads the current file. Each value gets an
     * in-code default and, where needed, a clamp, so bad entries fall back to safe ranges instead
     * of failing.
     */
    private void loadSettings() {
          reloadConfig();
          instantFurnace = getConfig().getBoolean("settings.instant-furnace", true);
          instantSmoker = getConfig().getBoolean("settings.instant-smoker", true);
          instantBlastFurnace = getConfig().getBoolean("settings.instant-blast-furnace", true);
          instantBrewing = getConfig().getBoolean("settings.instant-brewing-stand", true);
          instantCampfire = getConfig().getBoolean("settings.instant-campfire", true);
          fuelCostMultiplier = getConfig().getDouble("settings.fuel-cost-multiplier", 2.0D);
          // A NaN or infinite multiplier becomes 1.0 and anything below 0.01 is raised to 0.01, so
          // scaleTicks never produces zero, negative or NaN fuel costs.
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
          // A negative range becomes 0, which still searches the half-block around the placed
          // block's center.
          villagersInstantWorkbenchRange = Math.max(0, getConfig().getInt("settings.villagers-instant-workbench-range", 1));
          // At least one attempt is always made, even when the config says 0.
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
          // Example: 0 or -5 becomes Integer.MAX_VALUE, 25 becomes 40 and 100 stays 100, so the
          // configured cap is never below 40.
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
          // loadMaterialSet falls back to these types when the config list is missing, empty or
          // holds only unknown names.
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
          // bundleScrollMinStacks is clamped to 2..4096, the window to 1..64 and the step to 1..64
          // pages.
          bundleScrollMinStacks = clampInt(getConfig().getInt("settings.bundle-scroll-min-stacks", 13), 2, 4096);
          bundleScrollWindowSize = clampInt(getConfig().getInt("settings.bundle-scroll-window-size", 8), 1, 64);
          bundleScrollStep = clampInt(getConfig().getInt("settings.bundle-scroll-step", 1), 1, 64);
          clampInt(getConfig().getInt("settings.bundle-scroll-edge-repeat-packets", 1), 1, 16);
          // Example: the default 1 tick gives a 50,000,000 ns cooldown, and 0 turns the cooldown
          // off.
          int cooldownTicks = clampInt(getConfig().getInt("settings.bundle-scroll-cooldown-ticks", 1), 0, 40);
          // one server tick is 50 ms
          bundleScrollCooldownNanos = cooldownTicks <= 0 ? 0L : (long) cooldownTicks * 50_000_000L;
          mudSpread = getConfig().getBoolean("settings.mud-spread", true);
          // A range of 0 is allowed and makes mudSpreadAfterVanilla return before any job starts.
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

    /**
     * Runs at HIGHEST so the armored elytra result and the cost line are applied after
     * lower-priority plugins have set the anvil result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvilUnlimitedRepairCost(PrepareAnvilEvent e) {
        if (e == null) return;
        AnvilView view = e.getView();
        if (view == null) return;

        if (anvilUnlimitedRepairCost) {
            try {
                // Raises the cap above which the anvil refuses to combine; errors from servers
                // without this method are ignored.
                view.setMaximumRepairCost(anvilMaxRepairCost);
            } catch (Throwable ignored) {
            }
        }

        if (armoredElytra) {
            // The elytra merge runs before the result is read, so the cost line below is added to
            // the merged elytra as well.
            trySetArmoredElytraAnvilResult(e, view);
        }

        ItemStack result = e.getResult();
        if (isEmpty(result)) return;

        int cost;
        try {
            // A missing repair cost or a cost of zero means there is nothing to show, so the
            // result is left untouched.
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
        // Old cost lines are removed from the end backwards, so removing one never shifts an index
        // that is still to be read. Example: a result already showing "Cost: 12 levels" loses it
        // before the new line is added.
        List<Component> newLore = lore == null ? new ArrayList<>() : new ArrayList<>(lore);
        for (int i = newLore.size() - 1; i >= 0; i--) {
            Component c = newLore.get(i);
            if (c == null) continue;
            String plain = PLAIN.serialize(c);
            if (plain != null && plain.startsWith(ANVIL_COST_PREFIX)) {
                newLore.remove(i);
            }
        }

        // Example: a repair cost of 35 adds the dark gray line "Cost: 35 levels" at the end of the
        // lore.
        newLore.add(Component.text(ANVIL_COST_PREFIX + cost + " levels", NamedTextColor.DARK_GRAY));
        meta.lore(newLore);
        try {
            // The tag lets onAnvilTakeResultStripCostLore remove only lines this handler added,
            // leaving an item's own lore alone.
            meta.getPersistentDataContainer().set(anvilCostLoreKey, PersistentDataType.BYTE, (byte) 1);
        } catch (Throwable ignored) {
        }
        out.setItemMeta(meta);
        // The result is a modified clone set back on the event, so the item shown in the output
        // slot carries the cost line.
        e.setResult(out);
    }

    /**
     * Raw slot 2 of an anvil view is the output slot; only taking the tagged result there strips
     * the preview line.
     */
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
        // Untagged items keep their lore, including any line that happens to start with the
        // prefix.
        if (!tagged) return;

        List<Component> lore = meta.lore();
        if (lore != null && !lore.isEmpty()) {
            List<Component> newLore = new ArrayList<>(lore);
            for (int i = newLore.size() - 1; i >= 0; i--) {
                Component c = newLore.get(i);
                if (c == null) continue;
                String plain = PLAIN.serialize(c);
                if (plain != null && plain.startsWith(ANVIL_COST_PREFIX)) {
                    newLore.remove(i);
                }
            }

            // An empty lore list is stored as null, so an item that had no lore before the anvil
            // ends up with none.
            meta.lore(newLore.isEmpty() ? null : newLore);
        }
        try {
            meta.getPersistentDataContainer().remove(anvilCostLoreKey);
        } catch (Throwable ignored) {
        }
        item.setItemMeta(meta);
        // The cleaned item is set back as the current item, so the player's cursor receives it
        // without the cost line.
        e.setCurrentItem(item);
    }

    /**
     * Smokers and blast furnaces have their own flags; any other block type, such as a campfire,
     * returns false.
     */
    private boolean isInstantSmeltingEnabled(Material blockType) {
        if (blockType == Material.FURNACE) return instantFurnace;
        if (blockType == Material.SMOKER) return instantSmoker;
        if (blockType == Material.BLAST_FURNACE) return instantBlastFurnace;
        return false;
    }

    /**
     * Rounds the fuel multiplier up and clamps it to 1..64. Example: 2.0 gives 2 and 1.3 gives 2,
     * while an off switch or a multiplier of 1.0 gives 1, which onAnimalFeed leaves to vanilla.
     */
    private int getAnimalFeedCost() {
        if (!animalsFeedUsesMultiplier) return 1;
        int cost = (int) Math.ceil(fuelCostMultiplier);
        if (cost < 1) cost = 1;
        if (cost > 64) cost = 64;
        return cost;
    }

    /**
     * Eight heart particles about half a block above the animal, spread 0.35 blocks each way.
     */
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

    /**
     * Registry.SOUNDS.get returns null for a key that is not registered, so callers test the
     * result before playing it.
     */
    private Sound soundByKey(String key) {
        return Registry.SOUNDS.get(NamespacedKey.minecraft(key));
    }

    /**
     * Tries the entity's own eat sound, then its ambient sound, then the generic eat sound.
     * Example: a COW tries "entity.cow.eat" first.
     */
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

    /**
     * Runs at MONITOR and skips cancelled clicks, so any right-click on an untamed tameable by a
     * non-spectator tames it to that player whatever the player holds.
     */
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
            // The owner is set before the tamed flag, and any failure stops the particles and
            // sound but is otherwise ignored.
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

    /**
     * Only chickens spawned with reason EGG are grown; other babies are left alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEggHatchInstantGrow(CreatureSpawnEvent e) {
        if (!instantAnimals) return;
        if (!animalsInstantGrow) return;
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.EGG) return;
        if (!(e.getEntity() instanceof Chicken c)) return;
        if (c.isAdult()) return;
        try {
            // The growth runs on the chicken's own scheduler; if scheduling throws, the catch
            // below grows it at once on the current thread.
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

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnimalFeed(org.bukkit.event.player.PlayerInteractEntityEvent e) {
        if (!this.instantAnimals) return;
        if (!(e.getRightClicked() instanceof org.bukkit.entity.Animals)) return;

        org.bukkit.entity.Animals animal = (org.bukkit.entity.Animals) e.getRightClicked();
        Player player = e.getPlayer();
        if (player == null) return;
        // Untamed tameable animals are skipped, so taming clicks keep their vanilla behaviour and
        // reach onInstantTame.
        if (animal instanceof org.bukkit.entity.Tameable) {
            org.bukkit.entity.Tameable tame = (org.bukkit.entity.Tameable) animal;
            if (!tame.isTamed()) return;
        }

        org.bukkit.inventory.EquipmentSlot hand = e.getHand();
        if (hand == null) return;

        // When the main hand already holds a breeding item, the off-hand event is ignored so one
        // click is never charged twice.
        if (hand == org.bukkit.inventory.EquipmentSlot.OFF_HAND) {
            org.bukkit.inventory.ItemStack main = player.getInventory().getItemInMainHand();
            if (!isEmpty(main) && animal.isBreedItem(main)) return;
        }

        org.bukkit.inventory.ItemStack held = (hand == org.bukkit.inventory.EquipmentSlot.HAND)
            ? player.getInventory().getItemInMainHand()
            : player.getInventory().getItemInOffHand();
        if (isEmpty(held)) return;

        if (!animal.isBreedItem(held)) return;

        // Babies and animals already in love mode are left to vanilla.
        if (!animal.isAdult()) return;
        if (animal.isLoveMode()) return;

        int cost = getAnimalFeedCost();
        // A cost of one item needs no help, so vanilla feeding runs unchanged.
        if (cost <= 1) return;

        boolean creative = player.getGameMode() == org.bukkit.GameMode.CREATIVE;
        if (!creative) {
            org.bukkit.Material payType = held.getType();
            // Counts the food type up to the cost across slots and, when enabled, shulker boxes
            // and bundles. Too little cancels the click, so vanilla feeding does not run either.
            int haveTotal = countMaterialInInventoryAndShulkersUpTo(player.getInventory(), payType, cost, this.animalsFeedUseShulkers, this.animalsFeedUseBundles, this.animalsFeedBundleMaxDepth);
            if (haveTotal < cost) {
                e.setCancelled(true);
                return;
            }
        }

        //preventvanilla
        e.setCancelled(true);

        //consume
        if (!creative) {
            // Creative players skip payment entirely. Others pay from the clicked hand first, and
            // only the rest is taken from the inventory and containers.
            int need = cost;
            // Example: a cost of 2 with 1 wheat in hand empties the hand and takes the second
            // wheat from elsewhere.
            int fromHand = Math.min(need, held.getAmount());
            if (fromHand > 0) {
                org.bukkit.inventory.ItemStack newHeld = held.clone();
                newHeld.setAmount(newHeld.getAmount() - fromHand);
                if (hand == org.bukkit.inventory.EquipmentSlot.HAND) {
                    player.getInventory().setItemInMainHand(newHeld.getAmount() <= 0 ? null : newHeld);
                } else {
                    player.getInventory().setItemInOffHand(newHeld.getAmount() <= 0 ? null : newHeld);
                }
                need -= fromHand;
            }
            if (need > 0) {
                // The earlier count covered the whole cost while this removal covers only what the
                // hand did not supply, so it normally succeeds; on failure love mode is not
                // applied.
                boolean removed = removeMaterialFromInventoryAndShulkers(player.getInventory(), held.getType(), need, this.animalsFeedUseShulkers, this.animalsFeedUseBundles, this.animalsFeedBundleMaxDepth);
                if (!removed) return;
            }
        }

        final java.util.UUID playerId = player.getUniqueId();
        // The animal is changed on its own scheduler and the player UUID is captured instead of
        // the Player object for the breed cause.
        animal.getScheduler().run(this, t -> {
            try {
                try {
                    // An animal that cannot breed yet is unlocked and marked breedable before love
                    // mode starts.
                    if (!animal.canBreed()) {
                        animal.setAgeLock(false);
                        animal.setBreed(true);
                    }
                } catch (Throwable ignored) {}

                try {
                    animal.setBreedCause(playerId);
                } catch (Throwable ignored) {}
                // Love mode is set to 600 ticks, after which the sound and hearts stand in for
                // vanilla feeding feedback.
                animal.setLoveModeTicks(600);
                org.bukkit.Sound feedSound = getFeedSound(animal);
                animal.getWorld().playSound(animal.getLocation(), feedSound, org.bukkit.SoundCategory.NEUTRAL, 1.0f, 1.0f);
                spawnBreedHearts(animal);
            } catch (Throwable ignored) {}
        }, null);
    }

    /**
     * Runs when two animals breed: optionally grows the child and clears both parents' love mode
     * so they can breed again.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnimalBreed(EntityBreedEvent e) {
        if (!this.instantAnimals) return;

        LivingEntity child = e.getEntity();
        LivingEntity mom = e.getMother();
        LivingEntity dad = e.getFather();

        // Each change runs on that entity's own scheduler, so the child and both parents are
        // modified from their own region.
        if (this.animalsInstantGrow && child instanceof org.bukkit.entity.Ageable) {
            org.bukkit.entity.Ageable ageable = (org.bukkit.entity.Ageable) child;
            ageable.getScheduler().run(this, t -> {
                try {
                    // Breedable children are only unlocked and marked breedable here; other
                    // Ageable children are set adult with age 0.
                    if (ageable instanceof org.bukkit.entity.Breedable) {
                        org.bukkit.entity.Breedable breedable = (org.bukkit.entity.Breedable) ageable;
                        breedable.setAgeLock(false);
                        breedable.setBreed(true);
                    } else {
                        try {
                            ageable.setAdult();
                            ageable.setAge(0);
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
            }, null);
        }

        // Love mode 0 and setBreed(true) are applied to each parent that is an Animals instance.
        if (this.animalsResetBreedCooldown) {
            if (mom instanceof org.bukkit.entity.Animals) {
                org.bukkit.entity.Animals momAnimal = (org.bukkit.entity.Animals) mom;
                momAnimal.getScheduler().run(this, t -> {
                    try {
                        momAnimal.setLoveModeTicks(0);
                        momAnimal.setBreed(true);
                    } catch (Throwable ignored) {}
                }, null);
            }
            if (dad instanceof org.bukkit.entity.Animals) {
                org.bukkit.entity.Animals dadAnimal = (org.bukkit.entity.Animals) dad;
                dadAnimal.getScheduler().run(this, t -> {
                    try {
                        dadAnimal.setLoveModeTicks(0);
                        dadAnimal.setBreed(true);
                    } catch (Throwable ignored) {}
                }, null);
            }
        }
    }

    /**
     * Auto-replant for age-based crops, sugar cane and cactus. Crops must be fully grown, on
     * farmland (or soul sand for nether wart), and the seed is paid from the drops or the
     * inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCropBreak(BlockBreakEvent e) {
        if (!this.autoPlant) return;

        Player player = e.getPlayer();
        if (player == null) return;
        if (!this.autoPlantAllowCreative && player.getGameMode() == GameMode.CREATIVE) return;

        Block block = e.getBlock();
        if (block == null) return;

        Material cropType = block.getType();
        // Sugar cane and cactus break as whole columns through handleColumnPlantBreak, whatever
        // the other checks below would say.
        if (cropType == Material.SUGAR_CANE) {
            handleColumnPlantBreak(e, player, block, Material.SUGAR_CANE);
            return;
        }
        if (cropType == Material.CACTUS) {
            handleColumnPlantBreak(e, player, block, Material.CACTUS);
            return;
        }

        // Both lookups return null for blocks that are not replantable crops, and such breaks are
        // left untouched.
        Material seedType = getReplantSeedForCrop(cropType);
        if (seedType == null) return; //isnt a replant tpe crop

        Material plantType = getReplantPlantForCrop(cropType);
        if (plantType == null) return; //cant replant tiss one

        // Nether wart needs soul sand below, every other crop farmland; other soil leaves the
        // break to vanilla.
        Material below = block.getRelative(0, -1, 0).getType();
        if (plantType == Material.NETHER_WART) {
            //wartmust b ons oul sand
            if (below != Material.SOUL_SAND) return;
        } else {
            if (below != Material.FARMLAND) return;
        }

        BlockData data = block.getBlockData();
        //onlyrequire full grow for age based crops
        if (isAgeBasedCrop(cropType) && data instanceof org.bukkit.block.data.Ageable) {
            org.bukkit.block.data.Ageable age = (org.bukkit.block.data.Ageable) data;
            if (age.getAge() < age.getMaximumAge()) return; 
        }

        org.bukkit.inventory.ItemStack tool = player.getInventory().getItemInMainHand();
        // Drops are computed with the held tool before the break, so fortune and similar effects
        // apply to what the player receives.
        java.util.Collection<org.bukkit.inventory.ItemStack> dropsCol = block.getDrops(tool, player);
        if (dropsCol == null || dropsCol.isEmpty()) return;

        List<org.bukkit.inventory.ItemStack> drops = new java.util.ArrayList<>();
        for (org.bukkit.inventory.ItemStack st : dropsCol) {
            if (isEmpty(st)) continue;
            drops.add(st.clone());
        }
        if (drops.isEmpty()) return;

        //consumeoneseed from drops or inv
        boolean paid = removeOneFromDrops(drops, seedType);
        // The seed is taken from the drops first; creative players pay nothing, and others fall
        // back to the inventory. No seed means the break stays vanilla.
        if (!paid) {
            if (player.getGameMode() == GameMode.CREATIVE) {
                paid = true;
            } else {
                paid = takeOneFromInventory(player, seedType);
            }
        }
        if (!paid) return;

        //suppresds everything
        e.setDropItems(false);
        e.setExpToDrop(0);

        Location loc = block.getLocation();
        // Vanilla drops and experience are turned off, and the remaining drops go to the
        // inventory, then bundles and shulker boxes, then to the ground at the block.
        for (org.bukkit.inventory.ItemStack st : drops) {
            if (isEmpty(st)) continue;
            giveToPlayerThenShulkersThenDrop(player, st, loc);
        }

        // The crop is gone only after the event completes, so replanting waits in a repeating task
        // until the spot is air.
        startReplantTask(block, plantType);
    }

    /**
     * Breaks a whole sugar cane or cactus column from the broken block upwards, gives every drop
     * to the player, and replants the base when it is paid for.
     */
    private void handleColumnPlantBreak(BlockBreakEvent e, Player player, Block broken, Material plantType) {
        if (broken == null || player == null) return;
        if (broken.getType() != plantType) return;

        // A single block has the same plant neither above nor below; such a block is never
        // replanted, so the last block of a stand can still be harvested.
        boolean single = broken.getRelative(BlockFace.UP).getType() != plantType && broken.getRelative(BlockFace.DOWN).getType() != plantType;
        boolean isBase = isColumnBase(broken, plantType);
        // Replanting needs the broken block to be the column base, the column to be taller than
        // one block, and the soil and sides to be valid.
        boolean canReplant = isBase && !single && canReplantBase(broken, plantType);

        //get coll blkztorem
        java.util.List<Block> toRemove = new java.util.ArrayList<>();
        // Collects the broken block and every same-type block above it; blocks below the broken
        // one stay in place.
        Block cur = broken;
        while (cur.getType() == plantType) {
            toRemove.add(cur);
            cur = cur.getRelative(BlockFace.UP);
        }
        // A cactus flower on top is removed and dropped along with the column.
        if (plantType == Material.CACTUS && cur.getType() == Material.CACTUS_FLOWER) {
            toRemove.add(cur);
        }

        org.bukkit.inventory.ItemStack tool = player.getInventory().getItemInMainHand();
        java.util.List<org.bukkit.inventory.ItemStack> drops = new java.util.ArrayList<>();
        for (Block b : toRemove) {
            java.util.Collection<org.bukkit.inventory.ItemStack> dc = b.getDrops(tool, player);
            if (dc == null) continue;
            for (org.bukkit.inventory.ItemStack st : dc) {
                if (isEmpty(st)) continue;
                drops.add(st.clone());
            }
        }

        boolean willReplant = false;
        // The replant costs one plant item, taken from the column's own drops first and the
        // inventory second, so harvesting two or more blocks pays for itself.
        if (canReplant) {
            if (player.getGameMode() == GameMode.CREATIVE) {
                willReplant = true;
            } else {
                //pay cost requiresbroken to be able to peplant ie not last column
                boolean paid = removeOneFromDrops(drops, plantType);
                if (!paid) {
                    paid = takeOneFromInventory(player, plantType);
                }
                willReplant = paid;
            }
        }

        // The break is cancelled and the blocks are cleared from the top down, so each block is
        // removed before the one that holds it up.
        e.setCancelled(true);
        for (int i = toRemove.size() - 1; i >= 0; i--) {
            toRemove.get(i).setType(Material.AIR, true);
        }

        // Cactus drops go to the player's location and sugar cane drops to the broken block.
        Location dropAt = (plantType == Material.CACTUS) ? player.getLocation() : broken.getLocation();
        for (org.bukkit.inventory.ItemStack st : drops) {
            if (isEmpty(st)) continue;
            giveToPlayerThenShulkersThenDrop(player, st, dropAt);
        }

        // Only a paid replant starts the task; an unpaid base stays empty.
        if (willReplant) {
            startReplantTask(broken, plantType);
        }
    }

    /**
     * A block is the base when the block below is a different type.
     */
    private boolean isColumnBase(Block b, Material type) {
        if (b == null) return false;
        Block below = b.getRelative(BlockFace.DOWN);
        return below.getType() != type;
    }

    private boolean canReplantBase(Block base, Material type) {
        if (base == null) return false;
        if (type == Material.SUGAR_CANE) return canReplantSugarCaneBase(base);
        if (type == Material.CACTUS) return canReplantCactusBase(base);
        return false;
    }

    /**
     * Accepts the sugar cane soils listed here, rejects waterlogged soil, and requires water or a
     * waterlogged block beside the soil block.
     */
    private boolean canReplantSugarCaneBase(Block base) {
        Block below = base.getRelative(BlockFace.DOWN);
        Material soil = below.getType();
        if (soil != Material.SAND && soil != Material.RED_SAND && soil != Material.DIRT && soil != Material.GRASS_BLOCK && soil != Material.COARSE_DIRT && soil != Material.PODZOL && soil != Material.ROOTED_DIRT && soil != Material.MUD && soil != Material.MYCELIUM && soil != Material.MOSS_BLOCK) {
            return false;
        }

        BlockData bd = below.getBlockData();
        if (bd instanceof Waterlogged && ((Waterlogged) bd).isWaterlogged()) {
            return false;
        }

        // Only the four horizontal neighbours of the soil count; water below or diagonal does not.
        return isWaterLike(below.getRelative(BlockFace.NORTH)) || isWaterLike(below.getRelative(BlockFace.SOUTH)) || isWaterLike(below.getRelative(BlockFace.EAST)) || isWaterLike(below.getRelative(BlockFace.WEST));
    }

    /**
     * Cancels sugar cane placement that would replace water, a bubble column, seagrass, kelp or
     * any waterlogged block.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSugarCanePlaceInWater(BlockPlaceEvent e) {
        if (e == null) return;
        Block placed = e.getBlockPlaced();
        if (placed == null) return;
        if (placed.getType() != Material.SUGAR_CANE) return;

        BlockState replaced = e.getBlockReplacedState();
        if (replaced == null) return;

        org.bukkit.Material rt = replaced.getType();
        if (rt == org.bukkit.Material.WATER || rt == org.bukkit.Material.BUBBLE_COLUMN) {
            e.setCancelled(true);
            return;
        }
        if (rt == org.bukkit.Material.SEAGRASS || rt == org.bukkit.Material.TALL_SEAGRASS || rt == org.bukkit.Material.KELP || rt == org.bukkit.Material.KELP_PLANT) {
            e.setCancelled(true);
            return;
        }

        // Reading block data can fail on some states; in that case the placement goes ahead.
        try {
            BlockData bd = replaced.getBlockData();
            if (bd instanceof Waterlogged && ((Waterlogged) bd).isWaterlogged()) {
                e.setCancelled(true);
                return;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Counts water blocks and any block whose data is waterlogged.
     */
    private boolean isWaterLike(Block b) {
        if (b == null) return false;
        Material t = b.getType();
        
        if (t == Material.WATER) {
            return true;
        }
        BlockData bd = b.getBlockData();
        return bd instanceof Waterlogged && ((Waterlogged) bd).isWaterlogged();
    }

    /**
     * A cactus base needs sand or red sand below and only air or a cactus flower on all four
     * sides.
     */
    private boolean canReplantCactusBase(Block base) {
        Block below = base.getRelative(BlockFace.DOWN);
        Material soil = below.getType();
        if (soil != Material.SAND && soil != Material.RED_SAND) {
            return false;
        }

        if (!isCactusSideOk(base.getRelative(BlockFace.NORTH))) return false;
        if (!isCactusSideOk(base.getRelative(BlockFace.SOUTH))) return false;
        if (!isCactusSideOk(base.getRelative(BlockFace.EAST))) return false;
        if (!isCactusSideOk(base.getRelative(BlockFace.WEST))) return false;
        return true;
    }

    /**
     * Any air type passes, and a cactus flower passes too; every other block blocks the cactus.
     */
    private boolean isCactusSideOk(Block side) {
        if (side == null) return false;
        Material t = side.getType();
        return t.isAir() || t == Material.CACTUS_FLOWER;
    }

    /**
     * Tries to replant the given spot once per tick until it succeeds or replantTries attempts
     * have been made, only one task per spot.
     */
    private void startReplantTask(Block brokenBase, Material plantType) {
        if (brokenBase == null) return;

        final long key = blockKey(brokenBase);
        // A spot already pending keeps its first task and this call returns at once.
        if (!this.replantPending.add(key)) return;

        final Location at = brokenBase.getLocation();
        final java.util.UUID wid = brokenBase.getWorld().getUID();
        final int x = brokenBase.getX();
        final int y = brokenBase.getY();
        final int z = brokenBase.getZ();

        // The single-element array lets the lambda decrement the remaining tries between runs.
        final int[] triesLeft = new int[] { this.replantTries };
        // The task runs on the region scheduler at the block's location every tick, starting one
        // tick after creation.
        final ScheduledTask task = Bukkit.getRegionScheduler().runAtFixedRate(this, at, t -> {
            if (!this.autoPlant) {
                this.replantPending.remove(key);
                this.replantTasks.remove(key);
                t.cancel();
                return;
            }

            // Each run looks up the world by UUID, so an unloaded world ends the task instead of
            // touching a stale World.
            World w = Bukkit.getWorld(wid);
            if (w == null) {
                this.replantPending.remove(key);
                this.replantTasks.remove(key);
                t.cancel();
                return;
            }

            if (tryReplantAt(w, x, y, z, plantType)) {
                this.replantPending.remove(key);
                this.replantTasks.remove(key);
                t.cancel();
                return;
            }

            // Example: with the default 120 tries, a spot that never becomes plantable is
            // abandoned after 120 runs.
            triesLeft[0]--;
            if (triesLeft[0] <= 0) {
                this.replantPending.remove(key);
                this.replantTasks.remove(key);
                t.cancel();
            }
        }, 1L, 1L);
        // The handle is stored after scheduling; every exit path inside the task removes both the
        // pending key and this entry.
        this.replantTasks.put(key, task);
    }

    /**
     * Returns true when the spot holds the plant or was just planted, and false when it must be
     * tried again. Unloaded chunks are never loaded here.
     */
    private boolean tryReplantAt(World w, int x, int y, int z, Material plantType) {
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) return false;

        Block b = w.getBlockAt(x, y, z);
        Material current = b.getType();
        // Something else may already have planted the same type, which counts as success and ends
        // the task.
        if (current == plantType) return true;
        // A non-air block means the spot is not free yet; the task keeps trying until its tries
        // run out.
        if (!current.isAir()) return false;

        if (plantType == Material.SUGAR_CANE) {
            if (!canReplantSugarCaneBase(b)) return false;
            b.setType(Material.SUGAR_CANE, false);
            return true;
        }

        if (plantType == Material.CACTUS) {
            if (!canReplantCactusBase(b)) return false;
            b.setType(Material.CACTUS, false);
            return true;
        }

        Material below = b.getRelative(0, -1, 0).getType();
        if (plantType == Material.NETHER_WART) {
            if (below != Material.SOUL_SAND) return false;
        } else {
            if (below != Material.FARMLAND) return false;
        }

        //set age 0
        b.setType(plantType, false);
        // Crops are planted with physics off, and any age is reset to 0 so the new plant starts as
        // a fresh seedling.
        BlockData bd = b.getBlockData();
        if (bd instanceof org.bukkit.block.data.Ageable) {
            org.bukkit.block.data.Ageable a = (org.bukkit.block.data.Ageable) bd;
            a.setAge(0);
            b.setBlockData(a, false);
        }
        return true;
    }

    /**
     * Makes one bone meal use on a growable block grow it straight to full growth or its cap, and
     * cancels the vanilla use only when something changed.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBonemealPlayer(PlayerInteractEvent e) {
        if (!this.bonemealMaxGrow) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        EquipmentSlot hand = e.getHand();
        if (hand == null) return;
        Player player = e.getPlayer();
        if (player == null) return;
        // The off-hand event is ignored when the main hand holds bone meal, so one click uses one
        // hand only.
        if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack main = player.getInventory().getItemInMainHand();
            if (!isEmpty(main) && main.getType() == Material.BONE_MEAL) return;
        }

        ItemStack item = e.getItem();
        if (isEmpty(item)) return;
        if (item.getType() != Material.BONE_MEAL) return;

        Block clicked = e.getClickedBlock();
        if (clicked == null) return;
        // Blocks from the blocked list, doors, signs and similar keep their vanilla right-click.
        if (shouldSkipBonemealOverride(clicked)) return;
		
		
		
        BlockFace face = e.getBlockFace();
        if (face == null) face = BlockFace.UP;

        final long key = blockKey(clicked);
        // The clicked block's key is held for the whole handler and removed in finally, so a
        // second event for that block during this one does nothing.
        if (!this.bonemealPending.add(key)) return;

        try {
            // A growable clicked block is its own only target; otherwise the block, the one above
            // and attached plants are collected.
            java.util.List<Block> targets = resolveBonemealTargets(clicked, face);
            if (targets.isEmpty()) return;

            boolean anyChanged = false;
            for (Block b : targets) {
                if (b == null) continue;
                if (shouldSkipBonemealOverride(b)) continue;
                if (isBonemealAlreadyMax(b)) continue;
                //if block already max dont process as the last max block would remove bone meal before
                BlockFace useFace = (blockKey(b) == blockKey(clicked)) ? face : BlockFace.UP;
                // Only the clicked block gets the clicked face; attached targets use UP. Targets
                // already at their maximum are skipped earlier.
                boolean changed = applyBonemealMax(b, useFace);
                if (changed) {
                    anyChanged = true;
                }
            }

            // If nothing grew, vanilla bone meal handles the click and the item is not taken here.
            if (!anyChanged) return;

            //cancl vanilla
            e.setCancelled(true);
            
            // Outside creative exactly one bone meal is removed from the hand used, however many
            // targets grew.
            if(player.getGameMode() != GameMode.CREATIVE)
            takeOneBoneMealFromHand(player, hand);

            //vfx
            clicked.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, clicked.getLocation().add(0.5, 0.7, 0.5), 12, 0.35, 0.35, 0.35, 0.0);
            org.bukkit.Sound s = soundByKey("item.bone_meal.use");
            if (s != null) {
                clicked.getWorld().playSound(clicked.getLocation(), s, SoundCategory.BLOCKS, 1.0f, 1.0f);
            }
        } finally {
            // The finally block releases the key even when a growth helper throws.
            this.bonemealPending.remove(key);
        }
    }

    /**
     * True for null, air, blocked types, and names ending in shulker box, door, trapdoor, fence
     * gate, button, bed or sign suffixes, plus lever, repeater, comparator and daylight detector.
     */
    private boolean shouldSkipBonemealOverride(Block b) {
        if (b == null) return true;
        Material t = b.getType();
        if (t == null || t.isAir()) return true;
        if (BONEMEAL_OVERRIDE_BLOCKED.contains(t)) return true;

        // Suffix checks cover every wood and color variant without listing each one.
        String n = t.name();
        if (n.endsWith("SHULKER_BOX")) return true;
        if (n.endsWith("_DOOR")) return true;
        if (n.endsWith("_TRAPDOOR")) return true;
        if (n.endsWith("_FENCE_GATE")) return true;
        if (n.endsWith("_BUTTON")) return true;
        if (n.endsWith("_BED")) return true;
        if (n.endsWith("_SIGN")) return true;
        if (n.endsWith("_HANGING_SIGN")) return true;
        if (t == org.bukkit.Material.LEVER) return true;
        if (t == org.bukkit.Material.REPEATER) return true;
        if (t == org.bukkit.Material.COMPARATOR) return true;
        if (t == org.bukkit.Material.DAYLIGHT_DETECTOR) return true;
        return false;
    }

    /**
     * Returns the blocks one bone meal use should grow, in a stable order and with no duplicates.
     */
    private java.util.List<Block> resolveBonemealTargets(Block source, BlockFace hitFace) {
        if (source == null) return java.util.List.of();

        // Sugar cane, cactus, bamboo and Ageable blocks are grown alone, without looking at
        // neighbours.
        if (isDirectBonemealTarget(source)) {
            return java.util.List.of(source);
        }

        //small AOE: simplified attached-plant resolution.
        java.util.LinkedHashMap<Long, Block> out = new java.util.LinkedHashMap<>();
        // For other clicked blocks the candidates are the block itself and the one above, then
        // neighbours on four sides and below that are attached to it.
        tryAddBonemealTarget(out, source);
        tryAddBonemealTarget(out, source.getRelative(BlockFace.UP));

        BlockFace[] around = new BlockFace[]{ BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.DOWN };
        for (BlockFace f : around) {
            Block candidate = source.getRelative(f);
            if (candidate == null) continue;
            if (isAttachedBonemealTargetTo(source, candidate)) {
                tryAddBonemealTarget(out, candidate);
            }
        }

        // The LinkedHashMap keeps insertion order, so the clicked block comes first when it
        // qualifies.
        return new java.util.ArrayList<>(out.values());
    }


    /**
     * putIfAbsent keyed by blockKey keeps the first Block for each position.
     */
    private void tryAddBonemealTarget(java.util.LinkedHashMap<Long, Block> map, Block b) {
        if (map == null) return;
        if (b == null) return;
        if (shouldSkipBonemealOverride(b)) return;
        map.putIfAbsent(blockKey(b), b);
    }

    /**
     * A candidate is attached when it is Ageable or cave vines and either its facing points to or
     * away from the support, or it is cave vines hanging directly under it.
     */
    private boolean isAttachedBonemealTargetTo(Block support, Block candidate) {
        if (support == null || candidate == null) return false;
        Material ct = candidate.getType();

        final BlockData bd;
        try { bd = candidate.getBlockData(); } catch (Throwable ignored) { return false; }

        boolean bonemealCandidate = (bd instanceof org.bukkit.block.data.Ageable);
        if (!bonemealCandidate && (ct == Material.CAVE_VINES || ct == Material.CAVE_VINES_PLANT)) {
            bonemealCandidate = true;
        }
        if (!bonemealCandidate) return false;

        // Directional Ageable blocks such as cocoa match when the block on either side along their
        // facing is the support.
        if (bd instanceof Directional dir) {
            BlockFace f;
            try { f = dir.getFacing(); } catch (Throwable ignored) { f = null; }
            if (f != null) {
                try {
                    Block a = candidate.getRelative(f.getOppositeFace());
                    if (a != null && blockKey(a) == blockKey(support)) return true;
                    Block b = candidate.getRelative(f);
                    if (b != null && blockKey(b) == blockKey(support)) return true;
                } catch (Throwable ignored) { }
            }
        }

        // Cave vines match only when the support is the block directly above them.
        if (ct == Material.CAVE_VINES || ct == Material.CAVE_VINES_PLANT) {
            try {
                Block up = candidate.getRelative(BlockFace.UP);
                return (up != null && blockKey(up) == blockKey(support));
            } catch (Throwable ignored) { return false; }
        }

        return false;
    }

    /**
     * Unlike resolveBonemealTargets, this test ignores the blocked list; callers check that
     * separately.
     */
    private boolean isDirectBonemealTarget(Block b) {
        if (b == null) return false;
        Material t = b.getType();
        if (t == Material.SUGAR_CANE) return true;
        if (t == Material.CACTUS) return true;
        if (t == Material.BAMBOO) return true;
        if (t == Material.BAMBOO_SAPLING) return true;
        try {
            BlockData bd = b.getBlockData();
            return bd instanceof org.bukkit.block.data.Ageable;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Makes a dispenser's bone meal grow the block in front of it to full growth, taking the bone
     * meal from the dispenser a tick later and refunding it when nothing grew.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBonemealDispenser(BlockDispenseEvent e) {
        if (!bonemealMaxGrow) return;

        ItemStack item = e.getItem();
        if (isEmpty(item)) return;
        if (item.getType() != Material.BONE_MEAL) return;

        Block src = e.getBlock();
        if (src == null) return;
        if (src.getType() != Material.DISPENSER) return;

        BlockData bd = src.getBlockData();
        // A dispenser without Directional data has no facing to follow and is left to vanilla.
        if (!(bd instanceof Directional d)) return;

        BlockFace out = d.getFacing();
        Block target = src.getRelative(out);
        if (target == null) return;
        if (shouldSkipBonemealOverride(target)) return;
        // nothing here that can grow further (a grass block, a grown crop): the dispenser's own bone meal handles it
        if (resolveBonemealTargets(target, out.getOppositeFace()).stream().allMatch(b -> isBonemealAlreadyMax(b)
                || !isDirectBonemealTarget(b) && !b.getType().name().endsWith("_SAPLING"))) return;

        // Reached only when at least one target can still grow further or is a sapling; otherwise
        // vanilla dispensing happened above.
        long key = blockKey(target);
        // The key stays in bonemealPending until the delayed task's finally, so repeated pulses
        // before then are left to vanilla.
        if (!bonemealPending.add(key)) return;

        // Cancelling stops vanilla from both growing and using the item, so the task below must
        // take the bone meal itself.
        e.setCancelled(true);

        // Snapshot primitives for the scheduled task
        final java.util.UUID wid = src.getWorld().getUID();
        final int sx = src.getX(), sy = src.getY(), sz = src.getZ();
        final int tx = target.getX(), ty = target.getY(), tz = target.getZ();
        final BlockFace hitFace = out.getOppositeFace();

        // The work runs one tick later on the dispenser's region, and only primitives captured
        // above are used inside it.
        Bukkit.getRegionScheduler().runDelayed(this, src.getLocation(), task -> {
            try {
                if (!bonemealMaxGrow) return;
                World w = Bukkit.getWorld(wid);
                if (w == null) return;

                // Ensure source chunk is loaded before touching it
                int scx = sx >> 4, scz = sz >> 4;
                // Both the dispenser's and the target's chunks are checked before use, so the task
                // never loads a chunk.
                if (!w.isChunkLoaded(scx, scz)) return;

                Block dispBlock = w.getBlockAt(sx, sy, sz);
                if (dispBlock.getType() != Material.DISPENSER) return;

                BlockState dispState = dispBlock.getState();
                if (!(dispState instanceof Dispenser disp)) return;

                // The snapshot inventory is changed and written back with update(true, false),
                // which forces the block state without physics.
                Inventory inv = disp.getSnapshotInventory();
                boolean consumed = consumeOneFromDispenser(inv, Material.BONE_MEAL);
                if (!consumed) return;
                disp.update(true, false);

                int tcx = tx >> 4, tcz = tz >> 4;
                // If the target chunk unloaded after the bone meal was taken, the task ends
                // without growing anything or refunding.
                if (!w.isChunkLoaded(tcx, tcz)) return;

                Block base = w.getBlockAt(tx, ty, tz);
                List<Block> targets = resolveBonemealTargets(base, hitFace);

                boolean anyChanged = false;
                for (Block b : targets) {
                    if (b == null) continue;
                    if (shouldSkipBonemealOverride(b)) continue;

                    if (isBonemealAlreadyMax(b)) continue;

                    // As in the player handler, only the base block gets the hit face and attached
                    // targets use UP.
                    BlockFace useFace = (blockKey(b) == blockKey(base)) ? hitFace : BlockFace.UP;
                    boolean changed = applyBonemealMax(b, useFace);
                    if (changed) anyChanged = true;
                }

                // Particles and sound play at the target only when something grew.
                if (anyChanged) {
                    base.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, base.getLocation().add(0.5, 0.7, 0.5), 12, 0.35, 0.35, 0.35, 0.0);
                    Sound s = soundByKey("item.bone_meal.use");
                    if (s != null) base.getWorld().playSound(base.getLocation(), s, SoundCategory.BLOCKS, 1.0f, 1.0f);
                } else {
                    // Only refund if absolutely nothing changed
                    Location dropLoc = dispBlock.getLocation().add(0.5 + out.getModX() * 0.7, 0.5 + out.getModY() * 0.7, 0.5 + out.getModZ() * 0.7);
                    // One bone meal is dropped 0.7 blocks out from the dispenser's face with a
                    // small push along the facing; dropItemNaturally is used only if that fails.
                    ItemStack drop = new ItemStack(Material.BONE_MEAL, 1);
                    try {
                        Item ent = w.dropItem(dropLoc, drop);
                        ent.setVelocity(new Vector(out.getModX() * 0.2, out.getModY() * 0.2, out.getModZ() * 0.2));
                    } catch (Throwable ignored) {
                        w.dropItemNaturally(dropLoc, drop);
                    }
                }

            } catch (Throwable ignored) {
                // swallow
            } finally {
                // Releases the target's key on every path, including returns and errors before the
                // refund.
                bonemealPending.remove(key);
            }
        }, 1L);
    }

    /**
     * Takes one item of the type from the first slot that holds it, clearing the slot when it held
     * a single item.
     */
    private boolean consumeOneFromDispenser(Inventory inv, Material type) {
        if (inv == null) return false;
        if (type == null) return false;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (isEmpty(st)) continue;
            if (st.getType() != type) continue;
            int amt = st.getAmount();
            if (amt <= 1) {
                inv.setItem(i, null);
            } else {
                ItemStack ns = st.clone();
                ns.setAmount(amt - 1);
                inv.setItem(i, ns);
            }
            return true;
        }
        return false;
    }

    /**
     * True when bone meal can do nothing more: grown flowers, stems with a fruit beside them,
     * columns at their cap, or Ageable blocks at maximum age.
     */
    private boolean isBonemealAlreadyMax(Block b) {
        Material type = b.getType();

        if (type == Material.TORCHFLOWER) return true;
        if (type == Material.PITCHER_PLANT) return true;

        // A stem counts as finished only when its fruit is beside it, not just when its age is at
        // maximum.
        if (type == Material.MELON_STEM || type == Material.ATTACHED_MELON_STEM) {
            return isStemFruitPresent(b, Material.MELON);
        }
        if (type == Material.PUMPKIN_STEM || type == Material.ATTACHED_PUMPKIN_STEM) {
            return isStemFruitPresent(b, Material.PUMPKIN);
        }

        // Columns are full when they reach their cap or the block above the top is not usable.
        // Example: cane cap 3 with 3 blocks is full, and 2 blocks under a solid block is full too.
        if (type == Material.SUGAR_CANE) {
            return !canGrowSugarCane(b, bonemealSugarCaneCap);
        }
        if (type == Material.CACTUS) {
            return !canGrowCactus(b, bonemealCactusCap);
        }
        // Bamboo height is counted from the column base, so clicking any segment gives the same
        // answer.
        if (type == Material.BAMBOO || type == Material.BAMBOO_SAPLING) {
            int h = getBambooHeight(b);
            return h >= bonemealBambooCap;
        }

        BlockData bd = b.getBlockData();
        if (bd instanceof org.bukkit.block.data.Ageable age) {
            return age.getAge() >= age.getMaximumAge();
        }
        return false;
    }

    /**
     * Grows one block to its maximum using the helper for its type and returns whether any block
     * changed. The face argument is accepted but not used by any branch.
     */
    private boolean applyBonemealMax(Block b, BlockFace face) {
        if (b == null) return false;
        Material type = b.getType();

        // The torchflower crop turns straight into the grown flower, skipping its age stages.
        if (type == Material.TORCHFLOWER_CROP) {
            b.setType(Material.TORCHFLOWER, false);
            return true;
        }
        if (type == Material.PITCHER_CROP) {
            return growPitcherPlant(b);
        }

        if (type == Material.MELON_STEM || type == Material.ATTACHED_MELON_STEM) {
            return forceGrowStemFruit(b, Material.MELON, Material.ATTACHED_MELON_STEM);
        }
        if (type == Material.PUMPKIN_STEM || type == Material.ATTACHED_PUMPKIN_STEM) {
            return forceGrowStemFruit(b, Material.PUMPKIN, Material.ATTACHED_PUMPKIN_STEM);
        }

        if (type == Material.SUGAR_CANE) {
            return growSugarCaneToCap(b, bonemealSugarCaneCap);
        }
        if (type == Material.CACTUS) {
            return growCactusToCap(b, bonemealCactusCap);
        }
        if (type == Material.BAMBOO || type == Material.BAMBOO_SAPLING) {
            return growBambooToCap(b, bonemealBambooCap);
        }

        // Saplings are detected by name suffix, so every sapling type reaches growSaplingAsTree.
        if (type.name().endsWith("_SAPLING")) {
            return growSaplingAsTree(b);
        }

        // The generic path sets maximum age with physics off; a block already at maximum returns
        // false.
        BlockData bd = b.getBlockData();
        if (bd instanceof org.bukkit.block.data.Ageable age) {
            if (age.getAge() >= age.getMaximumAge()) return false;
            age.setAge(age.getMaximumAge());
            b.setBlockData(age, false);
            return true;
        }

        return false;
    }

    // -----------------------------
    // Safe forced-growth helpers (no deep recursion)
    // -----------------------------

    private boolean isStemFruitPresent(Block stem, Material fruit) {
        // Only the four horizontal neighbours are checked, matching the sides where
        // forceGrowStemFruit places fruit.
        if (stem == null || fruit == null) return false;
        if (stem.getRelative(BlockFace.NORTH).getType() == fruit) return true;
        if (stem.getRelative(BlockFace.SOUTH).getType() == fruit) return true;
        if (stem.getRelative(BlockFace.EAST).getType() == fruit) return true;
        if (stem.getRelative(BlockFace.WEST).getType() == fruit) return true;
        return false;
    }

    /**
     * Restores saved blocks only where the spot is still air, so blocks the new tree placed are
     * never overwritten.
     */
    private void restoreClearedIfStillAir(World w, Iterable<SavedBlock> cleared) {
        for (SavedBlock sb : cleared) {
            Block at = w.getBlockAt(sb.x(), sb.y(), sb.z());
            if (at.getType().isAir()) {
                at.setBlockData(sb.data(), false);
            }
        }
    }

    /**
     * Grows a sapling into a tree: a complete 2x2 square of a type with a large variant tries the
     * large tree, and otherwise the single-sapling type is tried.
     */
    private boolean growSaplingAsTree(Block b) {
        Material type = b.getType();

        TreeType mega2x2 = get2x2TreeType(type);
        TreeType baseType = SAPLING_TREE_TYPES.get(type);

        if (mega2x2 != null) {
            // Every complete square the sapling belongs to is tried in turn; if a square exists
            // but no tree grows, the small tree is not tried.
            List<Block> corners = find2x2SaplingCorners(b, type);
            if (!corners.isEmpty()) {
                for (Block corner : corners) {
                    if (tryGenerateTreeForced(corner, mega2x2, true)) {
                        return true;
                    }
                }
                return false;
            }
            // Dark oak and pale oak have no single-sapling tree, so a lone sapling of these types
            // cannot grow here.
            if (is2x2OnlySapling(type)) return false;
            if (baseType == null) return false;
            return tryGenerateTreeForced(b, baseType, false);
        }

        if (baseType == null) return false;
        return tryGenerateTreeForced(b, baseType, false);
    }

    /**
     * Saplings of these types grow only from a complete 2x2 square.
     */
    private boolean is2x2OnlySapling(Material sapling) {
        return sapling == Material.DARK_OAK_SAPLING || sapling == Material.PALE_OAK_SAPLING;
    }

    /**
     * Returns the large tree type for a 2x2 square, or null for types without one. Spruce picks
     * between the two large spruce shapes at random on each call.
     */
    private TreeType get2x2TreeType(Material sapling) {
        if (sapling == Material.SPRUCE_SAPLING) {
            return ThreadLocalRandom.current().nextBoolean() ? TreeType.MEGA_REDWOOD : TreeType.MEGA_PINE;
        }
        if (sapling == Material.JUNGLE_SAPLING) return TreeType.JUNGLE;
        if (sapling == Material.DARK_OAK_SAPLING) return TreeType.DARK_OAK;
        if (sapling == Material.PALE_OAK_SAPLING) return TreeType.PALE_OAK;
        return null;
    }

    private boolean tryGenerateTreeForced(Block corner, TreeType treeType, boolean is2x2) {
        // Attempt sequence is safe and non-recursive:
        // 1) plain generation
        // 2) clear small area around the sapling + retry
        // 3) for 2x2: also clear canopy space + retry
        // 4) for 2x2: also clear hard overlap blocks + retry
        if (tryGenerateTreeOnce(corner, treeType, is2x2, 0, false, false)) return true;

        // Example: a 2x2 tree gets up to four attempts, clearing 2 blocks of nearby saplings, then
        // canopy space, then logs; a single sapling gets two attempts clearing 1 block.
        int clearRadius = is2x2 ? 2 : 1;
        if (tryGenerateTreeOnce(corner, treeType, is2x2, clearRadius, false, false)) return true;

        if (is2x2) {
            // extra attempts without recursive helper
            if (tryGenerateTreeOnce(corner, treeType, true, clearRadius, true, false)) return true;
            return tryGenerateTreeOnce(corner, treeType, true, clearRadius, true, true);
        }
        return false;
    }

    /**
     * One generation attempt that clears its footprint and, optionally, nearby saplings, canopy
     * blocks and logs, then grows the tree and restores what it cleared. On failure every change
     * it made is undone.
     */
    private boolean tryGenerateTreeOnce(
            Block corner,
            TreeType treeType,
            boolean is2x2,
            int extraSaplingClearRadius,
            boolean clearCanopySpace,
            boolean clearHardOverlapBlocks
    ) {
        if (corner == null || treeType == null) return false;

        World w = corner.getWorld();

        int y = corner.getY();

        int cx = corner.getX();
        int cz = corner.getZ();
        // The footprint is the corner alone for single trees, or the corner plus its east, south
        // and south-east neighbours for 2x2 trees.
        int fx0 = cx;
        int fx1 = cx + (is2x2 ? 1 : 0);
        int fz0 = cz;
        int fz1 = cz + (is2x2 ? 1 : 0);

        boolean success = false;

        // Footprint blocks are saved before clearing so the finally block can restore the saplings
        // if generation fails.
        BlockData savedNW = corner.getBlockData();
        Block ne = corner.getRelative(1, 0, 0);
        Block sw = corner.getRelative(0, 0, 1);
        Block se = corner.getRelative(1, 0, 1);

        BlockData savedNE = null;
        BlockData savedSW = null;
        BlockData savedSE = null;

        if (is2x2) {
            savedNE = ne.getBlockData();
            savedSW = sw.getBlockData();
            savedSE = se.getBlockData();
        }

        // extraClearedSaplings and canopyCleared record everything this attempt removes outside
        // the footprint; canopyCleared is keyed by blockKey so a block cleared by two passes is
        // saved once.
        ObjectArrayList<SavedBlock> extraClearedSaplings = new ObjectArrayList<>();
        Long2ObjectOpenHashMap<SavedBlock> canopyCleared = new Long2ObjectOpenHashMap<>();

        // 先抓本層周邊苗木，生成後再復原，避免生成時抹掉旁邊苗木
        Long2ObjectOpenHashMap<SavedBlock> protectedSaplings = new Long2ObjectOpenHashMap<>(256);

        // jungle 苗木保護範圍較大
        int protectRadius = (treeType == TreeType.JUNGLE) ? 5 : (is2x2 ? 3 : 2);
        // Saplings on the same layer around the footprint (radius 5 for jungle, 3 for other 2x2
        // trees and 2 otherwise) are recorded so those the tree overwrites can be put back after
        // success.
        collectProtectedSaplings(
                w,
                fx0, fx1,
                fz0, fz1,
                y,
                protectRadius,
                protectedSaplings
        );

        try {
            // 1) 清掉自己
            corner.setType(Material.AIR, false);
            // The footprint must be air before generateTree runs, so the saplings themselves are
            // removed first.
            if (is2x2) {
                ne.setType(Material.AIR, false);
                sw.setType(Material.AIR, false);
                se.setType(Material.AIR, false);
            }

            // Only saplings on the sapling layer are cleared here; other blocks in the ring are
            // left.
            if (extraSaplingClearRadius > 0) {
                int minX = cx - extraSaplingClearRadius;
                int maxX = cx + (is2x2 ? 1 : 0) + extraSaplingClearRadius;
                int minZ = cz - extraSaplingClearRadius;
                int maxZ = cz + (is2x2 ? 1 : 0) + extraSaplingClearRadius;

                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        // Footprint positions are skipped because they are already air.
                        boolean inFootprint = (x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1);
                        if (inFootprint) continue;

                        Block at = w.getBlockAt(x, y, z);
                        Material t = at.getType();
                        if (isSaplingMaterial(t)) {
                            extraClearedSaplings.add(new SavedBlock(x, y, z, at.getBlockData()));
                            at.setType(Material.AIR, false);
                        }
                    }
                }
            }

            // Canopy space is a box from the layer above the saplings up to overlapHeightFor,
            // widened by overlapRadiusFor around the footprint.
            if (clearCanopySpace) {
                int r = overlapRadiusFor(treeType);
                int h = overlapHeightFor(treeType);

                int minX = cx - r;
                int maxX = cx + (is2x2 ? 1 : 0) + r;
                int minZ = cz - r;
                int maxZ = cz + (is2x2 ? 1 : 0) + r;

                // The top is capped at the world's highest buildable layer. Example: a jungle tree
                // at y 64 clears up to y 124, since 64 plus 60 stays under the limit.
                int maxY = Math.min(w.getMaxHeight() - 1, y + h);

                // 先清掉種子層附近（足跡以外）的軟擋與原木
                if (clearHardOverlapBlocks) {
                    int hr = hardOverlapRadiusFor(treeType);

                    int hMinX = cx - hr;
                    int hMaxX = cx + (is2x2 ? 1 : 0) + hr;
                    int hMinZ = cz - hr;
                    int hMaxZ = cz + (is2x2 ? 1 : 0) + hr;

                    // Logs and soft blocks are also cleared on the sapling layer and the two above
                    // it within the hard radius, outside the footprint.
                    int baseTop = Math.min(maxY, y + 2); // 種子層往上 2 格
                    for (int yy = y; yy <= baseTop; yy++) {
                        for (int x = hMinX; x <= hMaxX; x++) {
                            for (int z = hMinZ; z <= hMaxZ; z++) {
                                boolean inFootprint = (x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1);
                                if (inFootprint) continue;

                                Block at = w.getBlockAt(x, yy, z);
                                Material m = at.getType();
                                if (m.isAir()) continue;
                                if (!isBaseHardClearableForOverlap(m)) continue;

                                // The first saved state of a position is kept, so a later pass
                                // never replaces it with air.
                                long key = blockKey(at);
                                if (!canopyCleared.containsKey(key)) {
                                    canopyCleared.put(key, new SavedBlock(x, yy, z, at.getBlockData()));
                                }
                                at.setType(Material.AIR, false);
                            }
                        }
                    }
                }

                // 上層先清軟擋（葉/蔓）
                for (int yy = y + 1; yy <= maxY; yy++) {
                    for (int x = minX; x <= maxX; x++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            // Example: a jungle 2x2 has radius 10, so each layer scans 22 by 22
                            // columns for 60 layers, about 29,000 blocks per canopy pass.
                            Block at = w.getBlockAt(x, yy, z);
                            Material m = at.getType();
                            if (m.isAir()) continue;
                            if (!isSoftClearableForOverlap(m)) continue;

                            long key = blockKey(at);
                            if (!canopyCleared.containsKey(key)) {
                                canopyCleared.put(key, new SavedBlock(x, yy, z, at.getBlockData()));
                            }
                            at.setType(Material.AIR, false);
                        }
                    }
                }

                // 再清硬擋（log/stem）
                if (clearHardOverlapBlocks) {
                    int hr = hardOverlapRadiusFor(treeType);
                    // Logs are cleared only from the offset layer upward (0 for jungle, 4 for
                    // large spruce and 3 otherwise), leaving trunks near the ground below that
                    // band.
                    int hardMinY = y + hardClearMinYOffsetFor(treeType);

                    int hMinX = cx - hr;
                    int hMaxX = cx + (is2x2 ? 1 : 0) + hr;
                    int hMinZ = cz - hr;
                    int hMaxZ = cz + (is2x2 ? 1 : 0) + hr;

                    for (int yy = Math.max(hardMinY, y); yy <= maxY; yy++) {
                        for (int x = hMinX; x <= hMaxX; x++) {
                            for (int z = hMinZ; z <= hMaxZ; z++) {
                                Block at = w.getBlockAt(x, yy, z);
                                Material m = at.getType();
                                if (m.isAir()) continue;
                                if (!isHardClearableForOverlap(m)) continue;

                                long key = blockKey(at);
                                if (!canopyCleared.containsKey(key)) {
                                    canopyCleared.put(key, new SavedBlock(x, yy, z, at.getBlockData()));
                                }
                                at.setType(Material.AIR, false);
                            }
                        }
                    }
                }
            }

            // 2) generate
            synchronized (TREE_GEN_LOCK) {
                // The lock serialises every generateTree call made by this class, whichever region
                // requests it.
                success = w.generateTree(corner.getLocation(), ThreadLocalRandom.current(), treeType);
            }

            // generateTree can report false while still placing blocks; any non-air footprint
            // block after the call is taken as success.
            if (!success) {
                if (!corner.getType().isAir()) {
                    success = true;
                }
                if (is2x2) {
                    if (!ne.getType().isAir() || !sw.getType().isAir() || !se.getType().isAir()) {
                        success = true;
                    }
                }
            }

            // On failure the finally block restores the footprint and every recorded block that is
            // still air.
            if (!success) return false;

            // 先恢復旁邊苗木，再恢復剛剛被我們清掉的額外苗木/覆蓋區塊
            for (SavedBlock sb : protectedSaplings.values()) {
                // Protected saplings come back only over air, leaves, vines, moss and similar
                // replaceable blocks, so trunks placed by the tree stay.
                Block at = w.getBlockAt(sb.x(), sb.y(), sb.z());
                Material cur = at.getType();
                if (canOverwriteToRestoreSapling(cur)) {
                    at.setBlockData(sb.data(), false);
                }
            }

            for (SavedBlock sb : extraClearedSaplings) {
                Block at = w.getBlockAt(sb.x(), sb.y(), sb.z());
                Material cur = at.getType();
                if (canOverwriteToRestoreSapling(cur)) {
                    at.setBlockData(sb.data(), false);
                }
            }

            // Cleared canopy blocks return only where the new tree left air.
            restoreClearedIfStillAir(w, canopyCleared.values());

            return true;

        } catch (Throwable ignored) {
            // Any exception counts as failure, so the finally block restores the footprint and
            // cleared blocks.
            return false;
        } finally {
            if (!success) {
                if (corner.getType().isAir()) {
                    corner.setBlockData(savedNW, false);
                }
                if (is2x2) {
                    if (ne.getType().isAir()) ne.setBlockData(savedNE, false);
                    if (sw.getType().isAir()) sw.setBlockData(savedSW, false);
                    if (se.getType().isAir()) se.setBlockData(savedSE, false);
                }

                for (SavedBlock sb : extraClearedSaplings) {
                    Block at = w.getBlockAt(sb.x(), sb.y(), sb.z());
                    if (at.getType().isAir()) {
                        at.setBlockData(sb.data(), false);
                    }
                }

                for (SavedBlock sb : canopyCleared.values()) {
                    Block at = w.getBlockAt(sb.x(), sb.y(), sb.z());
                    if (at.getType().isAir()) {
                        at.setBlockData(sb.data(), false);
                    }
                }
            }
        }
    }

    /**
     * Records every sapling on one layer within the radius around the footprint, excluding the
     * footprint itself, keyed by blockKey.
     */
    private void collectProtectedSaplings(
            World w,
            int fx0, int fx1,
            int fz0, int fz1,
            int y,
            int radius,
            Long2ObjectOpenHashMap<SavedBlock> out
    ) {
        int minX = fx0 - radius;
        int maxX = fx1 + radius;
        int minZ = fz0 - radius;
        int maxZ = fz1 + radius;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                boolean inFootprint = (x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1);
                if (inFootprint) continue;

                Block at = w.getBlockAt(x, y, z);
                Material m = at.getType();
                if (!isSaplingMaterial(m)) continue;

                long key = blockKey(at);
                if (!out.containsKey(key)) {
                    out.put(key, new SavedBlock(x, y, z, at.getBlockData()));
                }
            }
        }
    }

    /**
     * Bamboo saplings are named explicitly; other saplings match by the name suffix.
     */
    private boolean isSaplingMaterial(Material m) {
        if (m == null) return false;
        if (m == Material.BAMBOO_SAPLING) return true;
        return m.name().endsWith("_SAPLING");
    }

    /**
     * True for air, vines, pale hanging moss, leaves, blocks tagged replaceable by trees, glow
     * lichen and cocoa, which restored saplings may replace.
     */
    private boolean canOverwriteToRestoreSapling(Material m) {
        if (m == null) return false;
        if (m.isAir()) return true;

        // vine / pale hanging moss 允許被苗木復原覆蓋
        if (isBottomDecorationThatMayReplaceSaplings(m)) return true;

        // 葉子與可被樹取代的植物
        if (Tag.LEAVES.isTagged(m)) return true;
        if (Tag.REPLACEABLE_BY_TREES.isTagged(m)) return true;

        if (m == Material.GLOW_LICHEN) return true;
        if (m == Material.COCOA) return true;

        return false;
    }

    /**
     * Leaves and plant-like blocks that may be removed to make canopy room and are put back
     * afterwards where still air.
     */
    private boolean isSoftClearableForOverlap(Material m) {
        return Tag.REPLACEABLE_BY_TREES.isTagged(m)
                || Tag.LEAVES.isTagged(m)
                || m == Material.VINE
                || m == Material.GLOW_LICHEN
                || m == Material.PALE_HANGING_MOSS
                || m == Material.COCOA;
    }

    /**
     * Only blocks in the logs tag count as hard obstacles for the log-clearing passes.
     */
    private boolean isHardClearableForOverlap(Material m) {
        return Tag.LOGS.isTagged(m);
    }

    private boolean isBaseHardClearableForOverlap(Material m) {
        return isSoftClearableForOverlap(m) || isHardClearableForOverlap(m);
    }

    /**
     * Horizontal radius for log clearing around the footprint: 6 for jungle, 3 for large spruce
     * and 2 for every other type.
     */
    private int hardOverlapRadiusFor(TreeType type) {
        return switch (type) {
            case JUNGLE -> 6;
            case DARK_OAK, PALE_OAK -> 2;
            case MEGA_REDWOOD, MEGA_PINE -> 3;
            default -> 2;
        };
    }

    /**
     * Layers above the saplings below which logs are not cleared in the upper pass.
     */
    private int hardClearMinYOffsetFor(TreeType type) {
        return switch (type) {
            case JUNGLE -> 0;
            case MEGA_REDWOOD, MEGA_PINE -> 4;
            default -> 3;
        };
    }

    private boolean isBottomDecorationThatMayReplaceSaplings(Material m) {
        return m == Material.VINE || m == Material.PALE_HANGING_MOSS;
    }

    /**
     * Horizontal radius for canopy clearing: 10 for jungle, 5 for dark and pale oak, 6 for large
     * spruce and 4 otherwise.
     */
    private int overlapRadiusFor(TreeType type) {
        return switch (type) {
            case JUNGLE -> 10;
            case DARK_OAK -> 5;
            case PALE_OAK -> 5;
            case MEGA_REDWOOD, MEGA_PINE -> 6;
            default -> 4;
        };
    }

    /**
     * Layers above the saplings cleared for the canopy: 60 for jungle, 40 for large spruce, 22 for
     * pale oak and 20 otherwise.
     */
    private int overlapHeightFor(TreeType type) {
        return switch (type) {
            case JUNGLE -> 60;
            case MEGA_REDWOOD, MEGA_PINE -> 40;
            case DARK_OAK -> 20;
            case PALE_OAK -> 22;
            default -> 20;
        };
    }

    // =========================================================
    // 2x2 sapling helpers
    // =========================================================
    private List<Block> find2x2SaplingCorners(Block b, Material type) {
        // Returns the north-west corner of every complete 2x2 square of the same sapling type that
        // contains the given block.
        if (b == null || type == null) return List.of();
        World w = b.getWorld();
        int bx = b.getX();
        int by = b.getY();
        int bz = b.getZ();

        // The block may be any of the four cells of a square, so the corner is looked for at the
        // block and one step west, north and north-west.
        int[][] nwOffsets = new int[][]{
                {0, 0},
                {-1, 0},
                {0, -1},
                {-1, -1}
        };

        // Keys are de-duplicated, although the four offsets always give distinct corners.
        LongOpenHashSet seen = new LongOpenHashSet(4);
        ObjectArrayList<Block> corners = new ObjectArrayList<>(4);

        for (int[] off : nwOffsets) {
            Block nw = w.getBlockAt(bx + off[0], by, bz + off[1]);
            if (!is2x2Sapling(nw, type)) continue;

            long key = blockKey(nw);
            if (seen.add(key)) {
                corners.add(nw);
            }
        }

        return corners;
    }

    /**
     * The corner and its east, south and south-east neighbours must all be the same type.
     */
    private boolean is2x2Sapling(Block nw, Material type) {
        if (nw.getType() != type) return false;
        return nw.getRelative(1, 0, 0).getType() == type
                && nw.getRelative(0, 0, 1).getType() == type
                && nw.getRelative(1, 0, 1).getType() == type;
    }

    // =========================================================
    // Stem/Fruit
    // =========================================================
    private boolean forceGrowStemFruit(Block stem, Material fruitType, Material attachedStemType) {
        // Raises a melon or pumpkin stem to maximum age and, when no fruit is beside it, places
        // one on the first free side and turns the stem into an attached stem facing it.
        if (stem == null) return false;

        boolean changed = false;

        BlockData bd = stem.getBlockData();
        // The age change counts as a change even when no fruit can be placed.
        if (bd instanceof org.bukkit.block.data.Ageable age) {
            if (age.getAge() < age.getMaximumAge()) {
                age.setAge(age.getMaximumAge());
                stem.setBlockData(age, false);
                changed = true;
            }
        }

        // A fruit already beside the stem means only the age update is done.
        if (isStemFruitPresent(stem, fruitType)) return changed;

        BlockFace[] faces = new BlockFace[]{
                BlockFace.NORTH, BlockFace.SOUTH,
                BlockFace.EAST, BlockFace.WEST
        };

        for (BlockFace f : faces) {
            Block target = stem.getRelative(f);
            if (!target.getType().isAir()) continue;

            Block below = target.getRelative(BlockFace.DOWN);
            Material belowType = below.getType();
            // A side qualifies when it is air and the block below is not air, water or lava. Sides
            // are tried north, south, east, west.
            if (belowType.isAir() || belowType == Material.WATER || belowType == Material.LAVA) continue;

            target.setType(fruitType, false);
            // The attached stem replaces the stem with physics off, and its facing is set to the
            // new fruit.
            stem.setType(attachedStemType, false);

            BlockData newBd = stem.getBlockData();
            if (newBd instanceof Directional dir) {
                dir.setFacing(f);
                stem.setBlockData(dir, false);
            }
            return true;
        }

        return changed;
    }

    // =========================================================
    // Sugar cane
    // =========================================================
    private Block getColumnBase(Block any, Material type) {
        // Walks down while the block below is the same type and stops at the world's minimum
        // height, returning the lowest block of the column.
        if (any == null) return null;
        Block cur = any;
        World w = cur.getWorld();
        int minY = w.getMinHeight();

        while (cur.getY() > minY) {
            Block below = cur.getRelative(BlockFace.DOWN);
            if (below.getType() != type) break;
            cur = below;
        }
        return cur;
    }

    /**
     * Counts same-type blocks from the base upward, stopping at the world top or once hardCap is
     * reached.
     */
    private int getColumnHeight(Block base, Material type, int hardCap) {
        if (base == null) return 0;
        World w = base.getWorld();
        int maxY = w.getMaxHeight();
        int height = 0;

        Block cur = base;
        while (cur.getY() < maxY && cur.getType() == type) {
            height++;
            if (height >= hardCap) break;
            cur = cur.getRelative(BlockFace.UP);
        }
        return height;
    }

    /**
     * Growth is possible while the column is below the cap and the block right above its top is
     * air.
     */
    private boolean canGrowSugarCane(Block any, int cap) {
        Block base = getColumnBase(any, Material.SUGAR_CANE);
        if (base == null) return false;

        int height = getColumnHeight(base, Material.SUGAR_CANE, cap);
        if (height >= cap) return false;

        Block placeAt = base.getRelative(0, height, 0);
        return placeAt.getType().isAir();
    }

    /**
     * Fills air above the column up to the cap and stops at the first non-air block. Example: cap
     * 3 on a 1-block cane adds two blocks unless something sits above.
     */
    private boolean growSugarCaneToCap(Block any, int cap) {
        Block base = getColumnBase(any, Material.SUGAR_CANE);
        if (base == null) return false;

        int before = getColumnHeight(base, Material.SUGAR_CANE, cap);
        if (before >= cap) return false;

        boolean changed = false;
        for (int i = before; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);
            if (!placeAt.getType().isAir()) break;
            placeAt.setType(Material.SUGAR_CANE, false);
            changed = true;
        }
        return changed;
    }

    // =========================================================
    // Cactus
    // =========================================================
    private boolean canGrowCactus(Block any, int cap) {
        // Growth is possible while below the cap and the block above the top passes
        // canPlaceCactus.
        Block base = getColumnBase(any, Material.CACTUS);
        if (base == null) return false;

        int height = getColumnHeight(base, Material.CACTUS, cap);
        if (height >= cap) return false;

        Block placeAt = base.getRelative(0, height, 0);
        return canPlaceCactus(placeAt);
    }

    /**
     * Adds cactus blocks one at a time while each spot passes canPlaceCactus, so a solid neighbour
     * at any height stops growth there.
     */
    private boolean growCactusToCap(Block any, int cap) {
        Block base = getColumnBase(any, Material.CACTUS);
        if (base == null) return false;

        int before = getColumnHeight(base, Material.CACTUS, cap);
        if (before >= cap) return false;

        boolean changed = false;
        for (int i = before; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);
            if (!canPlaceCactus(placeAt)) break;
            placeAt.setType(Material.CACTUS, false);
            changed = true;
        }
        return changed;
    }

    /**
     * A spot needs air, cactus or sand below, and air or a cactus flower on all four sides.
     */
    private boolean canPlaceCactus(Block b) {
        if (b == null) return false;
        if (!b.getType().isAir()) return false;

        Block below = b.getRelative(BlockFace.DOWN);
        Material belowType = below.getType();
        if (belowType != Material.CACTUS
                && belowType != Material.SAND
                && belowType != Material.RED_SAND) return false;

        if (!isCactusSideOk(b.getRelative(BlockFace.NORTH))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.SOUTH))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.EAST))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.WEST))) return false;

        return true;
    }

    // =========================================================
    // Bamboo
    // =========================================================
    private Block getBambooBaseBlock(Block any) {
        // Non-bamboo blocks are returned unchanged; bamboo and bamboo saplings walk down to the
        // lowest segment.
        if (any == null) return null;

        Material t = any.getType();
        if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) return any;

        Block cur = any;
        World w = cur.getWorld();
        int minY = w.getMinHeight();

        while (cur.getY() > minY) {
            Block below = cur.getRelative(BlockFace.DOWN);
            Material bt = below.getType();
            if (bt != Material.BAMBOO && bt != Material.BAMBOO_SAPLING) break;
            cur = below;
        }
        return cur;
    }

    /**
     * Counts bamboo and bamboo sapling blocks upward from the base, stopping at the world top or
     * after 256 blocks.
     */
    private int getBambooHeight(Block any) {
        if (any == null) return 0;

        Block base = getBambooBaseBlock(any);
        if (base == null) return 0;

        World w = base.getWorld();
        int x = base.getX();
        int y = base.getY();
        int z = base.getZ();

        int height = 0;
        int maxY = w.getMaxHeight();

        while (y < maxY) {
            Block cur = w.getBlockAt(x, y, z);
            Material t = cur.getType();
            if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) break;
            height++;
            y++;
            if (height >= 256) break;
        }

        return height;
    }

    /**
     * Turns a bamboo sapling base into bamboo, fills air above up to the cap with leafless
     * segments, then sets leaves on the top two.
     */
    private boolean growBambooToCap(Block any, int cap) {
        if (any == null) return false;

        Material t = any.getType();
        if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) return false;

        Block base = getBambooBaseBlock(any);
        if (base == null) return false;

        int before = getBambooHeight(base);
        if (before >= cap) return false;

        boolean changed = false;

        // Converting the sapling counts as a change even when nothing can be added above it.
        if (base.getType() == Material.BAMBOO_SAPLING) {
            base.setType(Material.BAMBOO, false);
            changed = true;
        }

        int height = getBambooHeight(base);
        if (height < 1) height = 1;

        // Growth stops at the first non-air block, so bamboo under a ceiling ends below it.
        for (int i = height; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);

            if (!placeAt.getType().isAir()) break;
            placeAt.setType(Material.BAMBOO, false);
            setBambooLeavesSafe(placeAt, Bamboo.Leaves.NONE);
            changed = true;
        }

        int after = getBambooHeight(base);
        // Leaves are fixed for whatever height resulted, including a column that did not grow.
        if (after > 0) fixBambooTopLeaves(base, after);

        return changed;
    }

    /**
     * The top segment gets large leaves and the one below it small leaves; segments further down
     * keep the leafless state set while growing.
     */
    private void fixBambooTopLeaves(Block base, int height) {
        if (base == null) return;
        if (height <= 0) return;

        Block top = base.getRelative(0, height - 1, 0);
        setBambooLeavesSafe(top, Bamboo.Leaves.LARGE);

        if (height >= 2) {
            Block belowTop = base.getRelative(0, height - 2, 0);
            setBambooLeavesSafe(belowTop, Bamboo.Leaves.SMALL);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Bamboo leaves (failures are ignored)
    private void setBambooLeavesSafe(Block b, Bamboo.Leaves leaves) {
        // Blocks that are not bamboo, or that fail to update, are left as they are.
        if (b == null) return;
        try {
            BlockData bd = b.getBlockData();
            if (bd instanceof Bamboo) {
                Bamboo bamboo = (Bamboo) bd;
                bamboo.setLeaves(leaves);
                b.setBlockData(bamboo, false);
            }
        } catch (Throwable ignored) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Inventory helpers for auto-planting

    private void takeOneBoneMealFromHand(Player player, EquipmentSlot hand) {
        // Takes one bone meal from the given hand, clearing it when only one is left, and writes a
        // changed clone back.
        ItemStack held = (hand == EquipmentSlot.HAND)
                ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();

        if (isEmpty(held)) return;
        if (held.getType() != Material.BONE_MEAL) return;

        int amt = held.getAmount();
        if (amt <= 1) {
            if (hand == EquipmentSlot.HAND) player.getInventory().setItemInMainHand(null);
            else player.getInventory().setItemInOffHand(null);
            return;
        }

        held = held.clone();
        held.setAmount(amt - 1);

        if (hand == EquipmentSlot.HAND) player.getInventory().setItemInMainHand(held);
        else player.getInventory().setItemInOffHand(held);
    }

    /**
     * A pitcher crop on farmland with air above becomes a two-block pitcher plant with bottom and
     * top halves set.
     */
    private boolean growPitcherPlant(Block crop) {
        Block below = crop.getRelative(BlockFace.DOWN);
        if (below.getType() != Material.FARMLAND) return false;

        Block top = crop.getRelative(BlockFace.UP);
        if (!top.getType().isAir()) return false;

        // Both blocks are placed with physics off before their halves are set, so neither half is
        // dropped for missing its partner.
        crop.setType(Material.PITCHER_PLANT, false);
        top.setType(Material.PITCHER_PLANT, false);

        BlockData bdBottom = crop.getBlockData();
        if (bdBottom instanceof Bisected) {
            Bisected b = (Bisected) bdBottom;
            b.setHalf(Bisected.Half.BOTTOM);
            crop.setBlockData(b, false);
        }

        BlockData bdTop = top.getBlockData();
        if (bdTop instanceof Bisected) {
            Bisected b = (Bisected) bdTop;
            b.setHalf(Bisected.Half.TOP);
            top.setBlockData(b, false);
        }

        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Crop helpers

    private boolean isAgeBasedCrop(Material cropType) {
        // Crops whose age must be at maximum before a break replants them.
        return cropType == Material.WHEAT
                || cropType == Material.CARROTS
                || cropType == Material.POTATOES
                || cropType == Material.BEETROOTS
                || cropType == Material.NETHER_WART
                || cropType == Material.TORCHFLOWER_CROP
                || cropType == Material.PITCHER_CROP
                || cropType == Material.MELON_STEM
                || cropType == Material.PUMPKIN_STEM
                || cropType == Material.ATTACHED_MELON_STEM
                || cropType == Material.ATTACHED_PUMPKIN_STEM;
    }

    /**
     * Seed item paid for replanting each crop; attached stems use the same seed as plain stems.
     */
    private Material getReplantSeedForCrop(Material cropType) {
        switch (cropType) {
            case WHEAT: return Material.WHEAT_SEEDS;
            case CARROTS: return Material.CARROT;
            case POTATOES: return Material.POTATO;
            case BEETROOTS: return Material.BEETROOT_SEEDS;
            case NETHER_WART: return Material.NETHER_WART;
            case TORCHFLOWER_CROP: return Material.TORCHFLOWER_SEEDS;
            case PITCHER_CROP: return Material.PITCHER_POD;
            case MELON_STEM:
            case ATTACHED_MELON_STEM: return Material.MELON_SEEDS;
            case PUMPKIN_STEM:
            case ATTACHED_PUMPKIN_STEM: return Material.PUMPKIN_SEEDS;
            default: return null;
        }
    }

    /**
     * Block planted back after the break; attached stems replant as plain stems.
     */
    private Material getReplantPlantForCrop(Material cropType) {
        switch (cropType) {
            case WHEAT: return Material.WHEAT;
            case CARROTS: return Material.CARROTS;
            case POTATOES: return Material.POTATOES;
            case BEETROOTS: return Material.BEETROOTS;
            case NETHER_WART: return Material.NETHER_WART;
            case TORCHFLOWER_CROP: return Material.TORCHFLOWER_CROP;
            case PITCHER_CROP: return Material.PITCHER_CROP;
            case MELON_STEM:
            case ATTACHED_MELON_STEM: return Material.MELON_STEM;
            case PUMPKIN_STEM:
            case ATTACHED_PUMPKIN_STEM: return Material.PUMPKIN_STEM;
            default: return null;
        }
    }

    /**
     * Takes one item of the type from the first matching drop, removing the drop when it was a
     * single item.
     */
    private boolean removeOneFromDrops(List<ItemStack> drops, Material type) {
        if (type == null) return false;
        for (int i = 0; i < drops.size(); i++) {
            ItemStack st = drops.get(i);
            if (isEmpty(st)) continue;
            if (st.getType() != type) continue;

            int amt = st.getAmount();
            if (amt <= 1) {
                drops.remove(i);
            } else {
                st.setAmount(amt - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Gives a drop to the inventory; leftovers go into bundles, then shulker boxes, then fall at
     * dropAt, following the auto-plant toggles and depth.
     */
    private void giveToPlayerThenShulkersThenDrop(Player player, ItemStack stack, Location dropAt) {
        if (isEmpty(stack)) return;

        Map<Integer, ItemStack> left = player.getInventory().addItem(stack);
        if (left == null || left.isEmpty()) return;

        for (ItemStack leftover : left.values()) {
            if (isEmpty(leftover)) continue;

            // Optional: try filling BUNDLES with the leftover (respect toggle)
            ItemStack afterContainers = leftover;

            // These options belong to auto-replant, so every caller of this helper uses the
            // auto-plant container rules.
            boolean useShulkers = autoPlantUseShulkers;
            boolean useBundles = autoPlantUseBundles;
            int depth = autoPlantBundleMaxDepth;

            if (useBundles) {
                afterContainers = tryPutInBundlesPlayerAndShulkers(player, afterContainers, useShulkers, depth);
            }

            // Shulkers are tried after bundles, and tryPutInShulkers fills bundles inside each box
            // before its own slots when bundles are enabled.
            if (!isEmpty(afterContainers) && useShulkers) {
                afterContainers = tryPutInShulkers(player, afterContainers, useBundles, depth);
            }

            if (!isEmpty(afterContainers)) {
                player.getWorld().dropItemNaturally(dropAt, afterContainers);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Bundles

    private boolean isBundleItem(ItemStack it) {
        // Requires both the bundle type and BundleMeta, so a bundle without meta is treated as a
        // normal item.
        if (isEmpty(it)) return false;
        return it.getType() == Material.BUNDLE && (it.getItemMeta() instanceof BundleMeta);
    }

    /**
     * Weight of one item in a 64-weight bundle. Example: 64-stack items weigh 1, 16-stack items
     * weigh 4 and unstackable items weigh 64.
     */
    private int bundleUnitWeight(ItemStack it) {
        if (isEmpty(it)) return 0;
        int max;
        try {
            max = Math.max(1, it.getMaxStackSize());
        } catch (Throwable ignored) {
            max = 64;
        }

        int unit = 64 / max;
        if (unit < 1) unit = 64;
        if (unit > 64) unit = 64;
        return unit;
    }

    /**
     * Sums unit weight times amount over the bundle's items, saturating at 64. Example: 32 wheat
     * plus 4 ender pearls uses 32 + 16 = 48.
     */
    private int bundleUsedWeight(BundleMeta bm) {
        if (bm == null) return 0;
        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return 0;
        }
        if (items == null || items.isEmpty()) return 0;

        int used = 0;
        for (ItemStack it : items) {
            if (isEmpty(it)) continue;
            int unit = bundleUnitWeight(it);
            // The product is computed as a long and capped, so a bad amount cannot overflow the
            // running total.
            long add = (long) unit * Math.max(1, it.getAmount());
            long next = used + add;
            used = (next > 64L) ? 64 : (int) next;
            if (used >= 64) return 64;
        }
        return used;
    }

    /**
     * Adds as much of toAdd as fits into the bundle, nested bundles first, and returns what is
     * left, or null when everything fit. The same toAdd instance is returned when nothing changed.
     */
    private ItemStack tryPutInBundleItem(ItemStack bundleItem, ItemStack toAdd, int depth, boolean allowNestedBundles) {
        if (isEmpty(bundleItem) || isEmpty(toAdd)) return toAdd;
        if (!isBundleItem(bundleItem)) return toAdd;
        if (depth <= 0) return toAdd;

        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return toAdd;

        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return toAdd;
        }

        if (items == null) items = new ArrayList<>();

        // Try nested bundles first
        if (allowNestedBundles && depth > 1 && !items.isEmpty()) {
            // Nested bundles are tried before the outer bundle's own free space, and each one
            // takes depth minus one.
            for (int i = 0; i < items.size(); i++) {
                ItemStack inside = items.get(i);
                if (!isBundleItem(inside)) continue;

                ItemStack rem = tryPutInBundleItem(inside, toAdd, depth - 1, true);
                // Callers detect a change by reference, since every helper returns its input when
                // nothing was added.
                if (rem != toAdd) {
                    items.set(i, inside);
                    toAdd = rem;
                    if (isEmpty(toAdd)) break;
                }
            }
        }

        // When nested bundles took everything, only the list is written back and null is returned.
        if (isEmpty(toAdd)) {
            try {
                bm.setItems(items);
                bundleItem.setItemMeta(bm);
            } catch (Throwable ignored) { }
            return null;
        }

        // Example: 40 weight used leaves 24 free, so 30 wheat can put in 24 and return 6, while
        // ender pearls of weight 4 fit 6.
        int used = bundleUsedWeight(bm);
        int free = 64 - used;
        if (free <= 0) return toAdd;

        int unit = bundleUnitWeight(toAdd);
        if (unit <= 0) return toAdd;

        int maxByWeight = free / unit;
        if (maxByWeight <= 0) return toAdd;

        int want = Math.min(toAdd.getAmount(), maxByWeight);
        if (want <= 0) return toAdd;

        // Merge into existing similar stacks
        for (int i = 0; i < items.size() && want > 0; i++) {
            // Matching stacks inside are topped up to their max stack size before new entries are
            // added.
            ItemStack inside = items.get(i);
            if (isEmpty(inside)) continue;

            boolean sim;
            try {
                sim = inside.isSimilar(toAdd);
            } catch (Throwable ignored) {
                sim = false;
            }
            if (!sim) continue;

            int insideMax = inside.getMaxStackSize();
            int space = insideMax - inside.getAmount();
            if (space <= 0) continue;

            int add = Math.min(space, want);
            inside.setAmount(inside.getAmount() + add);
            items.set(i, inside);
            want -= add;
        }

        // Add remaining as new entries
        while (want > 0) {
            // Whatever still fits is added as new entries of at most one stack each.
            int stackMax = toAdd.getMaxStackSize();
            int add = Math.min(stackMax, want);

            ItemStack ns = toAdd.clone();
            ns.setAmount(add);
            items.add(ns);

            want -= add;
        }

        // The remainder is based on what the weight allowed, not on how many were placed by
        // merging.
        int removed = Math.min(toAdd.getAmount(), maxByWeight);
        removed = Math.max(0, removed);

        int remainAmt = toAdd.getAmount() - removed;
        ItemStack remain = null;
        if (remainAmt > 0) {
            remain = toAdd.clone();
            remain.setAmount(remainAmt);
        }

        try {
            bm.setItems(items);
            bundleItem.setItemMeta(bm);
        } catch (Throwable ignored) {
            // If writing the meta fails, the original is returned so the caller sees no change and
            // keeps its items.
            return toAdd;
        }

        return remain;
    }

    /**
     * Tries every bundle in an inventory in slot order and writes each changed bundle back to its
     * slot.
     */
    private ItemStack tryPutInBundlesInInventory(Inventory inv, ItemStack stack, int depth) {
        if (inv == null) return stack;
        if (isEmpty(stack)) return stack;
        if (depth <= 0) return stack;

        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack it = inv.getItem(slot);
            if (!isBundleItem(it)) continue;

            ItemStack rem = tryPutInBundleItem(it, stack, depth, true);
            // A reference change means the bundle took items, so the changed bundle is put back
            // before continuing.
            if (rem != stack) {
                try {
                    inv.setItem(slot, it);
                } catch (Throwable ignored) { }
                stack = rem;
                if (isEmpty(stack)) return null;
            }
        }
        return stack;
    }

    /**
     * Fills bundles in the player's slots first and then, when enabled, bundles inside shulker
     * boxes held in those slots.
     */
    private ItemStack tryPutInBundlesPlayerAndShulkers(Player player, ItemStack stack, boolean includeShulkers, int depth) {
        if (player == null) return stack;
        if (isEmpty(stack)) return stack;

        PlayerInventory pinv = player.getInventory();

        // 1) Put into bundles in player inventory
        for (int slot = 0; slot < pinv.getSize(); slot++) {
            // Bundle items are changed in place, and setItem writes the updated stack back to the
            // same slot.
            ItemStack it = pinv.getItem(slot);
            if (!isBundleItem(it)) continue;

            ItemStack rem = tryPutInBundleItem(it, stack, depth, true);
            if (rem != stack) {
                try {
                    pinv.setItem(slot, it);
                } catch (Throwable ignored) { }
                stack = rem;
                if (isEmpty(stack)) return null;
            }
        }

        // 2) Put into bundles inside shulkers (still in player inventory)
        if (includeShulkers && !isEmpty(stack)) {
            // Each changed box writes its shulker state into the meta and the meta into the item
            // before putting it back in its slot.
            for (int slot = 0; slot < pinv.getSize(); slot++) {
                ItemStack boxItem = pinv.getItem(slot);
                if (!isShulkerBoxItem(boxItem)) continue;

                if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) continue;
                if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) continue;

                Inventory shInv = shulker.getInventory();

                // Bundles inside a box use the full configured depth, since the box itself does
                // not count as a nesting level.
                ItemStack rem = tryPutInBundlesInInventory(shInv, stack, depth);
                if (rem != stack) {
                    try {
                        bsm.setBlockState(shulker);
                        boxItem.setItemMeta(bsm);
                        pinv.setItem(slot, boxItem);
                    } catch (Throwable ignored) { }

                    stack = rem;
                    if (isEmpty(stack)) return null;
                }
            }
        }

        return stack;
    }

    /**
     * Puts leftovers into shulker boxes held in the player's slots, filling bundles inside each
     * box first when enabled, and returns what is left.
     */
    private ItemStack tryPutInShulkers(Player player, ItemStack stack, boolean includeBundlesInsideShulkers, int bundleDepth) {
        if (isEmpty(stack)) return stack;

        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack boxItem = player.getInventory().getItem(slot);
            if (isEmpty(boxItem)) continue;

            String name = boxItem.getType().name();
            // Shulker boxes of every color match by the name suffix.
            if (!name.endsWith("SHULKER_BOX")) continue;

            if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) continue;
            if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) continue;

            Inventory inv = shulker.getInventory();

            // Put into bundles inside the shulker first (respect toggle)
            if (includeBundlesInsideShulkers && bundleDepth > 0) {
                // When bundles in this box take everything, the box is saved and null is returned.
                stack = tryPutInBundlesInInventory(inv, stack, bundleDepth);
                if (isEmpty(stack)) {
                    try {
                        bsm.setBlockState(shulker);
                        boxItem.setItemMeta(bsm);
                        player.getInventory().setItem(slot, boxItem);
                    } catch (Throwable ignored) { }
                    return null;
                }
            }

            // addItem returns the items that did not fit; the box is saved either way, since part
            // of the stack may have gone in.
            Map<Integer, ItemStack> left = inv.addItem(stack);

            bsm.setBlockState(shulker);
            boxItem.setItemMeta(bsm);
            player.getInventory().setItem(slot, boxItem);

            if (left == null || left.isEmpty()) return null;

            // The first non-empty leftover is carried to the next box.
            ItemStack still = null;
            for (ItemStack v : left.values()) {
                if (!isEmpty(v)) { still = v; break; }
            }
            if (still == null) return null;

            stack = still;
        }

        return stack;
    }

    /**
     * Removes one seed or plant using the auto-plant container rules and depth.
     */
    private boolean takeOneFromInventory(Player player, Material type) {
        if (player == null || type == null) return false;
        return removeMaterialFromInventoryAndShulkers(player.getInventory(), type, 1, autoPlantUseShulkers, autoPlantUseBundles, autoPlantBundleMaxDepth);
    }

    // ---------------------------------------------------------------------------------------------
    // Furnaces

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBurn(FurnaceBurnEvent e) {
        // Replaces a furnace burn with an instant cook: the burn time is cached, the burn is
        // cancelled, and the cook runs on the furnace's region.
        Block block = e.getBlock();
        if (!isInstantSmeltingEnabled(block.getType())) return;

        long key = blockKey(block);
        // Burn and smelt events for the same furnace share one lock, so only one instant cook is
        // pending per furnace.
        if (!smeltLocks.add(key)) return;

        // Cache fuel ticks
        ItemStack fuelItem = e.getFuel();
        int burnTicks = e.getBurnTime();
        // The burn time reported for a fuel type is remembered, so later cooks can count stacks of
        // that fuel even in safe fuel mode.
        if (!isEmpty(fuelItem) && burnTicks > 0) fuelTicksCache.put(fuelItem.getType(), burnTicks);

        // Cancelling stops vanilla from using the fuel item; instantCookAll spends fuel itself
        // through spendFuelTicks.
        e.setCancelled(true);

        Location at = block.getLocation();
        // The burn time and fuel type go to instantCookAll so the fuel in the slot can be valued
        // from this event.
        Bukkit.getRegionScheduler().run(this, at, t -> {
            try {
                instantCookAll(block, null, burnTicks, isEmpty(fuelItem) ? null : fuelItem.getType());
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                smeltLocks.remove(key);
            }
        });
    }

    /**
     * Handles the start of a smelt: the total cook time is kept at least the vanilla default, and
     * the whole input is then cooked at once on the furnace's region.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStartSmelt(FurnaceStartSmeltEvent e) {
        Block block = e.getBlock();
        if (!isInstantSmeltingEnabled(block.getType())) return;

        long key = blockKey(block);
        if (!smeltLocks.add(key)) return;

        CookingRecipe<?> recipe = e.getRecipe();

        // Default cook time is 200 ticks for a furnace and 100 for a smoker or blast furnace.
        int defaultCook = (block.getType() == Material.FURNACE) ? 200 : 100;
        int cook = defaultCook;

        if (recipe != null) {
            int ct;
            try {
                ct = recipe.getCookingTime();
            } catch (Throwable ignored) {
                ct = 0;
            }

            if (ct > 0) cook = ct;

            // A recipe shorter than the default is raised to it, so fast custom recipes still cost
            // the normal fuel per item.
            if (cook < defaultCook) cook = defaultCook;
        }

        try {
            e.setTotalCookTime(cook);
        } catch (Throwable ignored) { }

        Location at = block.getLocation();
        Bukkit.getRegionScheduler().run(this, at, t -> {
            try {
                // No burn time is passed (-1), so fuel value comes from the cache or the guess
                // table.
                instantCookAll(block, recipe, -1, null);
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                smeltLocks.remove(key);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Brewing

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBrewingStart(BrewingStartEvent e) {
        if (!instantBrewing) return;

        // Set to 1 tick (effectively instant)
        e.setBrewingTime(1);
    }

    // ---------------------------------------------------------------------------------------------
    // Campfire

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCampfireStart(CampfireStartEvent e) {
        if (!instantCampfire) return;

        // 1 tick total cook time => effectively instant
        e.setTotalCookTime(1);
    }

    /**
     * Cooks as many input items as fuel and output space allow in one step, spends the matching
     * fuel, and writes output, input, burn time and progress back.
     */
    private void instantCookAll(Block block, CookingRecipe<?> knownRecipe, int burnTimeFromEvent, Material eventFuelType) {
        if (!(block.getState() instanceof Furnace furnaceState)) return;

        // Changes go to the snapshot inventory and state, which are written together by the final
        // update call.
        FurnaceInventory inv = furnaceState.getSnapshotInventory();
        ItemStack input = inv.getSmelting();
        ItemStack fuel = inv.getFuel();
        ItemStack output = inv.getResult();

        if (isEmpty(input)) return;

        Material blockType = block.getType();
        if (!isInstantSmeltingEnabled(blockType)) return;

        // The event's recipe is used when given; otherwise the first cooking recipe of the block's
        // kind that accepts the input is searched.
        CookingRecipe<?> recipe = knownRecipe != null ? knownRecipe : findRecipe(blockType, input);
        if (recipe == null) return;

        ItemStack resultPerItem = recipe.getResult();
        if (isEmpty(resultPerItem)) return;
        // An output slot holding a different item blocks cooking.
        if (!isEmpty(output) && !output.isSimilar(resultPerItem)) return;

        int defaultCook = (blockType == Material.FURNACE) ? 200 : 100;
        int cookTotal = recipe.getCookingTime();
        if (cookTotal <= 0) cookTotal = defaultCook;
        // 不允许小于原版时长
        if (cookTotal < defaultCook) cookTotal = defaultCook;

        // 可用燃料 ticks（含原版燃烧时间 + 燃料物品估算/缓存）
        int burnLeft = Math.max(0, furnaceState.getBurnTime());
        // Available fuel is the current burn time plus every fuel item at its per-item value.
        long totalFuelTicks = burnLeft;

        int perFuelTicks = 0;
        if (!isEmpty(fuel)) {
            Material fuelType = fuel.getType();
            // Example: 3 coal at 1600 ticks each adds 4800 ticks to the remaining burn.
            perFuelTicks = getPerFuelTicks(fuelType, burnTimeFromEvent, eventFuelType);
            if (perFuelTicks > 0) {
                totalFuelTicks += (long) perFuelTicks * fuel.getAmount();
            }
        }

        // No known fuel value means no cooking; the furnace is left as it was.
        if (totalFuelTicks <= 0) return;

        int inputCount = input.getAmount();
        int outAmt = isEmpty(output) ? 0 : output.getAmount();
        int outMax = resultPerItem.getMaxStackSize();

        // 输出可用空间 -> 最多能做多少个
        int perInputOut = Math.max(1, resultPerItem.getAmount());
        // Example: 50 of 64 output slots used with one result per input gives room for 14 items.
        int outFree = outMax - outAmt;
        int maxByOutput = outFree / perInputOut;
        if (maxByOutput <= 0) return;

        // An item already partly cooked needs only the rest of its time; a progress at or past the
        // total counts a full cook.
        int cookProgress = Math.max(0, furnaceState.getCookTime());
        int ticksLeftFirst = cookTotal - cookProgress;
        if (ticksLeftFirst <= 0) ticksLeftFirst = cookTotal;

        // The count is capped by input and output room before fuel is checked.
        int maxPossible = Math.min(inputCount, maxByOutput);

        // 最多能做多少个：第 i 个需要 base = ticksLeftFirst + (i-1)*cookTotal，缩放后 scaled
        int toCook = 0;
        // Item i costs the first remainder plus i-1 full cooks, scaled. Example: furnace 200,
        // progress 50, multiplier 2, 1600 fuel: costs 300, 700, 1100, 1500, 1900, so four items
        // cook.
        for (int i = 1; i <= maxPossible; i++) {
            long baseTicks = ticksLeftFirst + (long) (i - 1) * cookTotal;
            long scaledTicks = scaleTicks(baseTicks);
            if (scaledTicks <= totalFuelTicks) toCook = i;
            else break;
        }

        if (toCook <= 0) return;

        // 实际需要燃料 ticks（用于真正扣除）
        long baseNeeded = ticksLeftFirst + (long) (toCook - 1) * cookTotal;
        // Fuel is spent for exactly the items cooked, using the same scaling as the loop.
        long ticksNeededScaled = scaleTicks(baseNeeded);

        // 按 ticksNeededScaled 精确扣除燃料 ticks
        spendFuelTicks(furnaceState, inv, ticksNeededScaled);

        // 输出
        int produced = toCook * perInputOut;
        // An empty output gets a clone of the recipe result with the produced amount.
        if (isEmpty(output)) {
            ItemStack newOut = resultPerItem.clone();
            newOut.setAmount(produced);
            inv.setResult(newOut);
        } else {
            output.setAmount(output.getAmount() + produced);
            inv.setResult(output);
        }

        // 输入
        if (input.getAmount() == toCook) {
            inv.setSmelting(null);
        } else {
            input.setAmount(input.getAmount() - toCook);
            inv.setSmelting(input);
        }

        // Progress is reset since every counted item is finished, and update(true, false) writes
        // the state without physics.
        furnaceState.setCookTime((short) 0);
        furnaceState.update(true, false);
    }

    /**
     * Scales a tick count by the fuel multiplier and rounds up. Example: 150 ticks at 1.5 gives
     * 225 and 1 tick at 0.01 gives 1.
     */
    private long scaleTicks(long baseTicks) {
        if (baseTicks <= 0) return 0L;
        double scaled = baseTicks * fuelCostMultiplier;
        if (scaled <= 0.0) return 0L;
        return (long) Math.ceil(scaled);
    }

    /**
     * Fuel value per item: the event's burn time when the fuel matches the event, else the cache,
     * else 0 in safe mode or the guess table.
     */
    private int getPerFuelTicks(Material fuelType, int burnTimeFromEvent, Material eventFuelType) {
        if (fuelType == null) return 0;

        if (burnTimeFromEvent > 0 && eventFuelType != null && eventFuelType == fuelType) {
            return burnTimeFromEvent;
        }

        Integer cached = fuelTicksCache.get(fuelType);
        if (cached != null && cached > 0) {
            return cached;
        }

        if (safeFuelMode) return 0;
        return guessFuelTicks(fuelType);
    }

    /**
     * Fallback values for common fuels when safe mode is off and nothing is cached; any other fuel
     * counts as 300 ticks.
     */
    private int guessFuelTicks(Material m) {
        if (m == Material.LAVA_BUCKET) return 20000;
        if (m == Material.COAL || m == Material.CHARCOAL) return 1600;
        if (m == Material.COAL_BLOCK) return 16000;
        if (m == Material.BLAZE_ROD) return 2400;
        if (m == Material.DRIED_KELP_BLOCK) return 4000;

        try {
            // isFuel decides the 300-tick fallback; non-fuels count as zero.
            if (m.isFuel()) return 300;
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Takes ticks from the current burn time first, then consumes fuel items one at a time,
     * leaving any unused part of the last item as the new burn time.
     */
    private void spendFuelTicks(Furnace furnaceState, FurnaceInventory inv, long ticksNeededScaled) {
        long remaining = Math.max(0L, ticksNeededScaled);

        int burnLeft = Math.max(0, furnaceState.getBurnTime());
        // Enough burn time left means no fuel item is touched.
        if (burnLeft >= remaining) {
            furnaceState.setBurnTime((short) (burnLeft - remaining));
            return;
        }

        // The burn time is used up completely before any fuel item is consumed.
        remaining -= burnLeft;
        furnaceState.setBurnTime((short) 0);

        // 剩余燃烧时间不够：逐个消耗燃料物品，多出的部分作为新的剩余燃烧时间
        while (remaining > 0) {
            ItemStack fuel = inv.getFuel();
            if (isEmpty(fuel)) break;

            Material type = fuel.getType();
            // Only the cache and the guess table price fuel here; the event's burn time is not
            // passed in. A fuel with no value stops spending.
            Integer perObj = fuelTicksCache.get(type);
            int per = (perObj == null) ? 0 : perObj;

            if (per <= 0 && !safeFuelMode) per = guessFuelTicks(type);
            if (per <= 0) break; // safeFuelMode下缓存缺就不消耗

            consumeOneFuel(inv, fuel);

            // Example: 300 ticks needed and coal worth 1600 consumes one coal and leaves a burn
            // time of 1300.
            if (remaining < per) {
                int leftover = (int) (per - remaining);
                furnaceState.setBurnTime((short) clampShort(leftover));
                remaining = 0;
            } else {
                remaining -= per;
                furnaceState.setBurnTime((short) 0);
            }
        }
    }

    /**
     * The last item of a stack is replaced by its crafting remainder, so a lava bucket leaves an
     * empty bucket.
     */
    private void consumeOneFuel(FurnaceInventory inv, ItemStack fuel) {
        Material type = fuel.getType();

        if (fuel.getAmount() <= 1) {
            Material remain = type.getCraftingRemainingItem();
            if (remain != null && remain != Material.AIR) inv.setFuel(new ItemStack(remain, 1));
            else inv.setFuel(null);
        } else {
            fuel.setAmount(fuel.getAmount() - 1);
            inv.setFuel(fuel);
        }
    }

    /**
     * Walks every registered recipe and returns the first cooking recipe whose class matches the
     * block and whose input choice accepts the item.
     */
    private CookingRecipe<?> findRecipe(Material blockType, ItemStack input) {
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            if (!(r instanceof CookingRecipe<?> cr)) continue;

            if (blockType == Material.FURNACE && !(cr instanceof FurnaceRecipe)) continue;
            if (blockType == Material.SMOKER && !(cr instanceof SmokingRecipe)) continue;
            if (blockType == Material.BLAST_FURNACE && !(cr instanceof BlastingRecipe)) continue;

            try {
                if (cr.getInputChoice().test(input)) return cr;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * At LOWEST priority before trading opens, clears this player's negative gossip on adult
     * villagers whatever the flags say, and resets trades when enabled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onVillagerInteractPreOpen(PlayerInteractEntityEvent e) {
        if (e.getHand() != EquipmentSlot.HAND) return;
        if (!(e.getPlayer() instanceof Player p)) return;

        Entity clicked = e.getRightClicked();
        if (!(clicked instanceof AbstractVillager av)) return;

        // 成年村民：打开交易前，直接把该玩家的负面八卦清零（强制，不受任何开关影响）
        if (clicked instanceof Villager v) {
            try {
                if (v.isAdult()) clearNegativeVillagerGossip(v, p.getUniqueId());
            } catch (Throwable ignored) {
                // isAdult() 不可用时的兜底
                clearNegativeVillagerGossip(v, p.getUniqueId());
            }
        }

        // 交易冷却 reset（可选）
        if (!villagersResetTradeCooldown) return;

        // Trades are reset before any later handler or vanilla reads them.
        resetVillagerTrades(av);
    }

    /**
     * Handles zombie villagers that were already converting when loaded, by shortening their
     * conversion on their own scheduler.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onZombieVillagerLoadInstantCure(EntityAddToWorldEvent e) {
        if (!villagersInstantCure) return;
        if (e == null) return;

        Entity ent = e.getEntity();
        if (!(ent instanceof ZombieVillager zv)) return;

        boolean converting;
        try {
            converting = zv.isConverting();
        } catch (Throwable ignored) {
            return;
        }
        if (!converting) return;

        // 交给实体调度器处理
        try {
            zv.getScheduler().run(this, t -> tryInstantCureZombieVillager(zv, null), null);
        } catch (Throwable ignored) {
            // fallback：直接处理
            tryInstantCureZombieVillager(zv, null);
        }
    }

    /**
     * Registers the curing player and shortens the conversion of a zombie villager fed a golden
     * apple while it has weakness.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onZombieVillagerInstantCure(PlayerInteractEntityEvent e) {
        if (!villagersInstantCure) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        if (!(e.getRightClicked() instanceof ZombieVillager zv)) return;

        // 兼容右手/副手：拿金苹果就注册
        EquipmentSlot hand = e.getHand();
        if (hand == null) return;

        // The off-hand event is ignored when the main hand holds a golden apple, so one click is
        // handled once.
        if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack mainHand = p.getInventory().getItemInMainHand();
            if (!isEmpty(mainHand) && mainHand.getType() == Material.GOLDEN_APPLE) return;
        }

        ItemStack held = (hand == EquipmentSlot.HAND)
                ? p.getInventory().getItemInMainHand()
                : p.getInventory().getItemInOffHand();

        if (isEmpty(held) || held.getType() != Material.GOLDEN_APPLE) return;

        // 必须有虚弱才算原版能治疗
        try {
            // Without weakness, vanilla starts no cure, so nothing is marked; if the check itself
            // throws, the cure is marked anyway.
            if (!zv.hasPotionEffect(PotionEffectType.WEAKNESS)) return;
        } catch (Throwable ignoredError) {
            // API 不可用时：不拦截
        }

        // 先登记治疗参与者
        markZombieVillagerCureBy(zv, p.getUniqueId());

        // 下一 tick 再尝试把 conversionTime 变 1
        UUID curedBy = p.getUniqueId();
        try {
            // The shortening runs one tick later, after vanilla has started the conversion.
            zv.getScheduler().runDelayed(this, t -> tryInstantCureZombieVillager(zv, curedBy), null, 1L);
        } catch (Throwable ignored) {
            // fallback: 用区域调度器在下一 tick 尝试
            try {
                Location at = zv.getLocation();
                Bukkit.getRegionScheduler().runDelayed(this, at, t -> tryInstantCureZombieVillager(zv, curedBy), 1L);
            } catch (Throwable ignoredError) {}
        }
    }

    /**
     * After a cure, gives the curing player the cure reputation on each new villager. It runs
     * whatever the instant cure flag says.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onZombieVillagerCured(EntityTransformEvent e) {
        if (!(e.getEntity() instanceof ZombieVillager zv)) return;
        if (e.getTransformReason() != EntityTransformEvent.TransformReason.CURED) return;

        UUID curedBy = null;

        // 优先用 conversionPlayer（原版/其他插件可能已设置）
        try {
            // The conversion player comes first; the stored PDC UUID is the fallback.
            OfflinePlayer op = zv.getConversionPlayer();
            if (op != null) curedBy = op.getUniqueId();
        } catch (Throwable ignoredError) {}

        // 兜底：读 PDC 标记（我们在金苹果右键时写的）
        if (curedBy == null) {
            curedBy = getMarkedCurePlayer(zv);
        }

        if (curedBy == null) return;

        // 给新生成的 Villager 上 reputation（经实体调度器，失败则直接处理）
        for (Entity newEnt : e.getTransformedEntities()) {
            // Each villager is changed on its own scheduler, capturing the UUID for the lambda.
            if (!(newEnt instanceof Villager v)) continue;

            UUID pid = curedBy;
            try {
                v.getScheduler().run(this, t -> applyCureReputationNow(v, pid), null);
            } catch (Throwable ignored) {
                applyCureReputationNow(v, pid);
            }
        }
    }

    /**
     * For each trade with any change: uses and demand become 0, max uses becomes Integer.MAX_VALUE
     * and a positive special price becomes 0.
     */
    private void resetVillagerTrades(AbstractVillager villager) {
        if (villager == null) return;

        int count = villager.getRecipeCount();
        for (int i = 0; i < count; i++) {
            MerchantRecipe recipe = villager.getRecipe(i);
            if (recipe == null) continue;

            boolean changed = false;

            if (recipe.getUses() != 0) {
                recipe.setUses(0);
                changed = true;
            }

            if (recipe.getMaxUses() != Integer.MAX_VALUE) {
                recipe.setMaxUses(Integer.MAX_VALUE);
                changed = true;
            }

            if (recipe.getDemand() != 0) {
                recipe.setDemand(0);
                changed = true;
            }

            int special = recipe.getSpecialPrice();
            // Only price penalties are removed; negative special prices (discounts) are left as
            // they are.
            if (special > 0) {
                recipe.setSpecialPrice(0);
                changed = true;
            }

            // Each recipe is written back only when something changed.
            if (changed) villager.setRecipe(i, recipe);
        }
    }

    /**
     * If the zombie villager is still valid and converting, sets the conversion player and puts
     * the timer at 1 tick.
     */
    private void tryInstantCureZombieVillager(ZombieVillager zv, UUID curedBy) {
        if (!villagersInstantCure) return;
        if (zv == null) return;

        try {
            if (!zv.isValid()) return;
        } catch (Throwable ignored) {
            return;
        }

        boolean converting;
        try {
            converting = zv.isConverting();
        } catch (Throwable ignored) {
            return;
        }
        if (!converting) return;

        // 注册治愈者（用于治愈后满声望）
        ensureZombieVillagerConversionPlayer(zv, curedBy);

        // 倒计时直接拉到 1
        try {
            zv.setConversionTime(1);
        } catch (Throwable ignored) {}
    }

    /**
     * Stores the player in both the PDC and the conversion player, so the cure handler can find
     * them either way.
     */
    private void markZombieVillagerCureBy(ZombieVillager zv, UUID playerId) {
        if (zv == null) return;
        if (playerId == null) return;

        try {
            if (zvCurePlayerKey != null) {
                zv.getPersistentDataContainer().set(zvCurePlayerKey, PersistentDataType.STRING, playerId.toString());
            }
        } catch (Throwable ignored) {}

        try {
            zv.setConversionPlayer(Bukkit.getOfflinePlayer(playerId));
        } catch (Throwable ignored) {}
    }

    /**
     * A missing, empty or unparseable stored value returns null.
     */
    private UUID getMarkedCurePlayer(ZombieVillager zv) {
        if (zv == null) return null;
        if (zvCurePlayerKey == null) return null;

        try {
            String s = zv.getPersistentDataContainer().get(zvCurePlayerKey, PersistentDataType.STRING);
            if (s == null || s.isEmpty()) return null;
            return UUID.fromString(s);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Raises major and minor positive reputation for that player to 20 and 25 when lower, creating
     * a reputation when none exists.
     */
    private void applyCureReputationNow(Villager v, UUID pid) {
        if (v == null || pid == null) return;

        try {
            Reputation rep = v.getReputation(pid);
            if (rep == null) rep = new Reputation();

            int major = rep.getReputation(ReputationType.MAJOR_POSITIVE);
            int minor = rep.getReputation(ReputationType.MINOR_POSITIVE);

            if (major < CURE_MAJOR_POSITIVE) rep.setReputation(ReputationType.MAJOR_POSITIVE, CURE_MAJOR_POSITIVE);
            if (minor < CURE_MINOR_POSITIVE) rep.setReputation(ReputationType.MINOR_POSITIVE, CURE_MINOR_POSITIVE);

            v.setReputation(pid, rep);
        } catch (Throwable ignored) {}
    }

    /**
     * The given UUID is preferred, then the stored one; with neither, nothing is set.
     */
    private void ensureZombieVillagerConversionPlayer(ZombieVillager zv, UUID curedBy) {
        if (zv == null) return;

        UUID id = curedBy;
        if (id == null) id = getMarkedCurePlayer(zv);
        if (id == null) return;

        try {
            zv.setConversionPlayer(Bukkit.getOfflinePlayer(id));
        } catch (Throwable ignored) {}
    }

    /**
     * Returns ticks until the work window starts. Example: at world time 30000, floorMod gives
     * 6000, which lies in the window, so 1 is returned.
     */
    private long ticksUntilWork(World w) {
        long day = Math.floorMod(w.getTime(), 24000L);
        if (day >= WORK_START && day < WORK_END) return 1L; // floorMod 结果总在此范围内，即下一 tick
        return (day < WORK_START) ? (WORK_START - day) : (24000L - day + WORK_START);
    }

    /**
     * At MONITOR on every merchant open, resets trades and clears negative gossip on the
     * merchant's scheduler.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMerchantOpen(InventoryOpenEvent e) {
        if (e == null) return;

        Inventory inv = e.getInventory();
        if (inv == null || inv.getType() != InventoryType.MERCHANT) return;

        if (!(inv instanceof MerchantInventory mi)) return;

        Merchant merchant = mi.getMerchant();
        if (!(merchant instanceof AbstractVillager av)) return;

        UUID openerId = null;
        if (e.getPlayer() instanceof Player p) openerId = p.getUniqueId();

        // 开关状态在调度前捕获
        final boolean doTradeReset = villagersResetTradeCooldown;
        final UUID pid = openerId;

        try {
            // The flag is captured before scheduling, so a later reload does not change this task.
            av.getScheduler().run(this, t -> {
                if (doTradeReset) resetVillagerTrades(av);
                if (pid != null && av instanceof Villager v) clearNegativeVillagerGossip(v, pid);
            }, null);
        } catch (Throwable ignored) {
            if (doTradeReset) resetVillagerTrades(av);
            if (pid != null && av instanceof Villager v) clearNegativeVillagerGossip(v, pid);
        }
    }

    /**
     * Sets major and minor negative gossip for the player to 0, writing the reputation only when a
     * value was not already zero.
     */
    private void clearNegativeVillagerGossip(Villager v, UUID playerId) {
        if (v == null || playerId == null) return;

        try {
            Reputation rep = v.getReputation(playerId);
            if (rep == null) rep = new Reputation();

            int majorNeg = rep.getReputation(ReputationType.MAJOR_NEGATIVE);
            int minorNeg = rep.getReputation(ReputationType.MINOR_NEGATIVE);

            boolean changed = false;

            if (majorNeg != 0) {
                rep.setReputation(ReputationType.MAJOR_NEGATIVE, 0);
                changed = true;
            }
            if (minorNeg != 0) {
                rep.setReputation(ReputationType.MINOR_NEGATIVE, 0);
                changed = true;
            }

            if (changed) v.setReputation(playerId, rep);
        } catch (Throwable ignored) {}
    }

    /**
     * Picks the nearest adult jobless villager around a placed job-site block and gives it the
     * block as a potential job site.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVillagerJobSitePlaced(BlockPlaceEvent e) {
        if (!villagersInstantWorkbenchUpdate) return;

        Block placed = e.getBlockPlaced();
        if (placed == null) return;

        Material type = placed.getType();
        if (!VILLAGER_JOB_SITES.contains(type)) return;

        Villager.Profession prof = getProfessionForJobSiteBlock(type);
        if (prof == null) return;

        // The search box spans range plus 0.5 blocks each way from the block center. Example:
        // range 1 searches 1.5 blocks each way.
        int range = Math.max(0, villagersInstantWorkbenchRange);
        Location center = placed.getLocation().add(0.5, 0.5, 0.5);

        final double r = range + 0.5;
        Collection<Entity> nearby;
        try {
            // The filter keeps adult villagers with profession NONE only.
            nearby = placed.getWorld().getNearbyEntities(center, r, r, r, ent -> {
                if (!(ent instanceof Villager v)) return false;
                if (!v.isAdult()) return false;
                if (v.getProfession() != Villager.Profession.NONE) return false;
                return true;
            });
        } catch (Throwable ignored) {
            return;
        }
        if (nearby == null || nearby.isEmpty()) return;

        // 只选最近 1 个村民
        Villager target = null;
        // The lowest squared distance to the block center wins; on a tie the first one found is
        // kept.
        double best = Double.MAX_VALUE;
        for (Entity ent : nearby) {
            Villager v = (Villager) ent;
            double d = v.getLocation().distanceSquared(center);
            if (d < best) { best = d; target = v; }
        }
        if (target == null) return;

        Location jobSiteLoc = placed.getLocation();
        Villager fv = target;

        // The delay from ticksUntilWork is 1 tick with the current window constants.
        long delay = ticksUntilWork(placed.getWorld());

        try {
            fv.getScheduler().runDelayed(this,
                    t -> tryAssignVillagerJobClean(fv, prof, jobSiteLoc),
                    null,
                    delay
            );
        } catch (Throwable ignored) {
            // fallback：直接分配
            tryAssignVillagerJobClean(fv, prof, jobSiteLoc);
        }
    }

    /**
     * Every check is repeated when the task runs, because the villager may have changed or been
     * removed in the meantime.
     */
    private void tryAssignVillagerJobClean(Villager v, Villager.Profession prof, Location jobSiteLoc) {
        if (!villagersInstantWorkbenchUpdate) return;
        if (v == null || prof == null || jobSiteLoc == null) return;
        if (!v.isValid()) return;
        if (!v.isAdult()) return;
        if (v.getProfession() != Villager.Profession.NONE) return;

        // 只写 POTENTIAL_JOB_SITE
        try { v.setMemory(MemoryKey.POTENTIAL_JOB_SITE, jobSiteLoc); } catch (Throwable ignored) {}
    }

    /**
     * Maps each job-site block to its profession; types outside the table return null.
     */
    private Villager.Profession getProfessionForJobSiteBlock(Material type) {
        if (type == null) return null;
        return switch (type) {
            case BLAST_FURNACE -> Villager.Profession.ARMORER;
            case SMOKER -> Villager.Profession.BUTCHER;
            case CARTOGRAPHY_TABLE -> Villager.Profession.CARTOGRAPHER;
            case BREWING_STAND -> Villager.Profession.CLERIC;
            case COMPOSTER -> Villager.Profession.FARMER;
            case BARREL -> Villager.Profession.FISHERMAN;
            case FLETCHING_TABLE -> Villager.Profession.FLETCHER;
            case CAULDRON -> Villager.Profession.LEATHERWORKER;
            case LECTERN -> Villager.Profession.LIBRARIAN;
            case LOOM -> Villager.Profession.SHEPHERD;
            case SMITHING_TABLE -> Villager.Profession.TOOLSMITH;
            case GRINDSTONE -> Villager.Profession.WEAPONSMITH;
            case STONECUTTER -> Villager.Profession.MASON;
            default -> null;
        };
    }


    /**
     * Null, any air type and amounts of zero or less all count as empty.
     */
    private boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /**
     * Keeps a value within 0..Short.MAX_VALUE before it is cast to short for burn time.
     */
    private int clampShort(int v) {
        if (v < 0) return 0;
        if (v > Short.MAX_VALUE) return Short.MAX_VALUE;
        return v;
    }

    private int clampInt(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /**
     * Packs x and z into 26 bits each and y into 12 bits, then mixes in the world UUID. Example: x
     * 1, y 64, z 2 gives (1<<38)|(2<<12)|64 before mixing.
     */
    private long blockKey(org.bukkit.block.Block b) {
        long x = b.getX() & 0x3FFFFFFL;
        long y = b.getY() & 0xFFFL;
        long z = b.getZ() & 0x3FFFFFFL;
        long pos = (x << 38) | (z << 12) | y;
        return pos ^ b.getWorld().getUID().getMostSignificantBits() ^ b.getWorld().getUID().getLeastSignificantBits();
    }

    ////  bulk crafting with shift held


    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRecipeBookBulkCraft(PlayerRecipeBookClickEvent e) {
        // Replaces a shift-click on the recipe book with bulk crafting when the grid already holds
        // a full stack of matching ingredients.
        if (!bulkCrafting) return;
        if (e == null) return;

        // Only the make-all variant of the click, sent with shift held, is handled.
        if (!e.isMakeAll()) return;

        Player p = e.getPlayer();
        if (p == null) return;

        InventoryType viewType;
        try {
            viewType = p.getOpenInventory().getType();
        } catch (Throwable ignored) {
            return;
        }

        // Only the player's own 2x2 grid and the crafting table are supported.
        if (viewType != InventoryType.CRAFTING && viewType != InventoryType.WORKBENCH) return;

        CraftingInventory crafting;
        try {
            if (!(p.getOpenInventory().getTopInventory() instanceof CraftingInventory found)) return;
            crafting = found;
        } catch (Throwable ignored) {
            return;
        }

        // At least one grid stack must be full, so the bulk craft only runs after the grid has
        // been filled.
        if (!matrixHasAnyFullStack(crafting.getMatrix())) return;

        NamespacedKey key;
        try {
            key = e.getRecipe();
        } catch (Throwable ignored) {
            return;
        }
        if (key == null) return;

        Recipe recipe;
        try {
            recipe = Bukkit.getRecipe(key);
        } catch (Throwable ignored) {
            return;
        }
        if (recipe == null) return;
        // Only shaped and shapeless recipes are handled; other kinds leave the click to vanilla.
        if (!(recipe instanceof ShapedRecipe) && !(recipe instanceof ShapelessRecipe)) return;

        // Every item in the grid must fit some ingredient of the recipe, or the click is left to
        // vanilla.
        if (!matrixLooksCompatibleWithRecipe(crafting.getMatrix(), recipe, viewType)) return;

        // The click is cancelled before scheduling, so vanilla does not move items into the grid.
        e.setCancelled(true);

        try {
            // The craft runs one tick later on the player's scheduler.
            p.getScheduler().runDelayed(this, t -> tryBulkCraftNow(p, recipe, viewType), null, 1L);
        } catch (Throwable ignored) {
            tryBulkCraftNow(p, recipe, viewType);
        }
    }

    ///// shulker crafting

    private ItemStack deepCloneItemForContainers(ItemStack in, boolean useShulkers, boolean useBundles, int bundleDepth) {
        // Clones an item and rebuilds any bundle or shulker contents from clones, so changes to
        // the working copy do not reach the live item.
        if (in == null) return null;

        ItemStack out = in.clone();
        if (isEmpty(out)) return out;

        // Bundle contents get depth minus one; shulker contents keep the same depth.
        if (useBundles && bundleDepth > 0 && isBundleItem(out)) {
            try {
                BundleMeta bm = (BundleMeta) out.getItemMeta();
                if (bm != null) {
                    List<ItemStack> items = bm.getItems();
                    List<ItemStack> newItems = new ArrayList<>(items == null ? 0 : items.size());
                    if (items != null) {
                        for (ItemStack it : items) {
                            if (it == null) continue;
                            newItems.add(deepCloneItemForContainers(it, useShulkers, useBundles, bundleDepth - 1));
                        }
                    }
                    bm.setItems(newItems);
                    out.setItemMeta(bm);
                }
            } catch (Throwable ignored) {}
            return out;
        }

        if (useShulkers && isShulkerBoxItem(out)) {
            try {
                if (out.getItemMeta() instanceof BlockStateMeta bsm) {
                    if (bsm.getBlockState() instanceof ShulkerBox shulker) {
                        Inventory inv = shulker.getInventory();
                        ItemStack[] c = inv.getContents();
                        ItemStack[] nc = new ItemStack[c == null ? 0 : c.length];
                        if (c != null) {
                            for (int i = 0; i < c.length; i++) {
                                // Contents of a shulker inside a bundle use the bundle's remaining
                                // depth.
                                nc[i] = deepCloneItemForContainers(c[i], useShulkers, useBundles, bundleDepth);
                            }
                        }
                        inv.setContents(nc);
                        bsm.setBlockState(shulker);
                        out.setItemMeta(bsm);
                    }
                }
            } catch (Throwable ignored) {}
        }

        return out;
    }

    /**
     * Clones every slot with deepCloneItemForContainers, keeping nulls as nulls.
     */
    private ItemStack[] deepCloneStorageContents(ItemStack[] in, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (in == null) return new ItemStack[0];
        ItemStack[] out = new ItemStack[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = deepCloneItemForContainers(in[i], useShulkers, useBundles, bundleDepth);
        }
        return out;
    }

    /**
     * Counts one crafting remainder item for the used item, such as an empty bucket for a milk
     * bucket.
     */
    private void addCraftingRemainingItem(ItemStack usedOne, Map<Material, Integer> remainingItems) {
        if (isEmpty(usedOne)) return;
        if (remainingItems == null) return;
        Material used = usedOne.getType();
        Material rem = null;
        try { rem = used.getCraftingRemainingItem(); } catch (Throwable ignored) { rem = null; }
        if (rem != null && !rem.isAir()) {
            remainingItems.merge(rem, 1, Integer::sum);
        }
    }

    /**
     * Takes one from the stack at idx, records its remainder, and clears the slot when it was a
     * single item.
     */
    private boolean consumeOneFromStack(ItemStack[] items, int idx, Map<Material, Integer> remainingItems) {
        ItemStack it = items[idx];
        if (isEmpty(it)) return false;
        addCraftingRemainingItem(it, remainingItems);
        int amt = it.getAmount();
        if (amt <= 1) items[idx] = null;
        else { it.setAmount(amt - 1); items[idx] = it; }
        return true;
    }

    /**
     * Finds the first item in the bundle that the choice accepts, descending into nested bundles
     * and shulker boxes, removes one, and writes every changed level back.
     */
    private boolean takeOneFromBundleForChoice(ItemStack bundleItem, org.bukkit.inventory.RecipeChoice need, Map<Material, Integer> remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (!isBundleItem(bundleItem)) return false;
        if (!useBundles || bundleDepth <= 0) return false;

        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return false;

        List<ItemStack> items;
        try { items = bm.getItems(); } catch (Throwable ignored) { return false; }
        if (items == null || items.isEmpty()) return false;

        for (int i = 0; i < items.size(); i++) {
            ItemStack inside = items.get(i);
            if (isEmpty(inside)) continue;

            boolean match = false;
            try { match = need.test(inside); } catch (Throwable ignored) { match = false; }

            if (match) {
                addCraftingRemainingItem(inside, remainingItems);
                int amt = inside.getAmount();
                if (amt <= 1) items.remove(i);
                else { inside.setAmount(amt - 1); items.set(i, inside); }
                try {
                    bm.setItems(items);
                    bundleItem.setItemMeta(bm);
                } catch (Throwable ignored) {}
                return true;
            }

            // Nested bundles take depth minus one and are written back into the outer list after a
            // take.
            if (useBundles && bundleDepth > 1 && isBundleItem(inside)) {
                if (takeOneFromBundleForChoice(inside, need, remainingItems, useShulkers, useBundles, bundleDepth - 1)) {
                    items.set(i, inside);
                    try {
                        bm.setItems(items);
                        bundleItem.setItemMeta(bm);
                    } catch (Throwable ignored) {}
                    return true;
                }
            }

            // A shulker inside a bundle keeps the bundle's depth.
            if (useShulkers && isShulkerBoxItem(inside)) {
                if (takeOneFromShulkerForChoice(inside, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    items.set(i, inside);
                    try {
                        bm.setItems(items);
                        bundleItem.setItemMeta(bm);
                    } catch (Throwable ignored) {}
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches a shulker box's slots, and bundles inside them, for one matching item and saves the
     * changed box.
     */
    private boolean takeOneFromShulkerForChoice(ItemStack boxItem, org.bukkit.inventory.RecipeChoice need, Map<Material, Integer> remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (!useShulkers) return false;
        if (!isShulkerBoxItem(boxItem)) return false;
        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return false;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return false;

        Inventory inv = shulker.getInventory();
        int size = inv.getSize();
        for (int slot = 0; slot < size; slot++) {
            ItemStack it = inv.getItem(slot);
            if (isEmpty(it)) continue;

            boolean match = false;
            try { match = need.test(it); } catch (Throwable ignored) { match = false; }

            if (match) {
                addCraftingRemainingItem(it, remainingItems);
                int amt = it.getAmount();
                if (amt <= 1) inv.setItem(slot, null);
                else { it.setAmount(amt - 1); inv.setItem(slot, it); }
                try {
                    bsm.setBlockState(shulker);
                    boxItem.setItemMeta(bsm);
                } catch (Throwable ignored) {}
                return true;
            }

            // Bundles inside the box use the same depth as the box.
            if (useBundles && bundleDepth > 0 && isBundleItem(it)) {
                if (takeOneFromBundleForChoice(it, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    inv.setItem(slot, it);
                    try {
                        bsm.setBlockState(shulker);
                        boxItem.setItemMeta(bsm);
                    } catch (Throwable ignored) {}
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes one matching item from storage, checking each slot as a direct match, then inside a
     * bundle, then inside a shulker box.
     */
    private boolean takeOneFromStorageDeep(ItemStack[] storage, org.bukkit.inventory.RecipeChoice need, Map<Material, Integer> remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (storage == null) return false;
        for (int i = 0; i < storage.length; i++) {
            ItemStack it = storage[i];
            if (isEmpty(it)) continue;

            boolean match = false;
            try { match = need.test(it); } catch (Throwable ignored) { match = false; }

            if (match) return consumeOneFromStack(storage, i, remainingItems);

            if (useBundles && bundleDepth > 0 && isBundleItem(it)) {
                if (takeOneFromBundleForChoice(it, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    storage[i] = it;
                    return true;
                }
            }

            if (useShulkers && isShulkerBoxItem(it)) {
                if (takeOneFromShulkerForChoice(it, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    storage[i] = it;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Repeats the recipe until one ingredient runs out, working on copies of the grid and storage,
     * then writes them back and gives every result at once.
     */
    private void tryBulkCraftNow(Player player, Recipe recipe, InventoryType viewType) {
        if (!bulkCrafting) return;
        if (player == null) return;
        if (recipe == null) return;

        CraftingInventory crafting;
        try {
            if (player.getOpenInventory() == null) return;
            // The open view must still be the same type as when the click happened.
            if (player.getOpenInventory().getType() != viewType) return;
            if (!(player.getOpenInventory().getTopInventory() instanceof CraftingInventory found)) return;
            crafting = found;
        } catch (Throwable ignored) {
            return;
        }

        List<org.bukkit.inventory.RecipeChoice> needs = buildNeeds(recipe, viewType);
        if (needs == null || needs.isEmpty()) return;

        ItemStack resultProto;
        try { resultProto = recipe.getResult(); } catch (Throwable ignored) { return; }
        if (isEmpty(resultProto)) return;

        final boolean useShulkers = bulkCraftingUseShulkers;
        final boolean useBundles = bulkCraftingUseBundles;
        final int bundleDepth = bulkCraftingBundleMaxDepth;

        PlayerInventory inv = player.getInventory();

        // Storage is deep-cloned so taking from nested bundles and boxes changes only the working
        // copy.
        ItemStack[] matrix = cloneItems(crafting.getMatrix());
        ItemStack[] storage = deepCloneStorageContents(inv.getStorageContents(), useShulkers, useBundles, bundleDepth);

        int crafts = 0;
        java.util.Map<Material, Integer> remainingItems = new java.util.HashMap<>();
        // These hold the state before the current craft and are what is written back after the
        // loop.
        ItemStack[] matrixBefore = matrix, storageBefore = storage;
        java.util.Map<Material, Integer> remainingBefore = remainingItems;

        outer:
        while (crafts < BULK_CRAFT_MAX_CRAFTS) {
            // A snapshot is taken before every craft, so a craft that fails partway leaves nothing
            // taken.
            matrixBefore = cloneItems(matrix);
            storageBefore = deepCloneStorageContents(storage, useShulkers, useBundles, bundleDepth);
            remainingBefore = new java.util.HashMap<>(remainingItems);
            boolean ok = true;
            for (var need : needs) {
                // A null ingredient ends crafting.
                if (need == null) { ok = false; break outer; }

                boolean took = false;

                // Ingredients come from the grid first, one item per recipe slot.
                for (int i = 0; i < matrix.length; i++) {
                    ItemStack it = matrix[i];
                    if (isEmpty(it)) continue;

                    boolean match = false;
                    try { match = need.test(it); } catch (Throwable ignored) { match = false; }

                    if (match) {
                        took = consumeOneFromStack(matrix, i, remainingItems);
                        break;
                    }
                }

                // Missing grid items come from the inventory, including nested containers.
                if (took) continue;

                // A missing ingredient ends the loop, and the snapshot undoes that craft.
                if (!takeOneFromStorageDeep(storage, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    ok = false;
                    break outer;
                }
            }

            if (!ok) break;
            crafts++;
        }

        // the craft the loop stopped in takes nothing
        matrix = matrixBefore;
        storage = storageBefore;
        remainingItems = remainingBefore;

        if (crafts <= 0) return;

        try {
            crafting.setMatrix(matrix);
            crafting.setResult(null);
        } catch (Throwable ignored) {}

        try { inv.setStorageContents(storage); } catch (Throwable ignored) {}

        // Example: 10 crafts of a recipe making 4 give 40 items, in stacks of at most the max
        // stack size.
        int perCraft = Math.max(1, resultProto.getAmount());
        int totalResult = crafts * perCraft;
        giveOrDropStackedAtFeet(player, resultProto.clone(), totalResult);

        // Crafting remainders, such as empty buckets, are given after the results.
        for (var ent : remainingItems.entrySet()) {
            Material m = ent.getKey();
            int amt = ent.getValue();
            if (m == null || amt <= 0) continue;
            giveOrDropStackedAtFeet(player, new ItemStack(m, 1), amt);
        }

        try { player.updateInventory(); } catch (Throwable ignored) {}
    }

    /**
     * Drop point half a block inside and 1.1 above the block under the player's feet, or above the
     * feet block when the one below is air.
     */
    private Location getFeetDropLocation(Player p) {
        if (p == null) return null;
        Location l = p.getLocation();
        if (l == null) return null;
        Block feet = l.getBlock();
        Block base = feet == null ? null : feet.getRelative(BlockFace.DOWN);
        if (base == null || base.getType().isAir()) base = feet;
        if (base == null) return l;
        return base.getLocation().add(0.5, 1.1, 0.5);
    }

    /**
     * Drops without velocity so the item stays where placed; dropItemNaturally is used only if
     * that fails.
     */
    private void dropItemNeatly(World w, Location loc, ItemStack st) {
        if (w == null || loc == null) return;
        if (isEmpty(st)) return;
        try {
            Item ent = w.dropItem(loc, st);
            ent.setVelocity(new Vector(0, 0, 0));
        } catch (Throwable ignored) {
            try { w.dropItemNaturally(loc, st); } catch (Throwable ignored2) {}
        }
    }

    /**
     * Gives the amount in stacks of at most the max stack size; whatever does not fit lands at the
     * feet.
     */
    private void giveOrDropStackedAtFeet(Player player, ItemStack proto, int totalAmount) {
        if (player == null) return;
        if (isEmpty(proto)) return;
        if (totalAmount <= 0) return;

        Location dropLoc = getFeetDropLocation(player);
        if (dropLoc == null) dropLoc = player.getLocation();

        ItemStack one = proto.clone();
        one.setAmount(1);
        int max = one.getMaxStackSize();

        int remaining = totalAmount;
        while (remaining > 0) {
            int take = Math.min(max, remaining);
            ItemStack stack = one.clone();
            stack.setAmount(take);

            Map<Integer, ItemStack> left;
            try {
                left = player.getInventory().addItem(stack);
            } catch (Throwable ignored) {
                left = null;
            }

            if (left != null && !left.isEmpty()) {
                World w = player.getWorld();
                for (var lf : left.values()) {
                    if (isEmpty(lf)) continue;
                    dropItemNeatly(w, dropLoc, lf);
                }
            }

            remaining -= take;
        }
    }

    /**
     * True when any grid slot holds a full stack of its item.
     */
    private boolean matrixHasAnyFullStack(ItemStack[] matrix) {
        if (matrix == null) return false;
        for (ItemStack it : matrix) {
            if (isEmpty(it)) continue;
            if (it.getAmount() >= it.getMaxStackSize()) return true;
        }
        return false;
    }

    /**
     * Each non-empty grid item must be accepted by at least one ingredient choice of the recipe.
     */
    private boolean matrixLooksCompatibleWithRecipe(ItemStack[] matrix, Recipe recipe, InventoryType viewType) {
        if (matrix == null) return false;

        List<org.bukkit.inventory.RecipeChoice> needs = buildNeeds(recipe, viewType);
        if (needs == null || needs.isEmpty()) return false;

        for (ItemStack it : matrix) {
            if (isEmpty(it)) continue;

            boolean ok = false;
            for (var c : needs) {
                try {
                    if (c != null && c.test(it)) { ok = true; break; }
                } catch (Throwable ignored) {}
            }
            if (!ok) return false;
        }

        return true;
    }

    /**
     * Lists one ingredient choice per filled recipe slot, or null when the recipe does not fit the
     * grid.
     */
    private List<org.bukkit.inventory.RecipeChoice> buildNeeds(Recipe recipe, InventoryType viewType) {
        if (recipe == null) return null;

        // The player's inventory grid is 2x2, while a crafting table is 3x3.
        int gridSize = (viewType == InventoryType.WORKBENCH) ? 3 : 2;
        int maxSlots = gridSize * gridSize;

        if (recipe instanceof ShapelessRecipe sl) {
            List<org.bukkit.inventory.RecipeChoice> list;
            try {
                list = sl.getChoiceList();
            } catch (Throwable ignored) {
                return null;
            }
            if (list == null) return null;
            // A shapeless recipe with more ingredients than grid slots cannot be made here.
            if (list.size() > maxSlots) return null;

            List<org.bukkit.inventory.RecipeChoice> out = new ArrayList<>(list.size());
            for (var c : list) if (c != null) out.add(c);
            return out;
        }

        if (recipe instanceof ShapedRecipe sr) {
            String[] shape;
            Map<Character, org.bukkit.inventory.RecipeChoice> map;
            try {
                shape = sr.getShape();
                map = sr.getChoiceMap();
            } catch (Throwable ignored) {
                return null;
            }

            if (shape == null || map == null) return null;

            // The bounding box of non-space cells is found first, so blank rows and columns around
            // the shape do not count.
            int minRow = 999, maxRow = -1, minCol = 999, maxCol = -1;

            for (int r = 0; r < shape.length; r++) {
                String row = shape[r];
                if (row == null) continue;
                for (int c = 0; c < row.length(); c++) {
                    char ch = row.charAt(c);
                    if (ch == ' ') continue;
                    minRow = Math.min(minRow, r);
                    maxRow = Math.max(maxRow, r);
                    minCol = Math.min(minCol, c);
                    maxCol = Math.max(maxCol, c);
                }
            }

            // Example: a 3-by-1 shape does not fit the 2x2 grid and returns null.
            if (maxRow >= 0) {
                int h = (maxRow - minRow) + 1;
                int w = (maxCol - minCol) + 1;
                if (h > gridSize || w > gridSize) return null;
            }

            List<org.bukkit.inventory.RecipeChoice> out = new ArrayList<>(9);

            // Every non-space character adds its choice; a character without a choice makes the
            // recipe unusable.
            for (String row : shape) {
                if (row == null) continue;
                for (int c = 0; c < row.length(); c++) {
                    char ch = row.charAt(c);
                    if (ch == ' ') continue;
                    var choice = map.get(ch);
                    if (choice == null) return null;
                    out.add(choice);
                }
            }

            if (out.size() > maxSlots) return null;
            return out;
        }

        return null;
    }

    // Gives the items in stacks of at most the max stack size; whatever does not fit is dropped at the player.
    private void giveOrDropStacked(Player player, ItemStack proto, int totalAmount) {
        if (player == null) return;
        if (isEmpty(proto)) return;
        if (totalAmount <= 0) return;
        ItemStack one = proto.clone();
        one.setAmount(1);
        final int max = one.getMaxStackSize();
        int remaining = totalAmount;
        while (remaining > 0) {
            int take = Math.min(max, remaining);
            ItemStack stack = one.clone();
            stack.setAmount(take);
            Map<Integer, ItemStack> left;
            try {
                left = player.getInventory().addItem(stack);
            } catch (Throwable ignored) {
                left = null;
            }
            if (left != null && !left.isEmpty()) {
                World w = player.getWorld();
                Location loc = player.getLocation();
                for (ItemStack lf : left.values()) {
                    if (isEmpty(lf)) continue;
                    try {
                        w.dropItemNaturally(loc, lf);
                    } catch (Throwable ignored) {
                    }
                }
            }
            remaining -= take;
        }
    }

    /**
     * Clones each non-null stack; a null array becomes an empty one.
     */
    private ItemStack[] cloneItems(ItemStack[] in) {
        if (in == null) return new ItemStack[0];
        ItemStack[] out = new ItemStack[in.length];
        for (int i = 0; i < in.length; i++) {
            ItemStack it = in[i];
            out[i] = (it == null) ? null : it.clone();
        }
        return out;
    }

    /**
     * When a player right-clicks with sea pickles, tops up the target pickle block to four pickles
     * from the inventory. The event is not cancelled, so the normal placement runs first.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSeaPickleFastPlace(PlayerInteractEvent e) {
        if (!seaPicklesFastPlace) return;
        if (e == null) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        EquipmentSlot hand = e.getHand();
        if (hand == null) return;

        Player p = e.getPlayer();
        if (p == null) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        // Prevent offhand-only interactions when main hand holds sea pickles.
        if (hand == EquipmentSlot.OFF_HAND) {
            // Main-hand sea pickles take precedence, so an off-hand event is ignored.
            ItemStack main = p.getInventory().getItemInMainHand();
            if (!isEmpty(main) && main.getType() == Material.SEA_PICKLE) return;
        }

        ItemStack held = e.getItem();
        if (isEmpty(held)) return;
        if (held.getType() != Material.SEA_PICKLE) return;

        Block clicked = e.getClickedBlock();
        if (clicked == null) return;
        BlockFace face = e.getBlockFace();
        if (face == null) face = BlockFace.UP;

        boolean creative = p.getGameMode() == GameMode.CREATIVE;

        // Config - bundle/shulker handling
        boolean useShulkers = seaPicklesFastPlaceUseShulkers;
        boolean useBundles = seaPicklesFastPlaceUseBundles;
        int bundleDepth = seaPicklesFastPlaceBundleMaxDepth;

        // Compute target block where placement would occur:
        // - If clicked block is a sea pickle: target = clicked block itself (even if it's full).
        // - Else if clicked block is a valid sea pickle water space: target = clicked block.
        //   - If the clicked block is the top half of a two-block plant, snap to the bottom half.
        // - Else: target = clicked.getRelative(face).
        Block target;
        // The target is the clicked pickle block, a clicked water space (moved down from the top
        // half of a two-block plant), or else the block on the clicked face.
        if (clicked.getType() == Material.SEA_PICKLE) {
            target = clicked;
        } else if (isSeaPickleWaterSpace(clicked)) {
            target = clicked;
            BlockData cbd;
            try {
                cbd = clicked.getBlockData();
            } catch (Throwable ignored) {
                cbd = null;
            }
            // Tall plants such as tall seagrass have a bottom half that is the real target.
            if (cbd instanceof Bisected bi && bi.getHalf() == Bisected.Half.TOP) {
                Block down = clicked.getRelative(BlockFace.DOWN);
                if (down != null) target = down;
            }
        } else {
            target = clicked.getRelative(face);
        }

        if (target == null) return;

        // Quick validation against current target to avoid useless scheduling.
        if (target.getType() == Material.SEA_PICKLE) {
            // A full pickle block or a spot that cannot hold a pickle ends here, before anything
            // is scheduled.
            if (getSeaPickleCount(target) >= SEA_PICKLE_MAX) return;
        } else {
            if (!isSeaPickleWaterSpace(target)) return;
        }

        // Outside creative, require at least 2 pickles in total.
        // In creative, no material is consumed.
        if (!creative) {
            // Outside creative at least two pickles must be available in total, counted across the
            // hand and containers.
            if (held.getAmount() < 2) {
                int upTo2 = countMaterialInInventoryAndShulkersUpTo(p.getInventory(), Material.SEA_PICKLE, 2, useShulkers, useBundles, bundleDepth);
                if (upTo2 < 2) return;
            }
        }

        UUID pid = p.getUniqueId();
        UUID wid = target.getWorld().getUID();
        int tx = target.getX();
        int ty = target.getY();
        int tz = target.getZ();

        Location runAt = new Location(target.getWorld(), tx + 0.5, ty + 0.5, tz + 0.5);
        // The next step runs one tick later on the target's region, by which time the normal
        // placement has happened.
        Bukkit.getRegionScheduler().runDelayed(this, runAt, t -> seaPickleFastPlaceStep1(pid, wid, tx, ty, tz), 1L);
    }

    /**
     * On the target's region, checks that the block is now a sea pickle with room left, then
     * passes the current count to the player's scheduler.
     */
    private void seaPickleFastPlaceStep1(UUID playerId, UUID worldId, int x, int y, int z) {
        if (!seaPicklesFastPlace) return;
        if (playerId == null || worldId == null) return;

        World w = Bukkit.getWorld(worldId);
        if (w == null) return;

        // Inventory operations run on the player's own scheduler below.
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) return;

        Block b = w.getBlockAt(x, y, z);
        if (b.getType() != Material.SEA_PICKLE) return;

        // The count read here is the base that later steps fill up from.
        final int basePickles = getSeaPickleCount(b);
        if (basePickles >= SEA_PICKLE_MAX) return; // already full

        Player p = Bukkit.getPlayer(playerId);
        if (p == null) return;

        try {
            // Inventory work moves to the player's scheduler, with an immediate run if scheduling
            // fails.
            p.getScheduler().run(this, pt -> seaPickleFastPlacePlayerStep(playerId, worldId, x, y, z, basePickles), null);
        } catch (Throwable ignored) {
            // Fallback: run immediately
            seaPickleFastPlacePlayerStep(playerId, worldId, x, y, z, basePickles);
        }
    }

    /**
     * On the player's scheduler, takes the missing pickles from the inventory and containers, then
     * sends the block update back to the target's region.
     */
    private void seaPickleFastPlacePlayerStep(UUID playerId, UUID worldId, int x, int y, int z, int basePickles) {
        if (!seaPicklesFastPlace) return;
        if (playerId == null || worldId == null) return;

        Player p = Bukkit.getPlayer(playerId);
        if (p == null) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        // Determine how many sea pickles we can add to this 1-block target (max 4 total)
        final boolean creative = p.getGameMode() == GameMode.CREATIVE;

        // Bundles/shulkers configuration (configurable)
        boolean useShulkers = seaPicklesFastPlaceUseShulkers;
        boolean useBundles = seaPicklesFastPlaceUseBundles;
        int bundleDepth = seaPicklesFastPlaceBundleMaxDepth;

        // Creative players count as having a full block's worth.
        final int available = creative
                ? SEA_PICKLE_MAX
                : countMaterialInInventoryAndShulkers(p.getInventory(), Material.SEA_PICKLE, useShulkers, useBundles, bundleDepth);

        // Example: 1 pickle on the block and 10 in the inventory gives desired 4 and toAdd 3; with
        // 1 in the inventory, desired is 2.
        int desired = Math.min(SEA_PICKLE_MAX, basePickles + available);
        final int toAdd = desired - basePickles;
        if (toAdd <= 0) return;

        if (!creative) {
            // Require the full amount to exist right now, then remove it from the inventory.
            if (available < toAdd) return;

            // Removal covers the whole amount or nothing, since the helper counts before removing.
            boolean removed = removeMaterialFromInventoryAndShulkers(p.getInventory(), Material.SEA_PICKLE, toAdd, useShulkers, useBundles, bundleDepth);
            if (!removed) return;

            try {
                p.updateInventory();
            } catch (Throwable ignored) {
            }
        }

        // Now schedule actual block update on the block's region thread.
        World w = Bukkit.getWorld(worldId);
        // A vanished world after removal gives the pickles back.
        if (w == null) {
            // If we already removed pickles, refund and exit.
            if (!creative) {
                refundSeaPickles(playerId, toAdd);
            }
            return;
        }

        // Only removed pickles can be refunded, so creative records zero.
        final int removedAmount = creative ? 0 : toAdd;
        Location at = new Location(w, x + 0.5, y + 0.5, z + 0.5);
        // The final step sets the count on the region that owns the block.
        Bukkit.getRegionScheduler().run(this, at, rt -> seaPickleFastPlaceFinalStep(playerId, worldId, x, y, z, desired, removedAmount));
    }

    /**
     * True for water, bubble columns, seagrass, tall seagrass and kelp, and for passable
     * waterlogged blocks.
     */
    private boolean isSeaPickleWaterSpace(Block b) {
        if (b == null) return false;
        Material t = b.getType();
        if (t == Material.WATER) return true;
        if (t == Material.BUBBLE_COLUMN) return true;
        if (t == Material.SEAGRASS) return true;
        if (t == Material.TALL_SEAGRASS) return true;
        if (t == Material.KELP) return true;
        if (t == Material.KELP_PLANT) return true;

        // Other passable blocks count when they are waterlogged.
        try {
            // Solid waterlogged blocks are rejected, since a pickle cannot replace them.
            if (!b.isPassable()) return false;
            BlockData bd = b.getBlockData();
            if (bd instanceof Waterlogged wl) {
                return wl.isWaterlogged();
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Matches every shulker box color by the name suffix.
     */
    private boolean isShulkerBoxItem(ItemStack it) {
        if (isEmpty(it)) return false;
        String name = it.getType().name();
        return name.endsWith("SHULKER_BOX");
    }

    /**
     * Counts the type inside a bundle, descending into nested bundles and shulker boxes, stopping
     * early once limit is reached.
     */
    private int countMaterialInBundleItemUpTo(ItemStack bundleItem, Material type, int limit, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        if (limit <= 0) return 0;
        if (!includeBundles) return 0;
        if (bundleDepth <= 0) return 0;
        if (!isBundleItem(bundleItem)) return 0;
        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return 0;
        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return 0;
        }
        if (items == null || items.isEmpty()) return 0;
        int total = 0;
        for (ItemStack it : items) {
            if (isEmpty(it)) continue;
            if (it.getType() == type) {
                total += it.getAmount();
                if (total >= limit) return total;
            }
            // Nested bundles get depth minus one and only the amount still needed as their limit.
            if (includeBundles && bundleDepth > 1 && isBundleItem(it)) {
                total += countMaterialInBundleItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth - 1);
                if (total >= limit) return total;
            }
            // A shulker inside a bundle keeps the bundle's depth.
            if (includeShulkers && isShulkerBoxItem(it)) {
                total += countMaterialInShulkerItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth);
                if (total >= limit) return total;
            }
        }
        return total;
    }

    /**
     * Counts the type in a shulker box's slots and inside bundles held there, stopping once limit
     * is reached.
     */
    private int countMaterialInShulkerItemUpTo(ItemStack boxItem, Material type, int limit, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        if (limit <= 0) return 0;
        if (!includeShulkers) return 0;
        if (!isShulkerBoxItem(boxItem)) return 0;
        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return 0;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return 0;
        Inventory inv = shulker.getInventory();
        ItemStack[] items;
        try {
            items = inv.getContents();
        } catch (Throwable ignored) {
            items = null;
        }
        if (items == null) return 0;
        int total = 0;
        for (ItemStack it : items) {
            if (isEmpty(it)) continue;
            if (it.getType() == type) {
                total += it.getAmount();
                if (total >= limit) return total;
            }
            if (includeBundles && bundleDepth > 0 && isBundleItem(it)) {
                total += countMaterialInBundleItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth);
                if (total >= limit) return total;
            }
        }
        return total;
    }

    /**
     * Counts up to limit across the player's slots, their bundles and their shulker boxes.
     * Example: limit 2 with 1 in hand and 5 in a box returns 6, since a box's count is added whole
     * once reached.
     */
    private int countMaterialInInventoryAndShulkersUpTo(PlayerInventory inv, Material type, int limit, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        if (inv == null || type == null) return 0;
        if (limit <= 0) return 0;

        int total = 0;
        ItemStack[] items;
        try {
            items = inv.getContents();
        } catch (Throwable ignored) {
            items = null;
        }
        if (items == null) return 0;
        for (ItemStack it : items) {
            if (isEmpty(it)) continue;

            if (it.getType() == type) {
                total += it.getAmount();
                if (total >= limit) return total;
                // A slot counted as the material is not also searched as a container.
                continue;
            }

            if (includeBundles && bundleDepth > 0 && isBundleItem(it)) {
                total += countMaterialInBundleItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth);
                if (total >= limit) return total;
                continue;
            }

            if (includeShulkers && isShulkerBoxItem(it)) {
                total += countMaterialInShulkerItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth);
                if (total >= limit) return total;
            }
        }
        return total;
    }

    /**
     * A limit of one million acts as no limit for normal inventories.
     */
    private int countMaterialInInventoryAndShulkers(PlayerInventory inv, Material type, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        return countMaterialInInventoryAndShulkersUpTo(inv, type, 1_000_000, includeShulkers, includeBundles, bundleDepth);
    }

    // Returns removed amount from a specific bundle item; mutates the bundle item's meta.
    private int removeMaterialFromBundleItem(ItemStack bundleItem, Material type, int amount, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        // Returns how many were removed, up to amount, and rewrites the bundle meta only when
        // something was taken.
        if (amount <= 0) return 0;
        if (!includeBundles) return 0;
        if (bundleDepth <= 0) return 0;
        if (!isBundleItem(bundleItem)) return 0;
        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return 0;
        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return 0;
        }
        if (items == null || items.isEmpty()) return 0;

        int removed = 0;
        // The loop stops as soon as the amount is reached.
        for (int i = 0; i < items.size() && removed < amount; i++) {
            ItemStack inside = items.get(i);
            if (isEmpty(inside)) continue;

            if (inside.getType() == type) {
                int take = Math.min(inside.getAmount(), amount - removed);
                int leftAmt = inside.getAmount() - take;
                removed += take;
                if (leftAmt <= 0) {
                    items.remove(i);
                    // The index steps back after removing an entry, so the next entry is not
                    // skipped.
                    i--;
                } else {
                    inside.setAmount(leftAmt);
                    items.set(i, inside);
                }
                continue;
            }

            // Nested bundles use depth minus one and are written back into the outer list after
            // any removal.
            if (includeBundles && bundleDepth > 1 && isBundleItem(inside)) {
                int r = removeMaterialFromBundleItem(inside, type, amount - removed, includeShulkers, includeBundles, bundleDepth - 1);
                if (r > 0) {
                    removed += r;
                    items.set(i, inside);
                }
                continue;
            }

            if (includeShulkers && isShulkerBoxItem(inside)) {
                int r = removeMaterialFromShulkerItem(inside, type, amount - removed, includeShulkers, includeBundles, bundleDepth);
                if (r > 0) {
                    removed += r;
                    items.set(i, inside);
                }
            }
        }

        // The meta is saved only when something was removed, leaving an untouched bundle as it
        // was.
        if (removed > 0) {
            try {
                bm.setItems(items);
                bundleItem.setItemMeta(bm);
            } catch (Throwable ignored) {
            }
        }
        return removed;
    }

    // Returns removed amount from a specific shulker item; mutates the shulker item's meta.
    private int removeMaterialFromShulkerItem(ItemStack boxItem, Material type, int amount, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        // Takes from the box's slots first, then from bundles inside it, and saves the box when
        // anything was removed.
        if (amount <= 0) return 0;
        if (!includeShulkers) return 0;
        if (!isShulkerBoxItem(boxItem)) return 0;
        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return 0;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return 0;

        Inventory shInv = shulker.getInventory();
        int left = amount;

        // First pull direct items
        left = removeFromAnyInventory(shInv, type, left);

        // Optionally dig into nested bundles inside the shulker
        if (left > 0 && includeBundles && bundleDepth > 0) {
            // Bundles in the box use the full depth, as in the counting helpers.
            for (int slot = 0; slot < shInv.getSize() && left > 0; slot++) {
                ItemStack it = shInv.getItem(slot);
                if (isBundleItem(it)) {
                    int r = removeMaterialFromBundleItem(it, type, left, includeShulkers, includeBundles, bundleDepth);
                    if (r > 0) {
                        left -= r;
                        try {
                            shInv.setItem(slot, it);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }

        int removed = amount - left;
        if (removed > 0) {
            try {
                bsm.setBlockState(shulker);
                boxItem.setItemMeta(bsm);
            } catch (Throwable ignored) {
            }
        }
        return removed;
    }

    // Removes 'amount' of the material from player inventory including nested shulkers/bundles (optional);
    // returns whether the full amount was removed.
    private boolean removeMaterialFromInventoryAndShulkers(PlayerInventory inv, Material type, int amount, boolean includeShulkers, boolean includeBundles, int bundleDepth) {
        // Counts first and removes nothing unless the full amount exists, so a failure leaves the
        // inventory as it was.
        if (inv == null || type == null) return false;
        if (amount <= 0) return true;

        int have = countMaterialInInventoryAndShulkers(inv, type, includeShulkers, includeBundles, bundleDepth);
        if (have < amount) return false;

        int left = amount;

        // Pass 1: remove from top-level slots only (do not implicitly take from inside containers).
        left = removeFromPlayerSlots(inv, type, left);
        // Direct slots pay first, then bundles, then shulker boxes.
        if (left <= 0) return true;

        // Pass 2: remove from bundles at top-level.
        if (includeBundles && bundleDepth > 0) {
            // Each changed bundle is written back to its slot right after removal.
            for (int slot = 0; slot < inv.getSize() && left > 0; slot++) {
                ItemStack it = inv.getItem(slot);
                if (isBundleItem(it)) {
                    int r = removeMaterialFromBundleItem(it, type, left, includeShulkers, includeBundles, bundleDepth);
                    if (r > 0) {
                        left -= r;
                        try {
                            inv.setItem(slot, it);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            if (left <= 0) return true;
        }

        // Pass 3: dig into shulker boxes at top-level.
        if (includeShulkers) {
            // Shulker boxes are searched last, and bundles inside them are searched only when
            // bundles are enabled.
            for (int slot = 0; slot < inv.getSize() && left > 0; slot++) {
                ItemStack boxItem = inv.getItem(slot);
                if (isShulkerBoxItem(boxItem)) {
                    int r = removeMaterialFromShulkerItem(boxItem, type, left, includeShulkers, includeBundles, bundleDepth);
                    if (r > 0) {
                        left -= r;
                        try {
                            inv.setItem(slot, boxItem);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }

        return left <= 0;
    }

    // Removes only from top-level slots (not nested); returns the amount still left to remove.
    private int removeFromPlayerSlots(PlayerInventory inv, Material type, int amount) {
        // Takes from each matching slot in order and returns how many are still needed. Example: 5
        // needed from slots of 3 and 4 empties the first and leaves 2 in the second.
        int left = amount;
        int size;
        try {
            size = inv.getSize();
        } catch (Throwable ignored) {
            return left;
        }
        for (int i = 0; i < size && left > 0; i++) {
            ItemStack it = inv.getItem(i);
            if (isEmpty(it)) continue;
            if (it.getType() == type) {
                int amt = it.getAmount();
                int take = Math.min(amt, left);
                int newAmt = amt - take;
                left -= take;
                if (newAmt <= 0) {
                    inv.setItem(i, null);
                } else {
                    ItemStack ns = it.clone();
                    ns.setAmount(newAmt);
                    inv.setItem(i, ns);
                }
            }
        }
        return left;
    }

    /**
     * Same removal for any inventory, used inside shulker boxes.
     */
    private int removeFromAnyInventory(Inventory inv, Material type, int amount) {
        if (inv == null) return amount;
        int left = amount;
        for (int i = 0; i < inv.getSize() && left > 0; i++) {
            ItemStack it = inv.getItem(i);
            if (isEmpty(it)) continue;
            if (it.getType() != type) continue;
            int amt = it.getAmount();
            int take = Math.min(amt, left);
            int newAmt = amt - take;
            left -= take;
            if (newAmt <= 0) {
                inv.setItem(i, null);
            } else {
                ItemStack ns = it.clone();
                ns.setAmount(newAmt);
                inv.setItem(i, ns);
            }
        }
        return left;
    }

    /**
     * On the block's region, sets the pickle count to the desired value and refunds whatever was
     * removed but not used.
     */
    private void seaPickleFastPlaceFinalStep(UUID playerId, UUID worldId, int x, int y, int z, int desired, int removedAmount) {
        if (playerId == null || worldId == null) return;

        // Each early exit refunds the full removed amount, since no pickle was added.
        if (!seaPicklesFastPlace) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }

        World w = Bukkit.getWorld(worldId);
        if (w == null) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }

        Block b = w.getBlockAt(x, y, z);
        if (b.getType() != Material.SEA_PICKLE) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }

        // Another change may already have raised the count, in which case everything is refunded.
        int nowPickles = getSeaPickleCount(b);
        if (nowPickles >= desired) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }

        // Only the pickles actually added are kept. Example: removed 3, block now has 2 and
        // desired 4, so delta is 2 and 1 is refunded.
        int delta = desired - nowPickles;
        if (delta <= 0) {
            if (removedAmount > 0) refundSeaPickles(playerId, removedAmount);
            return;
        }

        setSeaPickleCount(b, desired);

        int refund = removedAmount - delta;
        if (refund > 0) {
            refundSeaPickles(playerId, refund);
        }
    }

    /**
     * Reads the pickle count clamped to 1..4; a non-pickle returns 0, and unreadable data counts
     * as 1.
     */
    private int getSeaPickleCount(Block b) {
        if (b == null) return 0;
        if (b.getType() != Material.SEA_PICKLE) return 0;
        try {
            BlockData bd = b.getBlockData();
            // A pickle block without SeaPickle data counts as a single pickle.
            if (!(bd instanceof SeaPickle sp)) return 1;
            int c = sp.getPickles();
            if (c < 1) c = 1;
            if (c > SEA_PICKLE_MAX) c = SEA_PICKLE_MAX;
            return c;
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Clamps the count to 1..4 and writes it with physics off, skipping the write when the count
     * is unchanged.
     */
    private void setSeaPickleCount(Block b, int count) {
        if (b == null) return;
        if (b.getType() != Material.SEA_PICKLE) return;

        if (count < 1) count = 1;
        if (count > SEA_PICKLE_MAX) count = SEA_PICKLE_MAX;

        try {
            BlockData bd = b.getBlockData();
            if (!(bd instanceof SeaPickle sp)) return;
            if (sp.getPickles() == count) return;
            sp.setPickles(count);
            b.setBlockData(sp, false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gives pickles back to an online survival player on their own scheduler; creative players,
     * and players who went creative before the task runs, get nothing.
     */
    private void refundSeaPickles(UUID playerId, int amount) {
        if (amount <= 0) return;
        if (playerId == null) return;

        Player p = Bukkit.getPlayer(playerId);
        if (p == null) return;

        // Players in Creative do NOT get items.
        if (p.getGameMode() == GameMode.CREATIVE) return;

        try {
            p.getScheduler().run(this, t -> {
                if (p.getGameMode() == GameMode.CREATIVE) return;
                giveOrDropStacked(p, new ItemStack(Material.SEA_PICKLE, 1), amount);
            }, null);
        } catch (Throwable ignored) {
            giveOrDropStacked(p, new ItemStack(Material.SEA_PICKLE, 1), amount);
        }
    }

    /**
     * Detects a double click on the same villager trade and schedules a bulk trade one tick later.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTradeSelectVillagerBulkTrade(TradeSelectEvent e) {
        if (!villagersBulkTrading) return;

        if (e == null) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;

        // Spectators are ignored
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        MerchantInventory mi = e.getInventory();
        if (mi == null) return;

        var merchant = e.getMerchant();
        if (!(merchant instanceof AbstractVillager)) return;

        int index = e.getIndex();
        // The merchant key and trade index identify the selection, with the time taken from
        // System.nanoTime.
        long mk = merchantKey(merchant);
        UUID pid = p.getUniqueId();

        long now = System.nanoTime();
        VillagerTradeClickState prev = villagerTradeClicks.get(pid);

        boolean isDoubleClick = false;
        if (prev != null) {
            long window = ticksToNanos(villagersBulkTradingDoubleClickTicks);
            // Example: the default 10 ticks gives a 500 ms window, so selecting the same trade
            // twice within half a second counts.
            if (prev.merchantKey == mk && prev.index == index && (now - prev.timeNanos) <= window) {
                isDoubleClick = true;
            }
        }

        // Every selection replaces the stored click, so a third quick click starts a new pair.
        villagerTradeClicks.put(pid, new VillagerTradeClickState(mk, index, now));

        if (!isDoubleClick) return;

        // Run one tick later.
        try {
            // The trade runs on the player's scheduler after the selection has been applied.
            p.getScheduler().runDelayed(this, t -> tryBulkTradeNow(p, mk, index), null, 1L);
        } catch (Throwable ignored) {
            tryBulkTradeNow(p, mk, index);
        }
    }

    /**
     * Closing a merchant view forgets the player's last click, so a new view never continues an
     * old pair.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMerchantCloseClearBulkTradeState(InventoryCloseEvent e) {
        if (e == null) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        Inventory inv = e.getInventory();
        if (inv == null) return;
        if (inv.getType() != InventoryType.MERCHANT) return;
        villagerTradeClicks.remove(p.getUniqueId());
    }

    /**
     * Repeats the selected trade as often as the player's items and the villager's remaining uses
     * allow, taking ingredients from the inventory and input slots and giving all results at once.
     */
    private void tryBulkTradeNow(Player p, long expectedMerchantKey, int tradeIndex) {
        if (!villagersBulkTrading) return;
        if (p == null) return;
        if (p.getOpenInventory() == null) return;
        if (p.getOpenInventory().getType() != InventoryType.MERCHANT) return;

        Inventory top = p.getOpenInventory().getTopInventory();
        if (!(top instanceof MerchantInventory mi)) return;

        var merchant = mi.getMerchant();
        if (!(merchant instanceof AbstractVillager av)) return;

        long mk = merchantKey(merchant);
        // The open merchant must be the one that was double-clicked.
        if (mk != expectedMerchantKey) return;

        int selectedIndex;
        try {
            selectedIndex = mi.getSelectedRecipeIndex();
        } catch (Throwable ignored) {
            selectedIndex = tradeIndex;
        }
        // The selected trade must still match the double-clicked index.
        if (selectedIndex != tradeIndex) return;

        MerchantRecipe recipe;
        try {
            recipe = mi.getSelectedRecipe();
        } catch (Throwable ignored) {
            recipe = null;
        }
        if (recipe == null) return;

        // Result must be present
        ItemStack resultProto;
        try {
            resultProto = recipe.getResult();
        } catch (Throwable ignored) {
            return;
        }
        if (isEmpty(resultProto)) return;

        // Requires a result in slot 2 and a full stack in one of the input slots
        ItemStack slot0 = safeGet(mi, 0);
        ItemStack slot1 = safeGet(mi, 1);
        ItemStack slot2 = safeGet(mi, 2);

        // A visible result and a full input stack are required, so the bulk trade only runs after
        // the player filled the inputs.
        if (isEmpty(slot2)) return;

        boolean hasFull = false;
        if (!isEmpty(slot0) && slot0.getAmount() >= slot0.getMaxStackSize()) hasFull = true;
        if (!isEmpty(slot1) && slot1.getAmount() >= slot1.getMaxStackSize()) hasFull = true;
        if (!hasFull) return;

        // Adjusted ingredient requirements (discounts/demand)
        ItemStack ing1Adj;
        try {
            // The adjusted first ingredient includes demand and special price changes to its
            // amount.
            ing1Adj = recipe.getAdjustedIngredient1();
        } catch (Throwable ignored) {
            ing1Adj = null;
        }
        if (isEmpty(ing1Adj)) return;

        Material t1 = ing1Adj.getType();
        int per1 = Math.max(1, ing1Adj.getAmount());

        ItemStack ing2 = null;
        try {
            // The second ingredient comes from the raw ingredient list, not an adjusted value.
            var ings = recipe.getIngredients();
            if (ings != null && ings.size() >= 2) {
                ItemStack maybe = ings.get(1);
                if (!isEmpty(maybe) && !maybe.getType().isAir() && maybe.getAmount() > 0) ing2 = maybe;
            }
        } catch (Throwable ignored) {
            ing2 = null;
        }

        Material t2 = null;
        int per2 = 0;
        if (ing2 != null) {
            t2 = ing2.getType();
            per2 = Math.max(1, ing2.getAmount());
        }

        PlayerInventory pinv = p.getInventory();

        boolean useShulkers = villagersBulkTradingUseShulkers;
        boolean useBundles = villagersBulkTradingUseBundles;
        int bundleDepth = villagersBulkTradingBundleMaxDepth;

        // Compute how many trades are possible from BOTH player + merchant slots
        int invHave1 = countMaterialInInventoryAndShulkers(pinv, t1, useShulkers, useBundles, bundleDepth);
        int merchHave1 = countMaterialInMerchantInputs(mi, t1);
        long totalHave1 = (long) invHave1 + merchHave1;
        long tradesBy1 = totalHave1 / per1;
        if (tradesBy1 <= 0) return;

        long trades = tradesBy1;

        if (t2 != null) {
            int invHave2 = countMaterialInInventoryAndShulkers(pinv, t2, useShulkers, useBundles, bundleDepth);
            int merchHave2 = countMaterialInMerchantInputs(mi, t2);
            long totalHave2 = (long) invHave2 + merchHave2;
            long tradesBy2 = totalHave2 / per2;
            if (tradesBy2 <= 0) return;
            if (tradesBy2 < trades) trades = tradesBy2;
        }

        // Respect villager uses remaining (max - used)
        int maxUses;
        int uses;
        try {
            maxUses = recipe.getMaxUses();
            uses = recipe.getUses();
        } catch (Throwable ignored) {
            maxUses = Integer.MAX_VALUE;
            uses = 0;
        }

        // Remaining uses cap the count. Example: max 12 with 4 used allows 8 trades.
        long usesLeft = (long) maxUses - uses;
        if (usesLeft <= 0) return;
        if (usesLeft < trades) trades = usesLeft;

        // Keep the trade count within int range
        if (trades > BULK_TRADE_MAX_TRADES) trades = BULK_TRADE_MAX_TRADES;
        // A zero count here means nothing to do.
        if (trades <= 0) return;

        // Consume ingredient 1 total
        long need1L = trades * (long) per1;
        // A need above Integer.MAX_VALUE aborts before anything is removed.
        if (need1L > Integer.MAX_VALUE) return;
        int need1 = (int) need1L;

        // Prefer consuming from the player's inventory first,
        // then fall back to merchant slots.
        int takeFromInv1 = Math.min(need1, invHave1);
        // The inventory is used first; only the rest comes from the input slots, starting with
        // slot 0 for the first ingredient.
        if (takeFromInv1 > 0) {
            if (!removeMaterialFromInventoryAndShulkers(pinv, t1, takeFromInv1, useShulkers, useBundles, bundleDepth)) {
                return;
            }
        }

        int left1 = need1 - takeFromInv1;
        if (left1 > 0) {
            // If the input slots cannot supply the rest, the handler stops after the inventory
            // payment.
            int removed = removeMaterialFromMerchantInputsPreferSlot(mi, t1, left1, 0);
            if (removed < left1) return;
        }

        // Consume ingredient 2 total (if present)
        if (t2 != null) {
            long need2L = trades * (long) per2;
            if (need2L > Integer.MAX_VALUE) return;
            int need2 = (int) need2L;

            // The second ingredient is recounted because paying the first may have changed the
            // inventory.
            int invHave2 = countMaterialInInventoryAndShulkers(pinv, t2, useShulkers, useBundles, bundleDepth);
            int takeFromInv2 = Math.min(need2, invHave2);
            if (takeFromInv2 > 0) {
                if (!removeMaterialFromInventoryAndShulkers(pinv, t2, takeFromInv2, useShulkers, useBundles, bundleDepth)) {
                    return;
                }
            }

            int left2 = need2 - takeFromInv2;
            if (left2 > 0) {
                // The second ingredient prefers input slot 1.
                int removed2 = removeMaterialFromMerchantInputsPreferSlot(mi, t2, left2, 1);
                if (removed2 < left2) return;
            }
        }

        // Update recipe uses
        try {
            // Uses grow by the trade count, with a negative overflow raised to Integer.MAX_VALUE
            // and then capped at max uses.
            int newUses = uses + (int) trades;
            if (newUses < 0) newUses = Integer.MAX_VALUE; // overflow safeguard
            if (newUses > maxUses) newUses = maxUses;
            recipe.setUses(newUses);
            merchant.setRecipe(tradeIndex, recipe);
        } catch (Throwable ignored) {}

        // Apply XP gain + potential Villager level progression (for Villager instances)
        applyVillagerXpAndLevelForBulkTrades(av, recipe, trades, p.getUniqueId(), mk);

        // Give the result items. Optionally drop everything beyond one stack at the player's location.
        int perOut = Math.max(1, resultProto.getAmount());
        // Example: 52 trades of a 3-item result give 156 items.
        long totalOutL = trades * (long) perOut;

        if (totalOutL <= 0) return;

        // The total is cut to Integer.MAX_VALUE before the int math below.
        int totalOut = (totalOutL > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) totalOutL;

        int maxStack = resultProto.getMaxStackSize();
        int give = totalOut;
        int forceDrop = 0;

        // With the drop option on, only one stack goes to the inventory and the rest is dropped.
        // Example: 156 items of a 64 stack give 64 and drop 92.
        if (villagersBulkTradingDropOver64 && totalOut > maxStack) {
            give = maxStack;
            forceDrop = totalOut - maxStack;
        }

        if (give > 0) {
            ItemStack giveProto = resultProto.clone();
            giveOrDropStacked(p, giveProto, give);
        }

        if (forceDrop > 0) {
            // Forced drops land at the player's location in stacks of at most the max stack size.
            dropItemStackedAt(p.getWorld(), p.getLocation(), resultProto, forceDrop);
        }

        // Refresh client inventory after mutation
        try {
            p.updateInventory();
        } catch (Throwable ignored) {}
    }

    /**
     * Apply villager XP + villager level progression resulting from bulk trades.
     *
     * - Only affects AbstractVillager instances that are actually Villager.
     * - Uses MerchantRecipe#getVillagerExperience() as the XP per trade.
     * - The XP and level change is applied on the villager's scheduler.
     */
    private void applyVillagerXpAndLevelForBulkTrades(AbstractVillager av, MerchantRecipe recipe, long trades,
                                                     UUID playerId, long expectedMerchantKey) {
        if (av == null) return;
        if (recipe == null) return;
        if (trades <= 0) return;

        // Only vanilla Villagers have villager XP/levels
        if (!(av instanceof Villager v)) return;

        int perTradeXp = 0;
        try {
            perTradeXp = recipe.getVillagerExperience();
        } catch (Throwable ignored) {
            perTradeXp = 0;
        }
        if (perTradeXp <= 0) return;

        // Example: 52 trades worth 2 experience each give 104 villager experience, capped at
        // Integer.MAX_VALUE.
        long gainL = trades * (long) perTradeXp;
        if (gainL <= 0) return;
        int xpGain = (gainL > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) gainL;
        if (xpGain <= 0) return;

        try {
            v.getScheduler().run(this, task -> doApplyVillagerXpAndLevel(v, xpGain, playerId, expectedMerchantKey), null);
        } catch (Throwable ignored) {
            doApplyVillagerXpAndLevel(v, xpGain, playerId, expectedMerchantKey);
        }
    }

    /**
     * Adds experience on the villager's scheduler, raises its level to match, adds trades when
     * levelling added none, and shows feedback and a refreshed view when it levelled.
     */
    private void doApplyVillagerXpAndLevel(Villager v, int xpGain, UUID playerId, long expectedMerchantKey) {
        if (v == null) return;
        try {
            if (!v.isValid()) return;
        } catch (Throwable ignored) {}

        int oldXp = 0;
        int oldLevel = 1;
        try {
            oldXp = v.getVillagerExperience();
        } catch (Throwable ignored) {
            oldXp = 0;
        }
        try {
            oldLevel = v.getVillagerLevel();
        } catch (Throwable ignored) {
            oldLevel = 1;
        }

        // Bad reads are clamped to experience 0 and level 1..5.
        if (oldXp < 0) oldXp = 0;
        if (oldLevel < 1) oldLevel = 1;
        if (oldLevel > 5) oldLevel = 5;

        // Vanilla max level is 5
        if (oldLevel >= 5) return;

        // Example: 60 experience at level 2 plus 100 gives 160, which is level 4.
        long newXpL = (long) oldXp + xpGain;
        int newXp = (newXpL > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) newXpL;

        // The level never goes down, even if the experience table gives a lower one.
        int targetLevel = villagerLevelForXp(newXp);
        if (targetLevel < oldLevel) targetLevel = oldLevel;
        if (targetLevel > 5) targetLevel = 5;

        // Set XP first
        try {
            v.setVillagerExperience(newXp);
        } catch (Throwable ignored) {}

        boolean leveledUp = false;

        // If XP crossed one or more thresholds, force Villager to gain levels
        if (targetLevel > oldLevel) {
            // One increaseLevel(1) call is made per level crossed.
            int diff = targetLevel - oldLevel;

            int beforeTrades = 0;
            try {
                List<MerchantRecipe> r = v.getRecipes();
                beforeTrades = (r == null) ? 0 : r.size();
            } catch (Throwable ignored) {
                beforeTrades = 0;
            }

            // Each level step is tried on its own, so one failure does not stop the others.
            for (int i = 0; i < diff; i++) {
                try {
                    if (v.increaseLevel(1)) leveledUp = true;
                } catch (Throwable ignored) {}
            }

            int afterTrades = beforeTrades;
            try {
                List<MerchantRecipe> r2 = v.getRecipes();
                afterTrades = (r2 == null) ? beforeTrades : r2.size();
            } catch (Throwable ignored) {
                afterTrades = beforeTrades;
            }

            // If increaseLevel() didn't add any trades, add them directly
            if (afterTrades <= beforeTrades) {
                try {
                    // When levelling added no trades, two trades per level gained are added
                    // directly.
                    v.addTrades(2 * diff);
                } catch (Throwable ignored) {}
            }
        }

        int newLevelActual = oldLevel;
        try {
            newLevelActual = v.getVillagerLevel();
        } catch (Throwable ignored) {
            newLevelActual = oldLevel;
        }

        // A higher level read back also counts as a level-up, even if increaseLevel reported
        // false.
        if (newLevelActual > oldLevel) leveledUp = true;

        // Feedback like vanilla (particles/sound)
        if (leveledUp) {
            try {
                v.getWorld().spawnParticle(
                        Particle.HAPPY_VILLAGER,
                        v.getLocation().add(0.0, 1.0, 0.0),
                        12,
                        0.35, 0.35, 0.35,
                        0.0
                );
            } catch (Throwable ignored) {}

            try {
                v.getWorld().playSound(v.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, SoundCategory.NEUTRAL, 0.7f, 1.4f);
            } catch (Throwable ignored) {}

            // If player still has that villager's merchant inventory open, refresh it so new trades show.
            if (playerId != null) {
                // The view is refreshed one tick later on the player's scheduler, so the new
                // trades show.
                Player p = Bukkit.getPlayer(playerId);
                if (p != null) {
                    try {
                        p.getScheduler().runDelayed(this, pt -> tryRefreshMerchantView(p, v, expectedMerchantKey), null, 1L);
                    } catch (Throwable ignored) {
                        tryRefreshMerchantView(p, v, expectedMerchantKey);
                    }
                }
            }
        }
    }

    /**
     * Level thresholds: 10 for level 2, 70 for 3, 150 for 4 and 250 for 5.
     */
    private int villagerLevelForXp(int totalXp) {
        if (totalXp < 0) totalXp = 0;
        if (totalXp >= 250) return 5; // vanilla max
        if (totalXp >= 150) return 4;
        if (totalXp >= 70)  return 3;
        if (totalXp >= 10)  return 2;
        return 1;
    }

    /**
     * Attempts to refresh the merchant inventory view if the player is still viewing that villager.
     * If anything does not match, we do nothing.
     */
    private void tryRefreshMerchantView(Player p, Merchant merchant, long expectedMerchantKey) {
        if (p == null) return;
        if (merchant == null) return;

        InventoryView openView;
        try {
            openView = p.getOpenInventory();
        } catch (Throwable ignored) {
            return;
        }
        if (openView == null) return;

        try {
            if (openView.getType() != InventoryType.MERCHANT) return;
        } catch (Throwable ignored) {
            return;
        }

        Inventory top;
        try {
            top = openView.getTopInventory();
        } catch (Throwable ignored) {
            return;
        }

        if (!(top instanceof MerchantInventory mi)) return;

        Merchant openMerchant;
        try {
            openMerchant = mi.getMerchant();
        } catch (Throwable ignored) {
            return;
        }
        if (openMerchant == null) return;

        // Must be the same merchant
        if (merchantKey(openMerchant) != expectedMerchantKey) return;

        try {
            // A new merchant view without the reach check is opened over the current one, showing
            // the updated trades.
            InventoryView newView = MenuType.MERCHANT.builder()
                    .merchant(merchant)
                    .checkReachable(false)
                    .build(p);

            // Reopen the view so it shows the current offers.
            p.openInventory(newView);
        } catch (Throwable ignored) {}
    }

    /**
     * Entities key by the XOR of their UUID halves; other merchants use their identity hash code.
     */
    private long merchantKey(Merchant m) {
        if (m instanceof Entity ent) {
            UUID id = ent.getUniqueId();
            return id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        }
        return System.identityHashCode(m);
    }

    /**
     * Ticks of zero or less count as one. Example: 10 ticks give 500,000,000 ns.
     */
    private long ticksToNanos(int ticks) {
        if (ticks <= 0) ticks = 1;
        return ticks * 50_000_000L; // 1 tick = 50ms
    }

    /**
     * A read that throws counts as an empty slot.
     */
    private ItemStack safeGet(MerchantInventory mi, int slot) {
        try {
            return mi.getItem(slot);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Adds up the type in input slots 0 and 1 only.
     */
    private int countMaterialInMerchantInputs(MerchantInventory mi, Material type) {
        if (mi == null || type == null) return 0;
        int total = 0;

        ItemStack s0 = safeGet(mi, 0);
        if (!isEmpty(s0) && s0.getType() == type) total += s0.getAmount();

        ItemStack s1 = safeGet(mi, 1);
        if (!isEmpty(s1) && s1.getType() == type) total += s1.getAmount();

        return total;
    }

    /**
     * Takes from the preferred slot first and the other slot second, returning how many were
     * removed.
     */
    private int removeMaterialFromMerchantInputsPreferSlot(MerchantInventory mi, Material type, int amount, int preferSlot) {
        if (mi == null || type == null) return 0;
        if (amount <= 0) return 0;

        int removed = 0;

        int first = (preferSlot == 1) ? 1 : 0;
        int second = (first == 0) ? 1 : 0;

        removed += removeMaterialFromMerchantSlot(mi, first, type, amount - removed);
        if (removed < amount) {
            removed += removeMaterialFromMerchantSlot(mi, second, type, amount - removed);
        }

        return removed;
    }

    /**
     * Takes up to amount from one slot when it holds the type and returns the amount taken.
     */
    private int removeMaterialFromMerchantSlot(MerchantInventory mi, int slot, Material type, int amount) {
        if (amount <= 0) return 0;

        ItemStack it = safeGet(mi, slot);
        if (isEmpty(it)) return 0;
        if (it.getType() != type) return 0;

        int amt = it.getAmount();
        int take = Math.min(amt, amount);
        int left = amt - take;

        if (left <= 0) {
            try { mi.setItem(slot, null); } catch (Throwable ignored) {}
        } else {
            ItemStack ns = it.clone();
            ns.setAmount(left);
            try { mi.setItem(slot, ns); } catch (Throwable ignored) {}
        }

        return take;
    }

    /**
     * Drops the total at one spot in stacks of at most the max stack size, using
     * dropItemNaturally.
     */
    private void dropItemStackedAt(World w, Location loc, ItemStack proto, int totalAmount) {
        if (w == null || loc == null) return;
        if (isEmpty(proto)) return;
        if (totalAmount <= 0) return;

        ItemStack one = proto.clone();
        one.setAmount(1);
        int max = one.getMaxStackSize();

        int remaining = totalAmount;
        while (remaining > 0) {
            int take = Math.min(max, remaining);
            ItemStack st = one.clone();
            st.setAmount(take);
            try {
                w.dropItemNaturally(loc, st);
            } catch (Throwable ignored) {}
            remaining -= take;
        }
    }
    /**
     * When the anvil holds an elytra and a netherite chestplate in either order, sets the armored
     * elytra as the result with a cost of 39 levels and one item.
     */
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

        // Either slot order works; any other pair leaves the anvil result alone.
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

        // The rename text is passed along, so renaming in the same step names the result.
        org.bukkit.inventory.ItemStack result = buildArmoredElytraResult(elytra, chest, rename);
        if (isEmpty(result)) return;

        markArmoredElytra(result);

        e.setResult(result);
        // A cost of 39 stays below the vanilla limit of 40 even when the unlimited cost option is
        // off.
        try { view.setRepairCost(39); } catch (Throwable ignored) {}
        try { view.setRepairItemCountCost(1); } catch (Throwable ignored) {}
    }

    /**
     * Builds a single elytra carrying merged enchantments, the chestplate's armor attributes and
     * the armored tag.
     */
    private org.bukkit.inventory.ItemStack buildArmoredElytraResult(org.bukkit.inventory.ItemStack elytraIn, org.bukkit.inventory.ItemStack chestIn, String renameText) {
        if (isEmpty(elytraIn) || isEmpty(chestIn)) return null;
        if (elytraIn.getType() != Material.ELYTRA) return null;
        if (chestIn.getType() != Material.NETHERITE_CHESTPLATE) return null;

        // The result starts as a clone of the elytra with amount 1, so its durability and meta
        // carry over.
        org.bukkit.inventory.ItemStack out = elytraIn.clone();
        out.setAmount(1);

        org.bukkit.inventory.meta.ItemMeta meta = out.getItemMeta();
        if (meta == null) return out;

        // Enchantments are merged keeping the higher level of each; elytra ones are added first,
        // chestplate ones replace lower levels.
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
            // Existing enchantments are removed first, so the merged set replaces them.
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

        // Armor, toughness and knockback resistance come from the chestplate's ADD_NUMBER
        // modifiers.
        double armor = sumNetheriteChestplateAddNumber(chestIn, Attribute.ARMOR);
        double tough = sumNetheriteChestplateAddNumber(chestIn, Attribute.ARMOR_TOUGHNESS);
        double kb = sumNetheriteChestplateAddNumber(chestIn, Attribute.KNOCKBACK_RESISTANCE);

        // Old modifiers with the plugin keys are removed first, so combining again does not stack
        // them.
        removeAttrModByKey(meta, Attribute.ARMOR, armoredElytraArmorModKey);
        removeAttrModByKey(meta, Attribute.ARMOR_TOUGHNESS, armoredElytraToughModKey);
        removeAttrModByKey(meta, Attribute.KNOCKBACK_RESISTANCE, armoredElytraKbModKey);

        try {
            if (armor != 0.0) {
                // Each value is added as a chest-slot ADD_NUMBER modifier under its own key; zero
                // values are skipped.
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

        // Blank or whitespace-only rename text keeps the elytra's current name.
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

    /**
     * Sums ADD_NUMBER modifiers for one attribute from the chestplate type's default chest
     * modifiers and from the item's own meta, counting chest-group and ungrouped ones.
     */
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
                        // An unknown slot group is still counted; any group other than CHEST is
                        // skipped.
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
            // Modifiers on the item's meta are added to the defaults, not substituted for them.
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

    /**
     * Removes every modifier of that attribute whose key matches.
     */
    private void removeAttrModByKey(org.bukkit.inventory.meta.ItemMeta meta, Attribute attr, NamespacedKey key) {
        if (meta == null || attr == null || key == null) return;

        Collection<AttributeModifier> mods;
        try {
            mods = meta.getAttributeModifiers(attr);
        } catch (Throwable ignored) {
            return;
        }
        if (mods == null || mods.isEmpty()) return;

        // A copy of the modifiers is iterated, so removing from the meta does not disturb the
        // loop.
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

    /**
     * Tags the elytra and makes it resist fire damage types.
     */
    private void markArmoredElytra(org.bukkit.inventory.ItemStack stack) {
        if (isEmpty(stack)) return;
        if (stack.getType() != Material.ELYTRA) return;

        org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
        if (meta == null) return;

        try {
            meta.getPersistentDataContainer().set(armoredElytraTagKey, PersistentDataType.BYTE, (byte) 1);
        } catch (Throwable ignored) {}

        try {
            meta.setDamageResistant(org.bukkit.tag.DamageTypeTags.IS_FIRE);
        } catch (Throwable ignored) {}

        stack.setItemMeta(meta);
    }

    /**
     * Only elytras with the plugin's tag count as armored.
     */
    private boolean isArmoredElytra(org.bukkit.inventory.ItemStack stack) {
        if (isEmpty(stack)) return false;
        if (stack.getType() != Material.ELYTRA) return false;
        org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;
        try {
            return meta.getPersistentDataContainer().has(armoredElytraTagKey, PersistentDataType.BYTE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Cancels lava, fire, fire-tick and hot-floor damage to a dropped armored elytra and puts out
     * its fire.
     */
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

    /**
     * Stops a dropped armored elytra from catching fire at all.
     */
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

    /**
     * Stops block damaging, block breaking, melee hits and bow shots with a tool that has one use
     * or less left, and plays the warning.
     */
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
        if (isNearBreaking(tool, DURABILITY_WARN_REMAINING)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    /**
     * Same check for breaking a block.
     */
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
        if (isNearBreaking(tool, DURABILITY_WARN_REMAINING)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    /**
     * Same check when a player hits an entity with the held tool.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakAttack(EntityDamageByEntityEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;
        if (!(e.getDamager() instanceof org.bukkit.entity.Player p)) return;
        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        org.bukkit.inventory.ItemStack tool = p.getInventory().getItemInMainHand();
        if (!isProtectedTool(tool)) return;
        if (isNearBreaking(tool, DURABILITY_WARN_REMAINING)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    /**
     * Uses the bow from the event, which may be in either hand.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakShoot(EntityShootBowEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;
        if (!(e.getEntity() instanceof org.bukkit.entity.Player p)) return;
        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        org.bukkit.inventory.ItemStack bow = e.getBow();
        if (!isProtectedTool(bow)) return;
        if (isNearBreaking(bow, DURABILITY_WARN_REMAINING)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    /**
     * Cancels durability loss that would break a protected item and leaves it at one use left.
     */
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

        // Example: max 250, damage 248 and 3 incoming gives 251, which would break the item.
        int incoming = Math.max(0, e.getDamage());
        int after = cur + incoming;

        if (after < max) return;

        Material m = it.getType();
        // Armor follows the armor flag; other items need the tool flag and isProtectedTool.
        // Elytras pass neither test and are never protected here.
        if (isArmorMaterial(m)) {
            if (!preventArmorBreak) return;
        } else {
            if (!preventToolBreak) return;
            if (!isProtectedTool(it)) return;
        }

        e.setCancelled(true);
        // Damage is set to max minus 1, leaving one use. Example: max 250 becomes 249.
        int targetDamage = Math.max(0, max - 1);
        setItemDamageSafe(it, targetDamage);
        playRepairWarn(p);
    }

    /**
     * When a near-broken armor piece is worn, re-applies the damage with all armor taken off, so
     * the armor takes no wear; the hit is then unreduced by armor.
     */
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
            // The event is cancelled first, so the original damage is not applied as well as the
            // re-applied one.
            e.setCancelled(true);

            // Take the armor off while the damage is re-applied so it is not worn down further
            savedArmor = cloneItems(p.getInventory().getArmorContents());
            // All four armor slots are emptied while the damage is re-applied.
            p.getInventory().setArmorContents(new org.bukkit.inventory.ItemStack[4]);

            // The same raw damage and source are re-applied.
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
            // The guard is removed in finally after the armor is restored.
            armorNearBreakDamagePass.remove(pid);
        }
    }

    /**
     * True when any worn armor piece has one use or less left.
     */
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
            if (isNearBreaking(it, DURABILITY_WARN_REMAINING)) return true;
        }
        return false;
    }

    /**
     * True when remaining durability is at most max(1, remaining). Example: max 250 with damage
     * 249 leaves 1, which qualifies.
     */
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

    /**
     * Writes the damage value back through the meta, with negative values set to 0.
     */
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

    /**
     * Armor is detected by name suffix: helmets, chestplates, leggings and boots.
     */
    private boolean isArmorMaterial(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.endsWith("_HELMET")
                || n.endsWith("_CHESTPLATE")
                || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS");
    }

    /**
     * A protected tool has durability and Damageable meta and is neither armor nor an elytra.
     */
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

    /**
     * Plays the item-break sound to the player at most once per 1200 ms.
     */
    private void playRepairWarn(org.bukkit.entity.Player p) {
        if (p == null) return;
        long now = System.currentTimeMillis();
        UUID id = p.getUniqueId();
        Long prev = durabilityWarnCooldown.get(id);
        if (prev != null && (now - prev) < DURABILITY_WARN_COOLDOWN_MS) return;
        durabilityWarnCooldown.put(id, now);
        try {
            p.playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, SoundCategory.PLAYERS, 0.9f, 1.2f);
        } catch (Throwable ignored) {}
    }

    /**
     * When a hit would kill a player, takes a totem from the inventory, containers or ender chest
     * and saves the player as a totem would.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryTotemPreventDeath(EntityDamageEvent e) {
        if (!inventoryTotem) return;
        if (e == null) return;

        if (!(e.getEntity() instanceof Player p)) return;

        if (p.getGameMode() == GameMode.SPECTATOR) return;

        // With a totem in either hand, vanilla's own totem handles the death.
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
        // Only damage that would take health to zero or below triggers the search.
        if ((health - finalDamage) > 0.0) return;

        boolean used = consumeOneTotemFromPlayerStorage(p);
        if (!used) return;

        // The damage is cancelled only after a totem was taken.
        e.setCancelled(true);
        applyTotemRescueEffects(p);

        try {
            p.updateInventory();
        } catch (Throwable ignored) {
        }
    }

    /**
     * True when either hand holds a totem of undying.
     */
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

    /**
     * Searches the inventory first and then, when enabled, the ender chest.
     */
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

    /**
     * Searches direct slots first, then bundles, then shulker boxes, and takes one totem from the
     * first place found.
     */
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

        // Bundles are found by type here rather than by isBundleItem.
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

    /**
     * Removes one from a slot, clearing it when one was left.
     */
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

    /**
     * Searches a shulker box's slots, then bundles inside it, and saves the box when a totem was
     * taken.
     */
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

    /**
     * Takes one totem from a bundle or a nested bundle, working on a cloned list and writing the
     * meta back only on success.
     */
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

        // The list is cloned so a failed search leaves the bundle's own list unchanged.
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

            // Nested bundles are searched with depth minus one.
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

    /**
     * Sets health to 1, removes every active effect, then gives regeneration II for 40 s,
     * absorption II for 5 s and fire resistance for 40 s.
     */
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
        // Max health below 1 is treated as 1.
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

        // Forty ticks of no-damage time and a reset fall distance keep the same hit from landing
        // again at once.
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

    /**
     * Packs coordinates like blockKey but without the world, for maps already separated by world.
     */
    private static long posKey(Block b) {
        return posKey(b.getX(), b.getY(), b.getZ());
    }

    private static long posKey(int x, int y, int z) {
        long lx = (x & 0x03_FFFF_FFL);
        long lz = (z & 0x03_FFFF_FFL);
        long ly = (y & 0x00_0000_FFFL);

        return (lx << 38) | (lz << 12) | ly;
    }
    /**
     * Walks down to the lowest sugar cane; other blocks are returned unchanged.
     */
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

    /**
     * The pin point is the center of the cane base, 0.2 above its bottom.
     */
    private Location getPinLocationForCane(Block anyCane) {
        Block base = getSugarCaneBase(anyCane);
        if (base == null) return null;
        return base.getLocation().add(0.5, 0.20, 0.5);
    }

    /**
     * Stops the item and moves it to the pin, then does the same again one tick later if it is
     * still there.
     */
    private void pinExistingItem(Item item, Location pinLoc) {
        if (item == null || pinLoc == null) return;
        try {
            item.setVelocity(new Vector(0, 0, 0));
            item.teleport(pinLoc);
        } catch (Throwable ignored) {
        }

        // The second move repeats the first one tick later.
        Bukkit.getRegionScheduler().runDelayed(this, pinLoc, t -> {
            try {
                if (!item.isValid()) return;
                item.setVelocity(new Vector(0, 0, 0));
                item.teleport(pinLoc);
            } catch (Throwable ignored) {
            }
        }, 1L);
    }

    /**
     * When a piston pushes into sugar cane, marks every cane block in that column for pinning
     * their drops at the base.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtendMarkCane(BlockPistonExtendEvent e) {
        Block piston = e.getBlock();
        if (piston == null) return;

        BlockFace dir = e.getDirection();
        if (dir == null) return;

        // Only the block directly in front of the piston is checked.
        Block hit = piston.getRelative(dir);
        if (hit == null) return;
        if (hit.getType() != Material.SUGAR_CANE) return;

        Location pinLoc = getPinLocationForCane(hit);
        if (pinLoc == null) return;

        // Every mark expires 0.4 seconds after the piston fires.
        long expires = System.nanoTime() + PIN_WINDOW_NANOS;
        ConcurrentHashMap<Long, PinnedDrop> map = pins(hit.getWorld());

        // The whole column from the hit block upward gets the same pin point.
        Block cur = hit;
        while (cur.getType() == Material.SUGAR_CANE) {
            map.put(posKey(cur), new PinnedDrop(pinLoc.clone(), expires));
            cur = cur.getRelative(BlockFace.UP);
            if (cur.getY() >= cur.getWorld().getMaxHeight()) break;
        }
    }

    /**
     * Pins a freshly spawned sugar cane item when a marked cane block is at, below or above its
     * position.
     */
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

        // Each mark is removed when used, so one marked block pins one item.
        PinnedDrop pd = map.remove(posKey(b));
        if (pd == null) pd = map.remove(posKey(b.getRelative(BlockFace.DOWN)));
        if (pd == null) pd = map.remove(posKey(b.getRelative(BlockFace.UP)));
        if (pd == null) return;
        // Expired marks are still removed here but do not pin.
        if (System.nanoTime() > pd.expiresAtNanos) return;

        Location pinLoc = pd.pinLoc;
        // The item is moved one tick later, after it has entered the world.
        Bukkit.getRegionScheduler().runDelayed(this, at, t -> pinExistingItem(it, pinLoc), 1L);
    }

    /**
     * On a silk-touch break, gives the block, its drops and any container contents straight to the
     * player a few ticks later and suppresses the natural drops.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSilkTouchRecoverBlocks(BlockBreakEvent e) {
        if (!silkTouchRecoverBlocks) return;
        if (e == null) return;
        // Breaks that already drop nothing are left alone.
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
        // Only tools with silk touch trigger recovery.
        if (silk <= 0) return;

        Material type = b.getType();
        if (type == null || type.isAir()) return;

        if (silkTouchRecoverBlacklist.contains(type)) return;

        // Spawners and trial spawners have their own handling.
        if (type == Material.SPAWNER || type == Material.TRIAL_SPAWNER) {
            handleSilkTouchSpawnerBreak(e, p, b);
            return;
        }

        // Container contents are read before the break finishes, while the block still exists.
        List<ItemStack> inventoryContents = collectInventoryBlockContents(b);

        // Drops stay on; onItemSpawnFromSilkTouch cancels the spawned items instead.
        e.setDropItems(true);
        e.setExpToDrop(0);

        String typeName = type.name();
        // Shulker boxes are given as an item carrying their contents, and only the box type is
        // suppressed.
        if (typeName.endsWith("SHULKER_BOX")) {
            ItemStack shulkerItem = createShulkerBoxItemWithContents(b);
            if (shulkerItem != null) {
                UUID trackerId = UUID.randomUUID();
                // Trackers expire 200 ms after the break, in System.nanoTime terms.
                long expiresAt = System.nanoTime() + 200_000_000L;
                List<Material> shulkerMats = new ArrayList<>();
                shulkerMats.add(type);
                silkTouchBreaks.put(trackerId, new SilkTouchBreakTracker(b.getLocation().clone(), p.getUniqueId(), expiresAt, shulkerMats));

                // The item is given three ticks later on the block's region, if the tracker still
                // exists.
                Bukkit.getRegionScheduler().runDelayed(this, b.getLocation(), t -> {
                    SilkTouchBreakTracker tracker = silkTouchBreaks.remove(trackerId);
                    if (tracker == null) return;
                    Player player = Bukkit.getPlayer(tracker.playerId);
                    if (player != null) {
                        giveOrDropNow(player, shulkerItem, tracker.location);
                    }
                }, 3L);
                return;
            }
        }

        // Used only when the block has no normal drops.
        Material itemType = convertBlockToItemMaterial(type);

        UUID trackerId = UUID.randomUUID();
        long expiresAt = System.nanoTime() + 200_000_000L;
        List<Material> blockDropTypes = new ArrayList<>();
        List<ItemStack> blockDrops = new ArrayList<>();
        // Drops are computed with the player's tool and cloned for giving later.
        try {
            Collection<ItemStack> drops = b.getDrops(tool, p);
            if (drops != null) {
                for (ItemStack drop : drops) {
                    if (!isEmpty(drop)) {
                        blockDropTypes.add(drop.getType());
                        blockDrops.add(drop.clone());
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Container content types are suppressed too, so they are given rather than dropped.
        for (ItemStack item : inventoryContents) {
            if (!isEmpty(item)) {
                blockDropTypes.add(item.getType());
            }
        }
        silkTouchBreaks.put(trackerId, new SilkTouchBreakTracker(b.getLocation().clone(), p.getUniqueId(), expiresAt, blockDropTypes));

        // Three ticks later, gives the drops or the block item and then every content item to the
        // player, dropping leftovers at the block.
        Bukkit.getRegionScheduler().runDelayed(this, b.getLocation(), t -> {
            SilkTouchBreakTracker tracker = silkTouchBreaks.remove(trackerId);
            if (tracker == null) return;

            Player player = Bukkit.getPlayer(tracker.playerId);
            if (player == null) return;

            ItemStack blockItem = null;
            try {
                blockItem = new ItemStack(itemType, 1);
            } catch (Throwable ignored) {
            }
            // The block item is a fallback for blocks whose drop list is empty.
            if (blockDrops.isEmpty() && blockItem != null && !blockItem.getType().isAir()) {
                giveOrDropNow(player, blockItem, tracker.location);
            }
            for (ItemStack drop : blockDrops) {
                giveOrDropNow(player, drop, tracker.location);
            }

            for (ItemStack item : inventoryContents) {
                if (!isEmpty(item)) {
                    giveOrDropNow(player, item, tracker.location);
                }
            }
        }, 3L);
    }

    /**
     * Cancels item spawns within 4 blocks of a live silk-touch break whose type is in that break's
     * list.
     */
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

            // A squared distance of 16 is 4 blocks.
            if (tracker.location.distanceSquared(loc) <= 16.0) {
                if (tracker.dropTypes != null && tracker.dropTypes.contains(stack.getType())) {
                    e.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * Block type is used directly as the item type.
     */
    private Material convertBlockToItemMaterial(Material blockType) {
        return blockType;
    }

	/**
	 * Copies the contents of a container block; shulker boxes and ender chests return an empty
	 * list.
	 */
	private List<ItemStack> collectInventoryBlockContents(Block block) {
		List<ItemStack> contents = new ArrayList<>();
		if (block == null) return contents;

		Material type = block.getType();
		if (type == null) return contents;

		String typeName = type.name();
		// Shulker contents travel inside the box item, and ender chest contents belong to the
		// player.
		if (typeName.endsWith("SHULKER_BOX")) return contents;
		if (type == Material.ENDER_CHEST) return contents;

		try {
			BlockState state = block.getState();
			if (state instanceof Container container) {
				Inventory inv = container.getInventory();
				if (inv != null) {
					ItemStack[] items = inv.getContents();
					if (items != null) {
						for (ItemStack it : items) {
							if (isEmpty(it)) continue;
							contents.add(it.clone());
						}
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return contents;
	}

	/**
	 * Builds a shulker item whose block state holds the broken box's contents.
	 */
	private ItemStack createShulkerBoxItemWithContents(Block block) {
		if (block == null) return null;
		Material type = block.getType();
		String typeName = type.name();
		if (!typeName.endsWith("SHULKER_BOX")) return null;

		try {
			BlockState state = block.getState();
			if (!(state instanceof ShulkerBox shulker)) return null;

			ItemStack item = new ItemStack(type, 1);
			if (!(item.getItemMeta() instanceof BlockStateMeta meta)) return null;

			meta.setBlockState(shulker);
			item.setItemMeta(meta);
			return item;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Drops the spawner itself and, optionally, spawn eggs of the spawned entity instead of
	 * vanilla drops.
	 */
	private void handleSilkTouchSpawnerBreak(BlockBreakEvent e, Player p, Block b) {
		if (e == null || p == null || b == null) return;

		// Vanilla drops and experience are turned off first.
		e.setDropItems(false);
		e.setExpToDrop(0);

		Location dropAt = b.getLocation();

		EntityType spawned = null;
		try {
			if (b.getState() instanceof CreatureSpawner cs) {
				spawned = cs.getSpawnedType();
			} else if (b.getState() instanceof TrialSpawner ts) {
				TrialSpawnerConfiguration config = ts.isOminous()
						? ts.getOminousConfiguration()
						: ts.getNormalConfiguration();
				if (config != null) spawned = config.getSpawnedType();
			}
		} catch (Throwable ignored) {
		}

		// 스포너 드랍
		if (silkTouchSpawnerDropSpawner) {
			// The spawner item has the same type as the block.
			giveOrDropNow(p, new ItemStack(b.getType(), 1), dropAt);
		}

		// 알 드랍
		if (silkTouchSpawnerDropEgg && silkTouchSpawnerEggAmount > 0 && spawned != null) {
			// Eggs are given only when a matching spawn egg material exists.
			Material egg = spawnEggMaterial(spawned);
			if (egg != null && egg != Material.AIR) {
				int amt = silkTouchSpawnerEggAmount;
				if (amt > 64) amt = 64; // 스택 한도
				if (amt > 0) {
					giveOrDropNow(p, new ItemStack(egg, amt), dropAt);
				}
			}
		}
	}

	/**
	 * Builds the egg name from the entity name. Example: ZOMBIE gives ZOMBIE_SPAWN_EGG.
	 */
	private Material spawnEggMaterial(EntityType type) {
		if (type == null) return null;

		// 엔티티 enum 이름 + "_SPAWN_EGG"로 재료 이름을 구성
		String name;
		try {
			name = type.name() + "_SPAWN_EGG";
		} catch (Throwable ignored) {
			return null;
		}

		try {
			return Material.matchMaterial(name);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Adds to the inventory and drops leftovers at dropAt, or at the player when dropAt is null.
	 */
	private void giveOrDropNow(Player p, ItemStack stack, Location dropAt) {
		if (p == null) return;
		if (isEmpty(stack)) return;

		Map<Integer, ItemStack> left;
		try {
			left = p.getInventory().addItem(stack);
		} catch (Throwable ignored) {
			// If addItem throws, the whole stack is dropped instead.
			left = new HashMap<>();
			left.put(0, stack);
		}

		if (left == null || left.isEmpty()) return;

		World w = p.getWorld();
		Location at = (dropAt == null) ? p.getLocation() : dropAt;

		for (ItemStack lf : left.values()) {
			if (isEmpty(lf)) continue;
			try {
				w.dropItemNaturally(at, lf);
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Reads a list of material names; an empty or unreadable list, or one with no valid names,
	 * yields the defaults.
	 */
	private EnumSet<Material> loadMaterialSet(String path, Set<Material> defaults) {

		EnumSet<Material> out = EnumSet.noneOf(Material.class);

		List<String> list;

		try {

			list = getConfig().getStringList(path);

		} catch (Throwable ignored) {

			list = null;

		}

		if (list == null || list.isEmpty()) {

			if (defaults != null) out.addAll(defaults);

			return out;

		}

		for (String s : list) {

			if (s == null) continue;

			String raw = s.trim();

			if (raw.isEmpty()) continue;

			String up = raw.toUpperCase(Locale.ROOT);

			Material m = null;

			try {

				// Names are tried with matchMaterial first, then valueOf.
				m = Material.matchMaterial(up);

			} catch (Throwable ignored) {
			}

			if (m == null) {

				try {

					m = Material.valueOf(up);

				} catch (Throwable ignored) {
				}

			}

			if (m != null) out.add(m);

		}

		if (out.isEmpty() && defaults != null) out.addAll(defaults);

		return out;

	}

	/**
	 * Initialises PacketEvents and registers the bundle scroll listener; failures leave bundle
	 * scrolling off.
	 */
	private void initPacketEvents() {

		try {

			PacketEvents.getAPI().init();

			bundleScrollPacketListener = new BundleScrollPacketListener();

			PacketEvents.getAPI().getEventManager().registerListener(bundleScrollPacketListener);

		} catch (Throwable ignored) {
		}

	}

	/**
	 * Unregisters the listener and terminates PacketEvents, each step guarded on its own.
	 */
	private void terminatePacketEvents() {

		try {

			if (bundleScrollPacketListener != null) {

				try {

					PacketEvents.getAPI().getEventManager().unregisterListener(bundleScrollPacketListener);

				} catch (Throwable ignored) {
				}

				bundleScrollPacketListener = null;

			}

		} catch (Throwable ignored) {
		}

		try {

			PacketEvents.getAPI().terminate();

		} catch (Throwable ignored) {
		}

	}

	/**
	 * Turns bundle-selection packets into scroll work on the player's scheduler.
	 */
	private final class BundleScrollPacketListener extends PacketListenerAbstract {

		/**
		 * Runs when packets arrive, so nothing here touches the world; only the player lookup and
		 * slot values are read.
		 */
		public void onPacketReceive(PacketReceiveEvent event) {

			if (!bundleScroll) return;

			if (event == null) return;

			// Only bundle item selection packets are handled.
			if (event.getPacketType() != PacketType.Play.Client.SELECT_BUNDLE_ITEM) return;

			WrapperPlayClientSelectBundleItem w;

			try {

				w = new WrapperPlayClientSelectBundleItem(event);

			} catch (Throwable ignored) {

				return;

			}

			UUID playerId;

			try {

				playerId = event.getUser().getUUID();

			} catch (Throwable ignored) {

				return;

			}

			Player p = Bukkit.getPlayer(playerId);

			if (p == null) return;

			int slotId = safeGetSelectBundleSlot(w);

			int selectedIndex = safeGetSelectBundleIndex(w);

			if (slotId < 0) return;

			if (selectedIndex < 0) return;

			// Negative slot or index values are dropped before scheduling.
			queueBundleScrollWork(p, slotId, selectedIndex);

		}

	}

	/**
	 * Returns -1 when the slot cannot be read.
	 */
	private int safeGetSelectBundleSlot(WrapperPlayClientSelectBundleItem w) {

		try {

			return w.getSlotId();

		} catch (Throwable ignored) {
		}

		return -1;

	}

	private int safeGetSelectBundleIndex(WrapperPlayClientSelectBundleItem w) {

		try {

			return w.getSelectedItemIndex();

		} catch (Throwable ignored) {
		}

		return -1;

	}

	/**
	 * Moves the scroll handling onto the player's scheduler.
	 */
	private void queueBundleScrollWork(Player p, int slotId, int selectedIndex) {

		if (p == null) return;

		p.getScheduler().run(this, t -> handleBundleScrollSelect(p, slotId, selectedIndex), null);

	}

	/**
	 * Rotates a bundle's contents when the selection wraps past the visible window, so scrolling
	 * reaches items beyond it.
	 */
	private void handleBundleScrollSelect(Player p, int slotId, int selectedIndex) {

		if (!bundleScroll) return;

		if (p == null) return;

		if (slotId < 0) return;

		InventoryView view;

		try {

			view = p.getOpenInventory();

		} catch (Throwable ignored) {

			return;

		}

		if (view == null) return;

		// The packet's slot is turned into a raw slot of the open view.
		int viewRawSlot = resolveBundleViewRawSlot(p, view, slotId);

		if (viewRawSlot < 0) return;

		ItemStack bundleItem = safeGetViewItem(view, viewRawSlot);

		if (!isBundleItem(bundleItem)) return;

		BundleMeta bm;

		try {

			bm = (BundleMeta) bundleItem.getItemMeta();

		} catch (Throwable ignored) {

			return;

		}

		if (bm == null) return;

		List<ItemStack> stacks;

		try {

			stacks = bm.getItems();

		} catch (Throwable ignored) {

			return;

		}

		if (stacks == null) return;

		int stackCount = stacks.size();

		// Bundles with fewer stacks than the minimum are left alone.
		if (stackCount < bundleScrollMinStacks) return;

		int window = clampInt(bundleScrollWindowSize, 1, 64);

		// Example: 20 stacks with a window of 8 gives visible 8 and last index 7.
		int visibleCount = Math.min(window, stackCount);

		int lastVisible = visibleCount - 1;

		if (lastVisible < 0) return;

		if (selectedIndex < 0 || selectedIndex > lastVisible) return;

		UUID pid = p.getUniqueId();

		// The container id is passed as 0, so state is per player and raw slot.
		BundleScrollState state = getBundleScrollState(pid, 0, viewRawSlot);

		long now = System.nanoTime();

		// A wrap is a move from the last visible index to 0, or from 0 to the last.
		boolean downWrap = (state.lastIndex == lastVisible && selectedIndex == 0);

		boolean upWrap = (state.lastIndex == 0 && selectedIndex == lastVisible);

		if (!downWrap && !upWrap) {

			if (selectedIndex != state.lastIndex) state.lastIndex = selectedIndex;

			return;

		}

		// Within the cooldown the index is still updated but nothing rotates.
		if (now - state.lastRotateNanos < bundleScrollCooldownNanos) {

			state.lastIndex = selectedIndex;

			return;

		}

		state.lastRotateNanos = now;

		state.lastIndex = selectedIndex;

		int pages = clampInt(bundleScrollStep, 1, 64);

		// Example: step 1 and 8 visible rotate 8 entries per wrap.
		int pageShift = pages * Math.max(1, visibleCount);

		boolean changed;

		// Scrolling down past the end rotates left, and scrolling up past the start rotates right.
		if (downWrap) {

			changed = rotateBundleMetaLeft(bm, pageShift);

		} else {

			changed = rotateBundleMetaRight(bm, pageShift);

		}

		if (changed) {

			// The rotated meta is put on a clone that replaces the slot, followed by an inventory
			// update.
			ItemStack updated = bundleItem.clone();

			updated.setItemMeta(bm);

			safeSetViewItem(view, viewRawSlot, updated);

			try {

				p.updateInventory();

			} catch (Throwable ignored) {
			}

		}

	}

	/**
	 * Finds the view's raw slot holding the bundle for a packet slot id, or -1.
	 */
	private int resolveBundleViewRawSlot(Player p, InventoryView view, int slotId) {

		if (p == null || view == null) return -1;

		if (slotId < 0) return -1;

		int topSize;

		try {

			topSize = (view.getTopInventory() == null) ? 0 : view.getTopInventory().getSize();

		} catch (Throwable ignored) {

			topSize = 0;

		}

		int bottomSize;

		try {

			bottomSize = (view.getBottomInventory() == null) ? 0 : view.getBottomInventory().getSize();

		} catch (Throwable ignored) {

			bottomSize = 0;

		}

		// Highest raw slot of the view.
		int maxRaw = topSize + bottomSize - 1;

		// Ids inside the top inventory are used directly when they hold a bundle.
		if (slotId >= 0 && slotId < topSize) {

			ItemStack direct = safeGetViewItem(view, slotId);

			if (isBundleItem(direct)) return slotId;

		}

		// another window numbers the player's slots after its own: main 9-35 and hotbar 36-44 of the player's window begin at topSize
		int bottomIndex = protocolSlotToBottomIndex(view.getType() == InventoryType.CRAFTING ? slotId : slotId - topSize + 9, bottomSize);

		if (bottomIndex >= 0) {

			// Bottom slots are numbered from topSize in the view.
			int raw = topSize + bottomIndex;

			if (raw >= 0 && raw <= maxRaw) {

				ItemStack mapped = safeGetViewItem(view, raw);

				if (isBundleItem(mapped)) return raw;

			}

		}

		return -1;

	}

	// 플레이어 인벤토리 창의 프로토콜 슬롯 번호를 하단 인벤토리 인덱스로 변환
	private int protocolSlotToBottomIndex(int slotId, int bottomSize) {

		// Maps protocol slot numbers of the player window to PlayerInventory indexes: 36-44 to
		// 0-8, 9-35 unchanged and 45 to 40.
		if (bottomSize <= 0) return -1;

		if (slotId >= 36 && slotId <= 44) {

			int idx = slotId - 36;

			return idx < bottomSize ? idx : -1;

		}

		if (slotId >= 9 && slotId <= 35) {

			int idx = slotId;

			return idx < bottomSize ? idx : -1;

		}

		if (slotId == 45) {

			int idx = 40;

			return idx < bottomSize ? idx : -1;

		}

		return -1;

	}

	/**
	 * Creates state on first use; a null player gets a fresh state that is never stored.
	 */
	private BundleScrollState getBundleScrollState(UUID playerId, int containerId, int rawSlot) {

		if (playerId == null) return new BundleScrollState();

		long key = bundleScrollKey(containerId, rawSlot);

		ConcurrentHashMap<Long, BundleScrollState> perPlayer =

				bundleScrollStates.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());

		return perPlayer.computeIfAbsent(key, k -> new BundleScrollState());

	}

	/**
	 * Puts the container id in the high 32 bits and the raw slot in the low 32 bits.
	 */
	private long bundleScrollKey(int containerId, int rawSlot) {

		return (((long) containerId) << 32) ^ (rawSlot & 0xFFFF_FFFFL);

	}

	/**
	 * Rotates the list left by shift modulo size. Example: 20 items shifted by 8 puts old item 8
	 * first.
	 */
	private boolean rotateBundleMetaLeft(BundleMeta bm, int shift) {

		if (bm == null) return false;

		List<ItemStack> items;

		try {

			items = bm.getItems();

		} catch (Throwable ignored) {

			return false;

		}

		if (items == null) return false;

		int n = items.size();

		if (n <= 1) return false;

		int s = shift;

		if (s < 0) s = -s;

		if (s == 0) return false;

		// A shift that is a multiple of the size changes nothing and returns false.
		s %= n;

		if (s == 0) return false;

		List<ItemStack> rotated = new ArrayList<>(n);

		for (int i = 0; i < n; i++) {

			rotated.add(items.get((i + s) % n));

		}

		try {

			bm.setItems(rotated);

			return true;

		} catch (Throwable ignored) {

			return false;

		}

	}

	/**
	 * A right rotation by s is a left rotation by n minus s.
	 */
	private boolean rotateBundleMetaRight(BundleMeta bm, int shift) {

		if (bm == null) return false;

		List<ItemStack> items;

		try {

			items = bm.getItems();

		} catch (Throwable ignored) {

			return false;

		}

		if (items == null) return false;

		int n = items.size();

		if (n <= 1) return false;

		int s = shift;

		if (s < 0) s = -s;

		if (s == 0) return false;

		s %= n;

		if (s == 0) return false;

		return rotateBundleMetaLeft(bm, n - s);

	}

	/**
	 * Reads a raw slot, mapping it to the top or bottom inventory by the top size.
	 */
	private ItemStack safeGetViewItem(InventoryView view, int rawSlot) {

		if (view == null) return null;

		if (rawSlot < 0) return null;

		Inventory top;

		Inventory bottom;

		try {

			top = view.getTopInventory();

			bottom = view.getBottomInventory();

		} catch (Throwable ignored) {

			return null;

		}

		int topSize;

		try {

			topSize = (top == null) ? 0 : top.getSize();

		} catch (Throwable ignored) {

			topSize = 0;

		}

		if (rawSlot < topSize) {

			try {

				return top.getItem(rawSlot);

			} catch (Throwable ignored) {

				return null;

			}

		}

		int bSlot = rawSlot - topSize;

		if (bottom == null) return null;

		int bSize = 0;

		try {

			bSize = bottom.getSize();

		} catch (Throwable ignored) {

			bSize = 0;

		}

		if (bSlot < 0 || bSlot >= bSize) return null;

		try {

			return bottom.getItem(bSlot);

		} catch (Throwable ignored) {

			return null;

		}

	}

	/**
	 * Writes a raw slot using the same mapping as safeGetViewItem.
	 */
	private void safeSetViewItem(InventoryView view, int rawSlot, ItemStack item) {

		if (view == null) return;

		if (rawSlot < 0) return;

		Inventory top;

		Inventory bottom;

		try {

			top = view.getTopInventory();

			bottom = view.getBottomInventory();

		} catch (Throwable ignored) {

			return;

		}

		int topSize;

		try {

			topSize = (top == null) ? 0 : top.getSize();

		} catch (Throwable ignored) {

			topSize = 0;

		}

		if (rawSlot < topSize) {

			try {

				top.setItem(rawSlot, item);

			} catch (Throwable ignored) {
			}

			return;

		}

		int bSlot = rawSlot - topSize;

		if (bottom == null) return;

		int bSize = 0;

		try {

			bSize = bottom.getSize();

		} catch (Throwable ignored) {

			bSize = 0;

		}

		if (bSlot < 0 || bSlot >= bSize) return;

		try {

			bottom.setItem(bSlot, item);

		} catch (Throwable ignored) {
		}

	}

	/**
	 * After a water bottle is used on dirt, checks one tick later whether the dirt became mud and
	 * starts spreading from there.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)

	public void onMudBottleUseSpread(PlayerInteractEvent e) {

		if (!mudSpread) return;

		if (e == null) return;

		if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

		EquipmentSlot hand = e.getHand();

		if (hand == null) return;

		Player p = e.getPlayer();

		if (p == null) return;

		if (p.getGameMode() == GameMode.SPECTATOR) return;

		// Main-hand water bottles take precedence, so an off-hand event is ignored.
		if (hand == EquipmentSlot.OFF_HAND) {

			ItemStack mainHand = p.getInventory().getItemInMainHand();

			if (isWaterBottle(mainHand)) return;

		}

		ItemStack held = e.getItem();

		if (!isWaterBottle(held)) return;

		Block clicked = e.getClickedBlock();

		if (clicked == null) return;

		// Only dirt is handled; other blocks are left alone.
		if (clicked.getType() != Material.DIRT) return;

		World world = clicked.getWorld();

		UUID wid = world.getUID();

		int x = clicked.getX();

		int y = clicked.getY();

		int z = clicked.getZ();

		int cx = x >> 4;

		int cz = z >> 4;

		// The check runs one tick later on the clicked block's region, after vanilla has changed
		// it.
		Bukkit.getRegionScheduler().runDelayed(this, world, cx, cz,
				t -> mudSpreadAfterVanilla(wid, x, y, z), 1L);

	}

	/**
	 * A water bottle is a potion item with base type WATER.
	 */
	private boolean isWaterBottle(ItemStack it) {

		if (isEmpty(it)) return false;

		if (it.getType() != Material.POTION) return false;

		ItemMeta meta = it.getItemMeta();

		if (meta instanceof PotionMeta pm) {

			PotionType base;

			try {

				base = pm.getBasePotionType();

			} catch (Throwable ignored) {

				return false;

			}

			return base == PotionType.WATER;

		}

		return false;

	}

	/**
	 * Starts spreading only if the clicked block is now mud.
	 */
	private void mudSpreadAfterVanilla(UUID worldId, int x, int y, int z) {

		if (!mudSpread) return;

		if (mudSpreadRange <= 0) return;

		World w = Bukkit.getWorld(worldId);

		if (w == null) return;

		int cx = x >> 4;

		int cz = z >> 4;

		if (!w.isChunkLoaded(cx, cz)) return;

		Block b = w.getBlockAt(x, y, z);

		if (b.getType() != Material.MUD) return;

		startMudSpreadFromMudBlock(worldId, x, y, z);

	}
    /**
     * Creates one job per origin and queues its four horizontal neighbours at distance 1.
     */
    private void startMudSpreadFromMudBlock(UUID worldId, int x, int y, int z) {
        if (!mudSpread) return;

        int range = mudSpreadRange;
        if (range <= 0) return;

        long jobKey = blockKey(worldId, x, y, z);
        MudSpreadJob job = new MudSpreadJob(worldId, x, y, z, range);
        // putIfAbsent keeps a running job for the same origin.
        MudSpreadJob existing = mudSpreadJobs.putIfAbsent(jobKey, job);
        if (existing != null) return; // already running

        World w = Bukkit.getWorld(worldId);
        if (w == null) {
            mudSpreadJobs.remove(jobKey);
            return;
        }

        // Seed: mark source as visited and enqueue the 4 adjacent blocks at dist=1
        job.visited.add(jobKey);
        // The origin is visited, so the spread never returns to it.
        if (range >= 1) {
            final int ox = job.originX;
            final int oy = job.originY;
            final int oz = job.originZ;

            enqueueMudNode(w, job, ox + 1, oy, oz, 1);
            enqueueMudNode(w, job, ox - 1, oy, oz, 1);
            enqueueMudNode(w, job, ox, oy, oz + 1, 1);
            enqueueMudNode(w, job, ox, oy, oz - 1, 1);
        }

        // No loaded neighbour means no job.
        if (job.queue.isEmpty()) {
            mudSpreadJobs.remove(jobKey);
            return;
        }

        // Schedule the first spread step on the next tick.
        scheduleNextMudSpreadTick(jobKey, 1L);
    }

    /**
     * Schedules the next step on the origin's region.
     */
    private void scheduleNextMudSpreadTick(long jobKey, long delayTicks) {
        MudSpreadJob job = mudSpreadJobs.get(jobKey);
        if (job == null) return;

        World w = Bukkit.getWorld(job.worldId);
        if (w == null) return;

        int cx = job.originX >> 4;
        int cz = job.originZ >> 4;

        // The task re-checks the job still exists before stepping.
        ScheduledTask t = Bukkit.getRegionScheduler().runDelayed(
                this,
                w,
                cx,
                cz,
                st -> {
                    if (!mudSpread) return;
                    if (mudSpreadRange <= 0) return;
                    // Job may have been cancelled while waiting.
                    if (!mudSpreadJobs.containsKey(jobKey)) return;
                    mudSpreadTick(jobKey);
                },
                sanitizeTicks(delayTicks)
        );

        // The handle is kept so the job can be cancelled.
        job.task = t;
    }

    /**
     * Queues a block once, only when it is within range and its chunk is loaded.
     */
    private void enqueueMudNode(World w, MudSpreadJob job, int x, int y, int z, int dist) {
        if (job == null) return;
        if (dist > job.range) return;

        // Never touch/load chunks: only process if already loaded.
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) return;

        long k = blockKey(job.worldId, x, y, z);
        // visited.add returns false for a block already queued.
        if (!job.visited.add(k)) return;

        job.queue.addLast(new MudNode(x, y, z, dist));
    }

    /**
     * Processes up to the per-step count from the queue, then schedules the next step or ends the
     * job.
     */
    private void mudSpreadTick(long jobKey) {
        MudSpreadJob job = mudSpreadJobs.get(jobKey);
        if (job == null) return;

        // Mark current task as consumed; next tick we'll schedule a new one if needed.
        job.task = null;

        // A switched-off feature ends the job.
        if (!mudSpread || mudSpreadRange <= 0) {
            stopMudSpreadJob(jobKey);
            return;
        }

        World w = Bukkit.getWorld(job.worldId);
        if (w == null) {
            stopMudSpreadJob(jobKey);
            return;
        }

        int perStep = mudSpreadBlocksPerStep;
        if (perStep < 1) perStep = 1;

        // Example: 8 per step handles eight queued blocks per run.
        for (int i = 0; i < perStep; i++) {
            MudNode node = job.queue.pollFirst();
            if (node == null) break;
            mudSpreadProcessNode(jobKey, job, w, node.x(), node.y(), node.z(), node.dist());
        }

        // Processing may have stopped the job.
        if (!mudSpreadJobs.containsKey(jobKey)) return;

        if (job.queue.isEmpty()) {
            stopMudSpreadJob(jobKey);
            return;
        }

        // Always obey the interval (no tight loop, no chaining).
        long periodTicks = sanitizeTicks(mudSpreadStepIntervalTicks);
        scheduleNextMudSpreadTick(jobKey, periodTicks);
    }

    /**
     * Removes the job and cancels its pending task.
     */
    private void stopMudSpreadJob(long jobKey) {
        MudSpreadJob job = mudSpreadJobs.remove(jobKey);
        if (job == null) return;

        ScheduledTask t = job.task;
        job.task = null;
        if (t != null) {
            try {
                t.cancel();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Cancels every pending task and clears the map.
     */
    private void cancelMudSpreadTasks() {
        for (MudSpreadJob job : mudSpreadJobs.values()) {
            if (job == null) continue;

            ScheduledTask t = job.task;
            job.task = null;
            if (t == null) continue;
            try {
                t.cancel();
            } catch (Throwable ignored) {
            }
        }
        mudSpreadJobs.clear();
    }

    /**
     * Turns dirt into mud, passes through mud, stops at anything else, and queues neighbours while
     * under the range.
     */
    private void mudSpreadProcessNode(long jobKey, MudSpreadJob job, World w, int x, int y, int z, int dist) {
        if (job == null) return;
        if (!mudSpread) return;
        if (dist > job.range) return;

        // Never touch/load chunks.
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) return;

        Block b = w.getBlockAt(x, y, z);

        Material t = b.getType();
        // Dirt becomes mud with physics off.
        if (t == Material.DIRT) {
            b.setType(Material.MUD, false);
        } else if (t != Material.MUD) {
            // Stop spreading at non-matching terrain.
            return;
        }

        // Neighbours are queued only below the range. Example: range 6 stops at distance 6.
        if (dist >= job.range) return;

        int nd = dist + 1;
        enqueueMudNode(w, job, x + 1, y, z, nd);
        enqueueMudNode(w, job, x - 1, y, z, nd);
        enqueueMudNode(w, job, x, y, z + 1, nd);
        enqueueMudNode(w, job, x, y, z - 1, nd);
    }

    /**
     * Same packing as blockKey, for callers with coordinates and a world UUID.
     */
    private long blockKey(UUID worldId, int xIn, int yIn, int zIn) {
        long x = (xIn & 0x3FFFFFFL);
        long y = (yIn & 0xFFFL);
        long z = (zIn & 0x3FFFFFFL);
        long pos = (x << 38) | (z << 12) | y;
        // Mix world id so separate worlds don't collide as often.
        return pos ^ worldId.getMostSignificantBits() ^ worldId.getLeastSignificantBits();
    }
    /**
     * Starts checking a spawned concrete powder, shulker box or bundle item for water.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawnConcretePowderWater(ItemSpawnEvent e) {
        if (!concretePowderInWater) return;
        if (e == null) return;
        Item item = e.getEntity();
        if (item == null) return;

        ItemStack stack = item.getItemStack();
        if (!isConcreteConvertCandidate(stack)) return;

        // Start polling. Folia-safe (per-entity scheduler).
        startConcretePowderPoll(item, 0);
    }

    /**
     * Also starts checking candidate items added to the world another way.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityAddConcretePowderWater(EntityAddToWorldEvent e) {
        if (!concretePowderInWater) return;
        if (e == null) return;
        if (!(e.getEntity() instanceof Item item)) return;

        ItemStack stack = item.getItemStack();
        if (!isConcreteConvertCandidate(stack)) return;

        startConcretePowderPoll(item, 0);
    }

    /**
     * Candidates are powder, or shulker boxes and bundles when those options are on.
     */
    private boolean isConcreteConvertCandidate(ItemStack stack) {
        if (isEmpty(stack)) return false;
        if (POWDER_TO_CONCRETE.containsKey(stack.getType())) return true;
        if (concretePowderInWaterUseShulkers && isShulkerBoxItem(stack)) return true;
        if (concretePowderInWaterUseBundles && isBundleItem(stack)) return true;
        return false;
    }

    /**
     * Only one check loop runs per item id.
     */
    private void startConcretePowderPoll(Item item, int ticksElapsed) {
        if (item == null) return;
        UUID id = item.getUniqueId();

        // Ensure a single poll loop per item id.
        if (!concretePowderPollActive.add(id)) return;
        scheduleConcretePowderPoll(item, ticksElapsed);
    }

    /**
     * The next check runs two ticks later on the item's scheduler.
     */
    private void scheduleConcretePowderPoll(Item item, int ticksElapsed) {
        if (item == null) return;

        try {
            item.getScheduler().runDelayed(this, t -> {
                // allow re-scheduling later
                concretePowderPollActive.remove(item.getUniqueId());
                tickConcretePowderPoll(item, ticksElapsed + CONCRETE_POLL_INTERVAL);
            }, null, CONCRETE_POLL_INTERVAL);
        } catch (Throwable ignored) {
            // If the item can't be scheduled anymore, just drop it.
        }
    }

    /**
     * Converts the item if it is in a water source; otherwise checks again until 60 ticks.
     */
    private void tickConcretePowderPoll(Item item, int ticksElapsed) {
        if (!concretePowderInWater) return;

        // Item may already be removed.
        try {
            if (!item.isValid()) return;
        } catch (Throwable ignored) {
            return;
        }

        Location loc;
        try {
            loc = item.getLocation();
        } catch (Throwable ignored) {
            return;
        }

        if (isItemInWaterSource(loc)) {
            doConcreteConvert(item, loc);
            return;
        }

        // Give up after 60 ticks.
        if (ticksElapsed >= CONCRETE_POLL_MAX_TICKS) {
            // After 60 ticks the loop ends and the id stays out of the active set.
            return;
        }

        // Not converted yet -> keep checking.
        UUID id = item.getUniqueId();
        // The loop re-adds the id before scheduling again.
        if (!concretePowderPollActive.add(id)) return;
        scheduleConcretePowderPoll(item, ticksElapsed);
    }

    /**
     * Checks the block at the item and the block below it.
     */
    private boolean isItemInWaterSource(Location loc) {
        if (loc == null) return false;
        World w = loc.getWorld();
        if (w == null) return false;

        Block at = w.getBlockAt(loc);
        if (isWaterSource(at)) return true;

        // 如果物品坐标位于仅占整格的方块上方边缘，也可以考虑使用方块下方。
        Block below = at.getRelative(BlockFace.DOWN);
        return isWaterSource(below);
    }

    /**
     * Turns powder into concrete by replacing the item, or converts powder inside a shulker box or
     * bundle.
     */
    private void doConcreteConvert(Item item, Location loc) {
        if (item == null || loc == null) return;

        ItemStack original;
        try {
            original = item.getItemStack();
        } catch (Throwable ignored) {
            return;
        }
        if (isEmpty(original)) return;

        // Case A: plain concrete powder -> concrete
        Material concreteMat = POWDER_TO_CONCRETE.get(original.getType());
        // A new concrete item with the same amount replaces the powder; any meta is not kept.
        if (concreteMat != null) {
            int amount = original.getAmount();

            try {
                item.remove();
            } catch (Throwable ignored) {
            }

            spawnConcreteItem(loc, new ItemStack(concreteMat, amount));
            spawnConcreteConvertEffect(loc.clone().add(0.5, 0.5, 0.5));
            return;
        }

        // Case B: shulker box item (recursively convert contained concrete powder), and/or bundle.
        ItemStack converted = null;

        // A shulker box and a bundle are each converted on a copy, which replaces the stack only
        // when something changed.
        if (concretePowderInWaterUseShulkers && isShulkerBoxItem(original)) {
            ItemStack copy = original.clone();
            if (convertConcretePowderInShulkerItem(copy)) {
                converted = copy;
            }
        } else if (concretePowderInWaterUseBundles && isBundleItem(original)) {
            ItemStack copy = original.clone();
            if (convertConcretePowderInBundleItem(copy, concretePowderInWaterBundleMaxDepth)) {
                converted = copy;
            }
        }

        // Containers without powder are left as they are.
        if (converted == null) return;

        try {
            item.setItemStack(converted);
        } catch (Throwable ignored) {
        }

        spawnConcreteConvertEffect(loc.clone().add(0.5, 0.5, 0.5));
    }

    /**
     * Drops the concrete with no velocity.
     */
    private void spawnConcreteItem(Location loc, ItemStack stack) {
        if (loc == null || isEmpty(stack)) return;
        World w = loc.getWorld();
        if (w == null) return;

        try {
            Item spawned = w.dropItem(loc, stack);
            spawned.setVelocity(new Vector(0, 0, 0));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts powder in a shulker box's slots, and in bundles there, then saves the box.
     */
    private boolean convertConcretePowderInShulkerItem(ItemStack boxItem) {
        if (!isShulkerBoxItem(boxItem)) return false;

        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return false;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return false;

        Inventory inv = shulker.getInventory();
        boolean changed = false;

        // Slots are changed in place.
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack it;
            try {
                it = inv.getItem(slot);
            } catch (Throwable ignored) {
                continue;
            }
            if (isEmpty(it)) continue;

            Material concrete = POWDER_TO_CONCRETE.get(it.getType());
            if (concrete != null) {
                try {
                    inv.setItem(slot, new ItemStack(concrete, it.getAmount()));
                } catch (Throwable ignored) {
                }
                changed = true;
                continue;
            }

            // 箱子内的收纳袋也一并处理。
            if (concretePowderInWaterUseBundles && isBundleItem(it)) {
                ItemStack bundleCopy = it.clone();
                if (convertConcretePowderInBundleItem(bundleCopy, concretePowderInWaterBundleMaxDepth)) {
                    try {
                        inv.setItem(slot, bundleCopy);
                    } catch (Throwable ignored) {
                    }
                    changed = true;
                }
            }
        }

        // An unchanged box is not rewritten.
        if (!changed) return false;

        try {
            bsm.setBlockState(shulker);
            boxItem.setItemMeta(bsm);
        } catch (Throwable ignored) {
            return false;
        }

        return true;
    }

    /**
     * Converts powder in a bundle and in nested bundles and shulker boxes, building a new list.
     */
    private boolean convertConcretePowderInBundleItem(ItemStack bundleItem, int depth) {
        if (!isBundleItem(bundleItem)) return false;
        if (depth <= 0) return false;
        if (!(bundleItem.getItemMeta() instanceof BundleMeta bm)) return false;

        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (Throwable ignored) {
            return false;
        }
        if (items == null || items.isEmpty()) return false;

        // Unchanged items keep their position in the new list.
        List<ItemStack> newItems = new ArrayList<>(items.size());
        boolean changed = false;

        for (ItemStack it : items) {
            if (isEmpty(it)) {
                newItems.add(it);
                continue;
            }

            Material concrete = POWDER_TO_CONCRETE.get(it.getType());
            if (concrete != null) {
                newItems.add(new ItemStack(concrete, it.getAmount()));
                changed = true;
                continue;
            }

            // Recursively handle nested bundle.
            if (concretePowderInWaterUseBundles && depth > 1 && isBundleItem(it)) {
                ItemStack nested = it.clone();
                if (convertConcretePowderInBundleItem(nested, depth - 1)) {
                    newItems.add(nested);
                    changed = true;
                    continue;
                }
            }

            // Recursively handle shulker boxes inside bundle.
            if (concretePowderInWaterUseShulkers && isShulkerBoxItem(it)) {
                ItemStack shulkerCopy = it.clone();
                if (convertConcretePowderInShulkerItem(shulkerCopy)) {
                    newItems.add(shulkerCopy);
                    changed = true;
                    continue;
                }
            }

            newItems.add(it);
        }

        // The bundle is rewritten only when something changed.
        if (!changed) return false;

        try {
            bm.setItems(newItems);
            bundleItem.setItemMeta(bm);
        } catch (Throwable ignored) {
            return false;
        }

        return true;
    }

    /**
     * A source is water with level 0.
     */
    private boolean isWaterSource(Block block) {
        if (block == null) return false;
        if (block.getType() != Material.WATER) return false;

        BlockData bd = block.getBlockData();
        if (bd instanceof Levelled levelled) {
            // Level 0 = source block. Flowing water has higher levels.
            return levelled.getLevel() == 0;
        }
        return false;
    }

    /**
     * Plays a sand sound and splash particles at the spot.
     */
    private void spawnConcreteConvertEffect(Location loc) {
        if (loc == null) return;
        World w = loc.getWorld();
        if (w == null) return;

        try {
            w.playSound(loc, Sound.BLOCK_SAND_PLACE, SoundCategory.BLOCKS, 0.8f, 1.3f);
        } catch (Throwable ignored) {
        }

        try {
            w.spawnParticle(Particle.SPLASH, loc, 6, 0.15, 0.15, 0.15, 0.04);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancels farmland turning to dirt when water is near.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFarmlandFadeProtect(BlockFadeEvent e) {
        if (!pistonProtectFarmland) return;

        Block block = e.getBlock();

        // 只处理仍然是耕地的方块
        if (block.getType() != Material.FARMLAND) return;

        // 仅拦截“耕地 -> 泥土”的变化
        if (e.getNewState().getType() != Material.DIRT) return;

        // The check uses a cube of the set radius.
        if (!pistonFarmlandHasWater(block, pistonProtectFarmlandWaterRadius)) return;

        // 水在范围内：禁止变回泥土
        e.setCancelled(true);
    }

    /**
     * Scans a cube around the farmland for water or a waterlogged block. Example: radius 4 checks
     * up to 729 blocks.
     */
    private boolean pistonFarmlandHasWater(Block farmland, int radius) {
        if (farmland == null) return false;
        World world = farmland.getWorld();

        int fx = farmland.getX();
        int fy = farmland.getY();
        int fz = farmland.getZ();

        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;

        // Layers outside the world's height are skipped.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    int cy = fy + dy;
                    if (cy < minY || cy > maxY) continue;

                    Block b = world.getBlockAt(fx + dx, cy, fz + dz);
                    if (b.getType() == Material.WATER) return true;

                    BlockData bd = b.getBlockData();
                    if (bd instanceof Waterlogged wl && wl.isWaterlogged()) return true;
                }
            }
        }

        return false;
    }

}
