package main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.TrialSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;
import org.bukkit.spawner.TrialSpawnerConfiguration;

public class GGQOL extends JavaPlugin implements Listener {

	private boolean silkTouchSpawnerDropSpawner;
	private boolean silkTouchSpawnerDropEgg;
	private int silkTouchSpawnerEggAmount;
	private boolean bundleScroll;
	private int bundleScrollMinStacks;
	private int bundleScrollWindowSize;
	private int bundleScrollStep;
	private long bundleScrollCooldownNanos;

	private static final class BundleScrollState {
		int lastIndex = -1;
		long lastRotateNanos = 0L;
	}

	private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, BundleScrollState>> bundleScrollStates =
			new ConcurrentHashMap<>();

	private BundleScrollPacketListener bundleScrollPacketListener;
	private boolean mudSpread;
	private int mudSpreadRange;

	private List<ItemStack> collectInventoryBlockContents(Block block) {
		List<ItemStack> contents = new ArrayList<>();
		if (block == null) return contents;

		Material type = block.getType();
		if (type == null) return contents;

		String typeName = type.name();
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

	private void handleSilkTouchSpawnerBreak(BlockBreakEvent e, Player p, Block b) {
		if (e == null || p == null || b == null) return;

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
			giveOrDropNow(p, new ItemStack(b.getType(), 1), dropAt);
		}

		// 알 드랍
		if (silkTouchSpawnerDropEgg && silkTouchSpawnerEggAmount > 0 && spawned != null) {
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

	private void giveOrDropNow(Player p, ItemStack stack, Location dropAt) {
		if (p == null) return;
		if (isEmpty(stack)) return;

		Map<Integer, ItemStack> left;
		try {
			left = p.getInventory().addItem(stack);
		} catch (Throwable ignored) {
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

	private void initPacketEvents() {

		try {

			PacketEvents.getAPI().init();

			bundleScrollPacketListener = new BundleScrollPacketListener();

			PacketEvents.getAPI().getEventManager().registerListener(bundleScrollPacketListener);

		} catch (Throwable ignored) {
		}

	}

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

	private final class BundleScrollPacketListener extends PacketListenerAbstract {

		public void onPacketReceive(PacketReceiveEvent event) {

			if (!bundleScroll) return;

			if (event == null) return;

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

			queueBundleScrollWork(p, slotId, selectedIndex);

		}

	}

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

	private void queueBundleScrollWork(Player p, int slotId, int selectedIndex) {

		if (p == null) return;

		p.getScheduler().run(this, t -> handleBundleScrollSelect(p, slotId, selectedIndex), null);

	}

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

		if (stackCount < bundleScrollMinStacks) return;

		int window = clampInt(bundleScrollWindowSize, 1, 64);

		int visibleCount = Math.min(window, stackCount);

		int lastVisible = visibleCount - 1;

		if (lastVisible < 0) return;

		if (selectedIndex < 0 || selectedIndex > lastVisible) return;

		UUID pid = p.getUniqueId();

		BundleScrollState state = getBundleScrollState(pid, 0, viewRawSlot);

		long now = System.nanoTime();

		boolean downWrap = (state.lastIndex == lastVisible && selectedIndex == 0);

		boolean upWrap = (state.lastIndex == 0 && selectedIndex == lastVisible);

		if (!downWrap && !upWrap) {

			if (selectedIndex != state.lastIndex) state.lastIndex = selectedIndex;

			return;

		}

		if (now - state.lastRotateNanos < bundleScrollCooldownNanos) {

			state.lastIndex = selectedIndex;

			return;

		}

		state.lastRotateNanos = now;

		state.lastIndex = selectedIndex;

		int pages = clampInt(bundleScrollStep, 1, 64);

		int pageShift = pages * Math.max(1, visibleCount);

		boolean changed;

		if (downWrap) {

			changed = rotateBundleMetaLeft(bm, pageShift);

		} else {

			changed = rotateBundleMetaRight(bm, pageShift);

		}

		if (changed) {

			ItemStack updated = bundleItem.clone();

			updated.setItemMeta(bm);

			safeSetViewItem(view, viewRawSlot, updated);

			try {

				p.updateInventory();

			} catch (Throwable ignored) {
			}

		}

	}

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

		int maxRaw = topSize + bottomSize - 1;

		if (slotId >= 0 && slotId <= maxRaw) {

			ItemStack direct = safeGetViewItem(view, slotId);

			if (isBundleItem(direct)) return slotId;

		}

		int bottomIndex = protocolSlotToBottomIndex(slotId, bottomSize);

		if (bottomIndex >= 0) {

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

	private BundleScrollState getBundleScrollState(UUID playerId, int containerId, int rawSlot) {

		if (playerId == null) return new BundleScrollState();

		long key = bundleScrollKey(containerId, rawSlot);

		ConcurrentHashMap<Long, BundleScrollState> perPlayer =

				bundleScrollStates.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());

		return perPlayer.computeIfAbsent(key, k -> new BundleScrollState());

	}

	private long bundleScrollKey(int containerId, int rawSlot) {

		return (((long) containerId) << 32) ^ (rawSlot & 0xFFFF_FFFFL);

	}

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

		if (hand == EquipmentSlot.OFF_HAND) {

			ItemStack mainHand = p.getInventory().getItemInMainHand();

			if (isWaterBottle(mainHand)) return;

		}

		ItemStack held = e.getItem();

		if (!isWaterBottle(held)) return;

		Block clicked = e.getClickedBlock();

		if (clicked == null) return;

		if (clicked.getType() != Material.DIRT) return;

		World world = clicked.getWorld();

		UUID wid = world.getUID();

		int x = clicked.getX();

		int y = clicked.getY();

		int z = clicked.getZ();

		int cx = x >> 4;

		int cz = z >> 4;

		Bukkit.getRegionScheduler().runDelayed(this, world, cx, cz,
				t -> mudSpreadAfterVanilla(wid, x, y, z), 1L);

	}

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

}
