// Stand-in for Paper, which can't be had here.
package standin;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.block.data.type.SeaPickle;

/** Block data: one class holds every property, and the subclasses say which of them a type has. */
public class Data implements BlockData {
    final Material material;
    int age, maxAge, level, pickles = 1;
    boolean waterlogged;
    Bisected.Half half = Bisected.Half.BOTTOM;
    BlockFace facing = BlockFace.NORTH;
    Bamboo.Leaves leaves = Bamboo.Leaves.NONE;

    Data(Material material) { this.material = material; }

    public static Data of(Material m) {
        return switch (m) {
            case WHEAT, CARROTS, POTATOES, MELON_STEM, PUMPKIN_STEM -> new AgeableData(m, 7);
            case BEETROOTS, NETHER_WART -> new AgeableData(m, 3);
            case TORCHFLOWER_CROP -> new AgeableData(m, 1);
            case PITCHER_CROP -> new AgeableData(m, 4);
            case SUGAR_CANE, CACTUS -> new AgeableData(m, 15);
            case KELP -> new AgeableData(m, 25);
            case BAMBOO -> new BambooData(m);
            case ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM, DISPENSER, DROPPER, PISTON -> new DirectionalData(m);
            case PITCHER_PLANT, TALL_SEAGRASS -> new BisectedData(m);
            case SEA_PICKLE -> new SeaPickleData(m);
            case WATER, LAVA -> new LevelledData(m);
            // Any other material gets no block properties here, even where the game's block has
            // some.
            default -> new Data(m);
        };
    }

    @Override
    public Material getMaterial() { return material; }

    @Override
    public Data clone() {
        try {
            return (Data) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    static class AgeableData extends Data implements Ageable {
        AgeableData(Material m, int maxAge) {
            super(m);
            this.maxAge = maxAge;
        }

        @Override
        public int getAge() { return age; }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > maxAge) throw new IllegalArgumentException("age " + age + " out of 0.." + maxAge);
            this.age = age;
        }

        @Override
        public int getMaximumAge() { return maxAge; }
    }

    static final class BambooData extends AgeableData implements Bamboo {
        BambooData(Material m) { super(m, 1); }

        @Override
        public Leaves getLeaves() { return leaves; }

        @Override
        public void setLeaves(Leaves leaves) { this.leaves = leaves; }
    }

    static final class DirectionalData extends Data implements Directional {
        DirectionalData(Material m) { super(m); }

        @Override
        public BlockFace getFacing() { return facing; }

        /**
         * Stores any face; Bukkit rejects one the block does not allow.
         */
        @Override
        public void setFacing(BlockFace facing) { this.facing = facing; }
    }

    static final class BisectedData extends Data implements Bisected {
        BisectedData(Material m) { super(m); }

        @Override
        public Half getHalf() { return half; }

        @Override
        public void setHalf(Half half) { this.half = half; }
    }

    static final class LevelledData extends Data implements Levelled {
        LevelledData(Material m) { super(m); }

        @Override
        public int getLevel() { return level; }

        /**
         * Stores any level; Bukkit rejects one outside the block's range.
         */
        @Override
        public void setLevel(int level) { this.level = level; }
    }

    static final class SeaPickleData extends Data implements SeaPickle {
        SeaPickleData(Material m) { super(m); }

        @Override
        public int getPickles() { return pickles; }

        @Override
        public void setPickles(int pickles) {
            if (pickles < 1 || pickles > 4) throw new IllegalArgumentException("pickles " + pickles + " out of 1..4");
            this.pickles = pickles;
        }

        @Override
        public int getMaximumPickles() { return 4; }

        @Override
        public boolean isWaterlogged() { return waterlogged; }

        @Override
        public void setWaterlogged(boolean waterlogged) { this.waterlogged = waterlogged; }
    }
}
