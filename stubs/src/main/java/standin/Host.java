// Stand-in for Paper, which can't be had here.
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.SeaPickle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.TradeSelectEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.yaml.snakeyaml.Yaml;

/**
 * The in-memory server: worlds, players, plugins, the tick-driven scheduler and recipes, and the
 * actions a player takes (breaking a block, right-clicking, sending a packet) with what the server does around them.
 */
public final class Host {
    private static Host current;

    private final File pluginsFolder;
    private final Plugins plugins = new Plugins();
    private final Scheduler scheduler = new Scheduler();
    private final List<Recipe> recipes = new ArrayList<>();
    private final Map<UUID, SWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, SPlayer> players = new LinkedHashMap<>();

    private Host(File pluginsFolder) { this.pluginsFolder = pluginsFolder; }

    /** Starts a new host, with plugins' data folders under the given folder; it replaces any earlier one. */
    public static Host start(File pluginsFolder) {
        current = new Host(pluginsFolder);
        return current;
    }

    public static Host get() { return current; }

    public Plugins plugins() { return plugins; }

    public Scheduler scheduler() { return scheduler; }

    public List<Recipe> recipes() { return recipes; }

    public SWorld world(UUID id) { return worlds.get(id); }

    public SPlayer player(UUID id) { return players.get(id); }

    public SWorld createWorld() {
        SWorld w = new SWorld();
        worlds.put(w.getUID(), w);
        return w;
    }

    public SPlayer addPlayer(Location at) {
        SPlayer p = new SPlayer(at);
        players.put(p.getUniqueId(), p);
        ((SWorld) at.getWorld()).add(p);
        return p;
    }

    /** Advances one tick: runs the tasks that are due, then lets the worlds' entities tick. */
    public void tick() {
        scheduler.tick();
        for (SWorld w : List.copyOf(worlds.values())) w.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Loads a plugin jar (or, with null, the plugin on the class path) through its plugin.yml and calls onLoad. */
    public JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        ClassLoader loader = jar == null ? Host.class.getClassLoader()
                : new URLClassLoader(new URL[] {jar.toURI().toURL()}, Host.class.getClassLoader());
        Map<String, Object> desc;
        try (InputStream in = jar == null ? loader.getResourceAsStream("plugin.yml")
                : ((URLClassLoader) loader).findResource("plugin.yml").openStream()) {
            if (in == null) throw new IOException("no plugin.yml");
            desc = new Yaml().load(in);
        }
        String name = String.valueOf(desc.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        plugin.onLoad();
        return plugin;
    }

    public void enable(JavaPlugin plugin) { plugin.onEnable(); }

    public void disable(JavaPlugin plugin) {
        plugin.onDisable();
        plugins.unregister(plugin);
        scheduler.cancel(plugin);
    }

    /** A player breaks a block: the event, then air and, unless cancelled, the drops (none in creative) and a container's contents. */
    public boolean breakBlock(Player player, Block block) {
        BlockBreakEvent e = new BlockBreakEvent(block, player);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        List<ItemStack> drops = new ArrayList<>();
        if (player.getGameMode() != GameMode.CREATIVE) drops.addAll(block.getDrops(player.getInventory().getItemInMainHand(), player));
        if (block.getState() instanceof Container c && !block.getType().name().endsWith("SHULKER_BOX")) {
            for (ItemStack it : c.getInventory().getContents()) if (it != null) drops.add(it);
        }
        Location at = block.getLocation().add(0.5, 0.5, 0.5);
        block.setType(Material.AIR);
        if (e.isDropItems()) for (ItemStack it : drops) block.getWorld().dropItemNaturally(at, it);
        return true;
    }

    /** A player places a block of a type where the given one is: BlockPlaceEvent with the replaced state, which comes back if cancelled. */
    public BlockPlaceEvent placeBlock(Player player, Block block, Material type) {
        BlockState replaced = block.getState();
        block.setType(type);
        BlockPlaceEvent e = new BlockPlaceEvent(block, replaced, player);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) replaced.update(true, false);
        return e;
    }

    /** A piston extends the way it faces: the event, then unless cancelled the sugar cane in front breaks, with the cane it held up, and drops. */
    public BlockPistonExtendEvent extendPiston(Block piston) {
        BlockFace dir = ((Directional) piston.getBlockData()).getFacing();
        BlockPistonExtendEvent e = new BlockPistonExtendEvent(piston, dir);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return e;
        for (Block b = piston.getRelative(dir); b.getType() == Material.SUGAR_CANE; b = b.getRelative(BlockFace.UP)) {
            List<ItemStack> drops = new ArrayList<>(b.getDrops(null, null));
            b.setType(Material.AIR);
            for (ItemStack it : drops) b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), it);
        }
        return e;
    }

    /**
     * A player right-clicks a block with the item in the given hand; unless cancelled, a sea pickle is placed
     * (into the clicked water or pickles, else beside the face) and a water bottle turns clicked dirt to mud.
     */
    public PlayerInteractEvent rightClickBlock(Player player, Block block, BlockFace face, EquipmentSlot hand) {
        ItemStack item = hand == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
        PlayerInteractEvent e = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, block, face, hand);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled() || item == null) return e;
        if (item.getType() == Material.SEA_PICKLE) placeSeaPickle(player, item, takesPickle(block) ? block : block.getRelative(face));
        else if (item.getType() == Material.POTION && item.getItemMeta() instanceof PotionMeta m
                && m.getBasePotionType() == PotionType.WATER && block.getType() == Material.DIRT) block.setType(Material.MUD);
        return e;
    }

    private static boolean takesPickle(Block b) {
        return b.getType() == Material.WATER || b.getBlockData() instanceof SeaPickle p && p.getPickles() < p.getMaximumPickles();
    }

    private static void placeSeaPickle(Player player, ItemStack held, Block at) {
        if (!takesPickle(at) && !at.getType().isAir()) return;
        SeaPickle p = (SeaPickle) (at.getType() == Material.SEA_PICKLE ? at.getBlockData() : Data.of(Material.SEA_PICKLE));
        if (at.getType() == Material.SEA_PICKLE) p.setPickles(p.getPickles() + 1);
        else p.setWaterlogged(at.getType() == Material.WATER);
        at.setBlockData(p);
        if (player.getGameMode() != GameMode.CREATIVE) held.setAmount(held.getAmount() - 1);
    }

    /** A player right-clicks an entity; unless cancelled, a golden apple starts a weakened zombie villager's cure. */
    public PlayerInteractEntityEvent rightClickEntity(Player player, Entity target, EquipmentSlot hand) {
        PlayerInteractEntityEvent e = new PlayerInteractEntityEvent(player, target, hand);
        Bukkit.getPluginManager().callEvent(e);
        ItemStack held = hand == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
        if (!e.isCancelled() && target instanceof ZombieVillager zv && held != null
                && held.getType() == Material.GOLDEN_APPLE && zv.hasPotionEffect(PotionEffectType.WEAKNESS)) {
            held.setAmount(held.getAmount() - 1);
            zv.setConversionPlayer(player);
            zv.setConversionTime(3600);
        }
        return e;
    }

    /** A player picks a trade in the open merchant view: TradeSelectEvent, then that trade is the view's selected one. */
    public void selectTrade(Player player, int index) {
        InventoryView view = player.getOpenInventory();
        Bukkit.getPluginManager().callEvent(new TradeSelectEvent(view, index));
        ((SInventory.MerchantInv) view.getTopInventory()).selected = index;
    }

    /** A client sends SELECT_BUNDLE_ITEM for the bundle in a slot, with the index it selected. */
    public void selectBundleItem(Player player, int slotId, int selectedIndex) {
        PacketEvents.getAPI().getEventManager().callEvent(new PacketReceiveEvent(
                PacketType.Play.Client.SELECT_BUNDLE_ITEM, new User(player.getUniqueId()), slotId, selectedIndex));
    }
}
