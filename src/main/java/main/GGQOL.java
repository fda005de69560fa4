package main;
import com.github.retrooper.packetevents.PacketEvents;

import io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private static final int BULK_CRAFT_MAX_CRAFTS = Integer.MAX_VALUE;
    private static final int BULK_TRADE_MAX_TRADES = Integer.MAX_VALUE;

    private static final int SEA_PICKLE_MAX = 4;

    private static final String ANVIL_COST_PREFIX = "Cost: ";
    private static final int CURE_MAJOR_POSITIVE = 20;
    private static final int CURE_MINOR_POSITIVE = 25;

    private static final long WORK_START = 0L;
    private static final long WORK_END = 24000L;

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
            Material.NOTE_BLOCK, Material.CAMPFIRE, Material.SOUL_CAMPFIRE
    );

    private static final EnumSet<Material> VILLAGER_JOB_SITES = EnumSet.of(
            Material.BARREL, Material.BLAST_FURNACE, Material.BREWING_STAND, Material.CARTOGRAPHY_TABLE,
            Material.CAULDRON, Material.COMPOSTER, Material.FLETCHING_TABLE, Material.GRINDSTONE,
            Material.LECTERN, Material.LOOM, Material.SMITHING_TABLE, Material.SMOKER, Material.STONECUTTER
    );

    private static final EnumMap<Material, TreeType> SAPLING_TREE_TYPES = new EnumMap<>(Material.class);

    private final Set<Long> bonemealPending = ConcurrentHashMap.newKeySet();
    private final Set<Long> replantPending = ConcurrentHashMap.newKeySet();

    private final Set<Long> smeltLocks = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Material, Integer> fuelTicksCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, ScheduledTask> replantTasks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long> durabilityWarnCooldown = new ConcurrentHashMap<>();
    private final Set<UUID> armorNearBreakDamagePass = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<UUID, VillagerTradeClickState> villagerTradeClicks = new ConcurrentHashMap<>();

    private boolean instantFurnace, instantSmoker, instantBlastFurnace, instantBrewing, instantCampfire;
    private double fuelCostMultiplier;
    private boolean safeFuelMode;
    private boolean instantAnimals, animalsInstantGrow, animalsInstantTame, animalsResetBreedCooldown;
    private boolean animalsFeedUsesMultiplier, animalsFeedUseShulkers, animalsFeedUseBundles;
    private int animalsFeedBundleMaxDepth;
    private boolean autoPlant, autoPlantAllowCreative, autoPlantUseShulkers, autoPlantUseBundles;
    private int autoPlantBundleMaxDepth;
    private int replantTries;
    private boolean bonemealMaxGrow;
    private int bonemealBambooCap, bonemealSugarCaneCap, bonemealCactusCap;

    private static final Object TREE_GEN_LOCK = new Object();

    private static final int DURABILITY_WARN_REMAINING = 1;
    private static final long DURABILITY_WARN_COOLDOWN_MS = 1200L;

    private boolean villagersInstantCure, villagersInstantWorkbenchUpdate;
    private int villagersInstantWorkbenchRange;
    private boolean villagersResetTradeCooldown;

    private boolean bulkCrafting, bulkCraftingUseShulkers, bulkCraftingUseBundles;
    private int bulkCraftingBundleMaxDepth;
    private boolean villagersBulkTrading, villagersBulkTradingUseShulkers, villagersBulkTradingUseBundles;
    private int villagersBulkTradingBundleMaxDepth;
    private boolean villagersBulkTradingDropOver64;
    private int villagersBulkTradingDoubleClickTicks;

    private boolean seaPicklesFastPlace, seaPicklesFastPlaceUseShulkers, seaPicklesFastPlaceUseBundles;
    private int seaPicklesFastPlaceBundleMaxDepth;

    private boolean anvilUnlimitedRepairCost;
    private int anvilMaxRepairCost;

    private boolean armoredElytra, preventToolBreak, preventArmorBreak;
    private boolean inventoryTotem, inventoryTotemUseShulkers, inventoryTotemUseBundles, inventoryTotemCheckEnderChest, inventoryTotemSkipIfHeld;
    private int inventoryTotemBundleMaxDepth;


    private NamespacedKey zvCurePlayerKey;
    private NamespacedKey anvilCostLoreKey;
    private NamespacedKey armoredElytraTagKey;
    private NamespacedKey armoredElytraArmorModKey;
    private NamespacedKey armoredElytraToughModKey;
    private NamespacedKey armoredElytraKbModKey;
    private NamespacedKey armoredElytraKey;

    private static final long PIN_WINDOW_NANOS = 400000000L;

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

    private record SavedBlock(int x, int y, int z, BlockData data) {}

    private static final class PinnedDrop {
        final Location pinLoc;
        final long expiresAtNanos;

        PinnedDrop(Location pinLoc, long expiresAtNanos) {
            this.pinLoc = pinLoc;
            this.expiresAtNanos = expiresAtNanos;
        }
    }

    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, PinnedDrop>> canePins = new ConcurrentHashMap<>();
    private boolean silkTouchRecoverBlocks, silkTouchRecoverAllowCreative;
    private boolean silkTouchSpawnerDropSpawner, silkTouchSpawnerDropEgg;
    private int silkTouchSpawnerEggAmount;

    // Per-world map of pinned drops, created on first access
    private ConcurrentHashMap<Long, PinnedDrop> pins(World w) {
        return canePins.computeIfAbsent(w.getUID(), k -> new ConcurrentHashMap<>());
    }

    private EnumSet<Material> silkTouchRecoverBlacklist = EnumSet.noneOf(Material.class);
    private final ConcurrentHashMap<UUID, SilkTouchBreakTracker> silkTouchBreaks = new ConcurrentHashMap<>();
    private boolean bundleScroll;
    private int bundleScrollMinStacks, bundleScrollWindowSize, bundleScrollStep;
    private long bundleScrollCooldownNanos;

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

    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, BundleScrollState>> bundleScrollStates = new ConcurrentHashMap<>();
    private BundleScrollPacketListener bundleScrollPacketListener;
    private boolean mudSpread;
    private int mudSpreadRange, mudSpreadBlocksPerStep, mudSpreadStepIntervalTicks;

    private static final class BundleScrollState {
        int lastIndex = -1;
        long lastRotateNanos = 0L;
    }

    private record MudNode(int x, int y, int z, int dist) {}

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

    private final ConcurrentHashMap<Long, MudSpreadJob> mudSpreadJobs = new ConcurrentHashMap<>();
    volatile ScheduledFuture<?> task;
    final AtomicBoolean tickRunning = new AtomicBoolean(false);
    private boolean concretePowderInWater, concretePowderInWaterUseShulkers, concretePowderInWaterUseBundles;
    private int concretePowderInWaterBundleMaxDepth;

    // Schedulers reject delays below one tick
    private static long sanitizeTicks(long ticks) {
        return Math.max(1L, ticks);
    }

    private final Set<UUID> concretePowderPollActive = ConcurrentHashMap.newKeySet();
    private static final int CONCRETE_POLL_MAX_TICKS = 60;
    private static final int CONCRETE_POLL_INTERVAL = 2;
    private static final EnumMap<Material, Material> POWDER_TO_CONCRETE = new EnumMap<>(Material.class);
    private boolean pistonProtectFarmland;
    private int pistonProtectFarmlandWaterRadius;

    static {
        SAPLING_TREE_TYPES.put(Material.OAK_SAPLING, TreeType.TREE);
        SAPLING_TREE_TYPES.put(Material.SPRUCE_SAPLING, TreeType.REDWOOD);
        SAPLING_TREE_TYPES.put(Material.BIRCH_SAPLING, TreeType.BIRCH);
        SAPLING_TREE_TYPES.put(Material.JUNGLE_SAPLING, TreeType.SMALL_JUNGLE);
        SAPLING_TREE_TYPES.put(Material.ACACIA_SAPLING, TreeType.ACACIA);
        SAPLING_TREE_TYPES.put(Material.DARK_OAK_SAPLING, TreeType.DARK_OAK);
        // Newer sapling types may be absent on older server versions
        try {
            SAPLING_TREE_TYPES.put(Material.valueOf("CHERRY_SAPLING"), TreeType.valueOf("CHERRY"));
        } catch (IllegalArgumentException ignored) {
        }
        try {
            SAPLING_TREE_TYPES.put(Material.valueOf("PALE_OAK_SAPLING"), TreeType.valueOf("PALE_OAK"));
        } catch (IllegalArgumentException ignored) {
        }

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

    public void onLoad() {
        try {
            PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
            PacketEvents.getAPI().load();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onEnable() {
        ensureConfigExists();
    loadSettings();
    initKeys();


        Bukkit.getPluginManager().registerEvents(this, this);

        initPacketEvents();

    getLogger().info("GoofyGoober's Quality of Life enabled");
}

    @Override
    public void onDisable() {
        cancelReplantTasks();
        cancelMudSpreadTasks();
        clearRuntimeState();
        terminatePacketEvents();
    getLogger().info("GoofyGoober's Quality of Life disabled");
}

    private void initKeys() {
        zvCurePlayerKey = new NamespacedKey(this, "zv_cure_player");
        anvilCostLoreKey = new NamespacedKey(this, "anvil_cost_lore");
        armoredElytraTagKey = new NamespacedKey(this, "armored_elytra");
        armoredElytraArmorModKey = new NamespacedKey(this, "armored_elytra_armor");
        armoredElytraToughModKey = new NamespacedKey(this, "armored_elytra_toughness");
        armoredElytraKbModKey = new NamespacedKey(this, "armored_elytra_knockback");
        armoredElytraKey = armoredElytraTagKey;
    }

    private void cancelReplantTasks() {
        for (ScheduledTask t : replantTasks.values()) {
            try {
                t.cancel();
            } catch (Throwable ignored) {
            }
        }
        replantTasks.clear();
    }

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

    private void ensureConfigExists() {
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        File cfg = new File(getDataFolder(), "config.yml");
        if (!cfg.exists()) saveResource("config.yml", false);
    }

}
