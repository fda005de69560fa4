// Stand-in for Paper, which can't be had here.
package org.bukkit;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.Locale;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;

public enum Material {
    ACACIA_LEAVES, ACACIA_LOG, ACACIA_SAPLING, AIR, ANVIL, ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM, BAMBOO,
    BAMBOO_SAPLING, BARREL, BARRIER, BEACON, BEDROCK, BEEF, BEETROOTS, BEETROOT_SEEDS, BIRCH_LEAVES, BIRCH_LOG,
    BIRCH_SAPLING, BLACK_CONCRETE, BLACK_CONCRETE_POWDER, BLAST_FURNACE, BLAZE_ROD, BLUE_CONCRETE,
    BLUE_CONCRETE_POWDER, BONE_MEAL, BOW, BREWING_STAND, BROWN_CONCRETE, BROWN_CONCRETE_POWDER, BUBBLE_COLUMN,
    BUCKET, BUNDLE, CACTUS, CACTUS_FLOWER, CAMPFIRE, CARROT, CARROTS, CARTOGRAPHY_TABLE, CAULDRON, CAVE_VINES,
    CAVE_VINES_PLANT, CHARCOAL, CHERRY_LEAVES, CHERRY_LOG, CHEST, CHIPPED_ANVIL, CHISELED_BOOKSHELF, CHORUS_FLOWER, COAL,
    COAL_BLOCK, COARSE_DIRT, COBBLESTONE, COCOA, COMPARATOR, COMPOSTER, COOKED_BEEF, CRAFTING_TABLE, CYAN_CONCRETE,
    CYAN_CONCRETE_POWDER, DAMAGED_ANVIL, DARK_OAK_LEAVES, DARK_OAK_LOG, DARK_OAK_SAPLING, DAYLIGHT_DETECTOR,
    DECORATED_POT, DIAMOND, DIAMOND_CHESTPLATE, DIAMOND_HELMET, DIAMOND_PICKAXE, DIRT, DISPENSER, DRIED_KELP_BLOCK,
    DROPPER, ELYTRA, EMERALD, ENCHANTING_TABLE, ENDER_CHEST, END_PORTAL, END_PORTAL_FRAME, FARMLAND,
    FLETCHING_TABLE, FLOWER_POT, FURNACE, GLASS_BOTTLE, GLOW_LICHEN, GOLDEN_APPLE, GRASS_BLOCK, GRAY_CONCRETE,
    GRAY_CONCRETE_POWDER, GREEN_CONCRETE, GREEN_CONCRETE_POWDER, GRINDSTONE, HONEY_BLOCK, HONEY_BOTTLE, HOPPER,
    IRON_INGOT, IRON_ORE, JIGSAW, JUKEBOX, JUNGLE_LEAVES, JUNGLE_LOG, JUNGLE_SAPLING, KELP, KELP_PLANT, LAVA,
    LAVA_BUCKET, LAVA_CAULDRON, LECTERN, LEVER, LIGHT, LIGHT_BLUE_CONCRETE, LIGHT_BLUE_CONCRETE_POWDER,
    LIGHT_GRAY_CONCRETE, LIGHT_GRAY_CONCRETE_POWDER, LIME_CONCRETE, LIME_CONCRETE_POWDER, LOOM, MAGENTA_CONCRETE,
    MAGENTA_CONCRETE_POWDER, MELON, MELON_SEEDS, MELON_STEM, MOSS_BLOCK, MUD, MYCELIUM, NETHERITE_CHESTPLATE,
    NETHER_PORTAL, NETHER_WART, NOTE_BLOCK, OAK_LEAVES, OAK_LOG, OAK_PLANKS, OAK_SAPLING, ORANGE_CONCRETE,
    ORANGE_CONCRETE_POWDER, PALE_HANGING_MOSS, PALE_OAK_LEAVES, PALE_OAK_LOG, PALE_OAK_SAPLING, PINK_CONCRETE,
    PINK_CONCRETE_POWDER, PISTON, PITCHER_CROP, PITCHER_PLANT, PITCHER_POD, PODZOL, POTATO, POTATOES, POTION,
    POWDER_SNOW_CAULDRON, PUMPKIN, PUMPKIN_SEEDS, PUMPKIN_STEM, PURPLE_CONCRETE, PURPLE_CONCRETE_POWDER,
    RED_CONCRETE, RED_CONCRETE_POWDER, RED_SAND, REPEATER, ROOTED_DIRT, SAND, SEAGRASS, SEA_PICKLE, SHORT_GRASS,
    SHULKER_BOX, SKELETON_SPAWN_EGG, SMITHING_TABLE, SMOKER, SOUL_CAMPFIRE, SOUL_SAND, SPAWNER, SPRUCE_LEAVES,
    SPRUCE_LOG, SPRUCE_SAPLING, STONE, STONECUTTER, STRUCTURE_BLOCK, SUGAR_CANE, TALL_SEAGRASS, TORCHFLOWER,
    TORCHFLOWER_CROP, TORCHFLOWER_SEEDS, TOTEM_OF_UNDYING, TRAPPED_CHEST, TRIAL_SPAWNER, TWISTING_VINES, VINE,
    WATER, WATER_CAULDRON, WEEPING_VINES, WHEAT, WHEAT_SEEDS, WHITE_CONCRETE, WHITE_CONCRETE_POWDER, YELLOW_CONCRETE,
    YELLOW_CONCRETE_POWDER, ZOMBIE_SPAWN_EGG;;

    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isAir() { return this == AIR; }

    public int getMaxStackSize() {
        String n = name();
        // The suffix test sends plain BUCKET to 1 as well, whereas the game lets empty buckets
        // stack to 16.
        boolean single = n.endsWith("_PICKAXE") || n.endsWith("_CHESTPLATE") || n.endsWith("_HELMET") || n.endsWith("BUCKET")
                || n.endsWith("SHULKER_BOX") || this == ELYTRA || this == BUNDLE || this == POTION
                || this == TOTEM_OF_UNDYING || this == BOW;
        return single ? 1 : this == HONEY_BOTTLE ? 16 : 64;
    }

    public short getMaxDurability() {
        return switch (this) {
            case DIAMOND_PICKAXE -> 1561;
            case DIAMOND_CHESTPLATE -> 528;
            case DIAMOND_HELMET -> 363;
            case NETHERITE_CHESTPLATE -> 592;
            case ELYTRA -> 432;
            case BOW -> 384;
            default -> 0;
        };
    }

    /**
     * Only these eight are fuel here; in Paper, other burnables listed above, such as BIRCH_LOG,
     * the saplings, BAMBOO, BOW, CHEST and CRAFTING_TABLE, are fuel too.
     */
    public boolean isFuel() {
        return switch (this) {
            case COAL, CHARCOAL, COAL_BLOCK, LAVA_BUCKET, BLAZE_ROD, DRIED_KELP_BLOCK, OAK_LOG, OAK_PLANKS -> true;
            default -> false;
        };
    }

    public Material getCraftingRemainingItem() {
        return switch (this) {
            case LAVA_BUCKET -> BUCKET;
            case HONEY_BOTTLE -> GLASS_BOTTLE;
            default -> null;
        };
    }

    /**
     * Only the two chestplates in CHEST get modifiers here; Paper also gives DIAMOND_HELMET in
     * HEAD armor and toughness.
     */
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
        if (slot == EquipmentSlot.CHEST && (this == NETHERITE_CHESTPLATE || this == DIAMOND_CHESTPLATE)) {
            boolean netherite = this == NETHERITE_CHESTPLATE;
            b.put(Attribute.ARMOR, modifier("armor", 8));
            b.put(Attribute.ARMOR_TOUGHNESS, modifier("armor_toughness", netherite ? 3 : 2));
            if (netherite) b.put(Attribute.KNOCKBACK_RESISTANCE, modifier("knockback_resistance", 0.1));
        }
        return b.build();
    }

    private static AttributeModifier modifier(String key, double amount) {
        // Each attribute gets its own key here, such as armor.chestplate.armor_toughness, while
        // the game puts all three under armor.chestplate.
        return new AttributeModifier(NamespacedKey.minecraft("armor.chestplate." + key), amount,
                AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST);
    }
}
