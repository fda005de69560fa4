package main;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    private final Set<Long> bonemealPending = ConcurrentHashMap.newKeySet();
    private final Set<Long> replantPending = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Long, ScheduledTask> replantTasks = new ConcurrentHashMap<>();
    private boolean instantAnimals;
    private boolean animalsInstantGrow;
    private boolean animalsResetBreedCooldown;
    private boolean animalsFeedUseShulkers;
    private boolean animalsFeedUseBundles;
    private int animalsFeedBundleMaxDepth;

    private boolean autoPlant;
    private boolean autoPlantAllowCreative;
    private int replantTries;

    private boolean bonemealMaxGrow;

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnimalFeed(org.bukkit.event.player.PlayerInteractEntityEvent e) {
        if (!this.instantAnimals) return;
        if (!(e.getRightClicked() instanceof org.bukkit.entity.Animals)) return;

        org.bukkit.entity.Animals animal = (org.bukkit.entity.Animals) e.getRightClicked();
        Player player = e.getPlayer();
        if (player == null) return;
        if (animal instanceof org.bukkit.entity.Tameable) {
            org.bukkit.entity.Tameable tame = (org.bukkit.entity.Tameable) animal;
            if (!tame.isTamed()) return;
        }

        org.bukkit.inventory.EquipmentSlot hand = e.getHand();
        if (hand == null) return;

        if (hand == org.bukkit.inventory.EquipmentSlot.OFF_HAND) {
            org.bukkit.inventory.ItemStack main = player.getInventory().getItemInMainHand();
            if (!isEmpty(main) && animal.isBreedItem(main)) return;
        }

        org.bukkit.inventory.ItemStack held = (hand == org.bukkit.inventory.EquipmentSlot.HAND)
            ? player.getInventory().getItemInMainHand()
            : player.getInventory().getItemInOffHand();
        if (isEmpty(held)) return;

        if (!animal.isBreedItem(held)) return;

        if (!animal.isAdult()) return;
        if (animal.isLoveMode()) return;

        int cost = getAnimalFeedCost();
        if (cost <= 1) return;

        boolean creative = player.getGameMode() == org.bukkit.GameMode.CREATIVE;
        if (!creative) {
            org.bukkit.Material payType = held.getType();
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
            int need = cost;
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
                boolean removed = removeMaterialFromInventoryAndShulkers(player.getInventory(), held.getType(), need, this.animalsFeedUseShulkers, this.animalsFeedUseBundles, this.animalsFeedBundleMaxDepth);
                if (!removed) return;
            }
        }

        final java.util.UUID playerId = player.getUniqueId();
        animal.getScheduler().run(this, t -> {
            try {
                try {
                    if (!animal.canBreed()) {
                        animal.setAgeLock(false);
                        animal.setBreed(true);
                    }
                } catch (Throwable ignored) {}

                try {
                    animal.setBreedCause(playerId);
                } catch (Throwable ignored) {}
                animal.setLoveModeTicks(600);
                org.bukkit.Sound feedSound = getFeedSound(animal);
                animal.getWorld().playSound(animal.getLocation(), feedSound, org.bukkit.SoundCategory.NEUTRAL, 1.0f, 1.0f);
                spawnBreedHearts(animal);
            } catch (Throwable ignored) {}
        }, null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnimalBreed(EntityBreedEvent e) {
        if (!this.instantAnimals) return;

        LivingEntity child = e.getEntity();
        LivingEntity mom = e.getMother();
        LivingEntity dad = e.getFather();

        if (this.animalsInstantGrow && child instanceof org.bukkit.entity.Ageable) {
            org.bukkit.entity.Ageable ageable = (org.bukkit.entity.Ageable) child;
            ageable.getScheduler().run(this, t -> {
                try {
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

        if (this.animalsResetBreedCooldown) {
            if (mom instanceof org.bukkit.entity.Animals) {
                org.bukkit.entity.Animals momAnimal = (org.bukkit.entity.Animals) mom;
                momAnimal.getScheduler().run(this, t -> {
                    try {
                        momAnimal.setLoveModeTicks(0);
                    } catch (Throwable ignored) {}
                }, null);
            }
            if (dad instanceof org.bukkit.entity.Animals) {
                org.bukkit.entity.Animals dadAnimal = (org.bukkit.entity.Animals) dad;
                dadAnimal.getScheduler().run(this, t -> {
                    try {
                        dadAnimal.setLoveModeTicks(0);
                    } catch (Throwable ignored) {}
                }, null);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCropBreak(BlockBreakEvent e) {
        if (!this.autoPlant) return;

        Player player = e.getPlayer();
        if (player == null) return;
        if (!this.autoPlantAllowCreative && player.getGameMode() == GameMode.CREATIVE) return;

        Block block = e.getBlock();
        if (block == null) return;

        Material cropType = block.getType();
        if (cropType == Material.SUGAR_CANE) {
            handleColumnPlantBreak(e, player, block, Material.SUGAR_CANE);
            return;
        }
        if (cropType == Material.CACTUS) {
            handleColumnPlantBreak(e, player, block, Material.CACTUS);
            return;
        }

        Material seedType = getReplantSeedForCrop(cropType);
        if (seedType == null) return; //isnt a replant tpe crop

        Material plantType = getReplantPlantForCrop(cropType);
        if (plantType == null) return; //cant replant tiss one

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
        for (org.bukkit.inventory.ItemStack st : drops) {
            if (isEmpty(st)) continue;
            giveToPlayerThenShulkersThenDrop(player, st, loc);
        }

        startReplantTask(block, plantType);
    }

    private void handleColumnPlantBreak(BlockBreakEvent e, Player player, Block broken, Material plantType) {
        if (broken == null || player == null) return;
        if (broken.getType() != plantType) return;

        boolean single = broken.getRelative(BlockFace.UP).getType() != plantType && broken.getRelative(BlockFace.DOWN).getType() != plantType;
        boolean isBase = isColumnBase(broken, plantType);
        boolean canReplant = isBase && !single && canReplantBase(broken, plantType);

        //get coll blkztorem
        java.util.List<Block> toRemove = new java.util.ArrayList<>();
        Block cur = broken;
        while (cur.getType() == plantType) {
            toRemove.add(cur);
            cur = cur.getRelative(BlockFace.UP);
        }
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

        e.setCancelled(true);
        for (int i = toRemove.size() - 1; i >= 0; i--) {
            toRemove.get(i).setType(Material.AIR, true);
        }

        Location dropAt = (plantType == Material.CACTUS) ? player.getLocation() : broken.getLocation();
        for (org.bukkit.inventory.ItemStack st : drops) {
            if (isEmpty(st)) continue;
            giveToPlayerThenShulkersThenDrop(player, st, dropAt);
        }

        if (willReplant) {
            startReplantTask(broken, plantType);
        }
    }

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

        return isWaterLike(below.getRelative(BlockFace.NORTH)) || isWaterLike(below.getRelative(BlockFace.SOUTH)) || isWaterLike(below.getRelative(BlockFace.EAST)) || isWaterLike(below.getRelative(BlockFace.WEST));
    }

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

        try {
            BlockData bd = replaced.getBlockData();
            if (bd instanceof Waterlogged && ((Waterlogged) bd).isWaterlogged()) {
                e.setCancelled(true);
                return;
            }
        } catch (Throwable ignored) {}
    }

    private boolean isWaterLike(Block b) {
        if (b == null) return false;
        Material t = b.getType();
        
        if (t == Material.WATER) {
            return true;
        }
        BlockData bd = b.getBlockData();
        return bd instanceof Waterlogged && ((Waterlogged) bd).isWaterlogged();
    }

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

    private boolean isCactusSideOk(Block side) {
        if (side == null) return false;
        Material t = side.getType();
        return t.isAir() || t == Material.CACTUS_FLOWER;
    }

    private void startReplantTask(Block brokenBase, Material plantType) {
        if (brokenBase == null) return;

        final long key = blockKey(brokenBase);
        if (!this.replantPending.add(key)) return;

        final Location at = brokenBase.getLocation();
        final java.util.UUID wid = brokenBase.getWorld().getUID();
        final int x = brokenBase.getX();
        final int y = brokenBase.getY();
        final int z = brokenBase.getZ();

        final int[] triesLeft = new int[] { this.replantTries };
        final ScheduledTask task = Bukkit.getRegionScheduler().runAtFixedRate(this, at, t -> {
            if (!this.autoPlant) {
                this.replantPending.remove(key);
                this.replantTasks.remove(key);
                t.cancel();
                return;
            }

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

            triesLeft[0]--;
            if (triesLeft[0] <= 0) {
                this.replantPending.remove(key);
                this.replantTasks.remove(key);
                t.cancel();
            }
        }, 1L, 1L);
        this.replantTasks.put(key, task);
    }

    private boolean tryReplantAt(World w, int x, int y, int z, Material plantType) {
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) return false;

        Block b = w.getBlockAt(x, y, z);
        Material current = b.getType();
        if (current == plantType) return true;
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
        BlockData bd = b.getBlockData();
        if (bd instanceof org.bukkit.block.data.Ageable) {
            org.bukkit.block.data.Ageable a = (org.bukkit.block.data.Ageable) bd;
            a.setAge(0);
            b.setBlockData(a, false);
        }
        return true;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBonemealPlayer(PlayerInteractEvent e) {
        if (!this.bonemealMaxGrow) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        EquipmentSlot hand = e.getHand();
        if (hand == null) return;
        Player player = e.getPlayer();
        if (player == null) return;
        if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack main = player.getInventory().getItemInMainHand();
            if (!isEmpty(main) && main.getType() == Material.BONE_MEAL) return;
        }

        ItemStack item = e.getItem();
        if (isEmpty(item)) return;
        if (item.getType() != Material.BONE_MEAL) return;

        Block clicked = e.getClickedBlock();
        if (clicked == null) return;
        if (shouldSkipBonemealOverride(clicked)) return;
		
		
		
        BlockFace face = e.getBlockFace();
        if (face == null) face = BlockFace.UP;

        final long key = blockKey(clicked);
        if (!this.bonemealPending.add(key)) return;

        try {
            java.util.List<Block> targets = resolveBonemealTargets(clicked, face);
            if (targets.isEmpty()) return;

            boolean anyChanged = false;
            for (Block b : targets) {
                if (b == null) continue;
                if (shouldSkipBonemealOverride(b)) continue;
                if (isBonemealAlreadyMax(b)) continue;
                //if block already max dont process as the last max block would remove bone meal before
                BlockFace useFace = (blockKey(b) == blockKey(clicked)) ? face : BlockFace.UP;
                boolean changed = applyBonemealMax(b, useFace);
                if (changed) {
                    anyChanged = true;
                }
            }

            if (!anyChanged) return;

            //cancl vanilla
            e.setCancelled(true);
            
            if(player.getGameMode() != GameMode.CREATIVE)
            takeOneFromHand(player, hand);

            //vfx
            clicked.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, clicked.getLocation().add(0.5, 0.7, 0.5), 12, 0.35, 0.35, 0.35, 0.0);
            org.bukkit.Sound s = soundByKey("item.bone_meal.use");
            if (s != null) {
                clicked.getWorld().playSound(clicked.getLocation(), s, SoundCategory.BLOCKS, 1.0f, 1.0f);
            }
        } finally {
            this.bonemealPending.remove(key);
        }
    }

    private boolean shouldSkipBonemealOverride(Block b) {
        if (b == null) return true;
        Material t = b.getType();
        if (t == null || t.isAir()) return true;
        if (BONEMEAL_OVERRIDE_BLOCKED.contains(t)) return true;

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

    private java.util.List<Block> resolveBonemealTargets(Block source, BlockFace hitFace) {
        if (source == null) return java.util.List.of();

        if (isDirectBonemealTarget(source)) {
            return java.util.List.of(source);
        }

        //small AOE: simplified attached-plant resolution.
        java.util.LinkedHashMap<Long, Block> out = new java.util.LinkedHashMap<>();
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

        return new java.util.ArrayList<>(out.values());
    }


    private void tryAddBonemealTarget(java.util.LinkedHashMap<Long, Block> map, Block b) {
        if (map == null) return;
        if (b == null) return;
        if (shouldSkipBonemealOverride(b)) return;
        map.putIfAbsent(blockKey(b), b);
    }

}
