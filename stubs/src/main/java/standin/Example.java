// Stand-in for Paper, which can't be had here: an example run of the plugin jar on the stand-in host.
package standin;

import java.io.File;
import java.nio.file.Files;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads the plugin jar given as the argument, enables it, plays a few player actions and prints what came of them. */
public final class Example {
    public static void main(String[] args) throws Exception {
        Host host = Host.start(Files.createTempDirectory("ggqol-example").toFile());
        SWorld world = host.createWorld();
        SPlayer player = host.addPlayer(new Location(world, 0.5, 64, 0.5));
        JavaPlugin plugin = host.load(new File(args[0]));
        host.enable(plugin);

        world.getBlockAt(2, 63, 0).setType(Material.FARMLAND);
        SBlock wheat = world.getBlockAt(2, 64, 0);
        wheat.setType(Material.WHEAT);
        Ageable ripe = (Ageable) wheat.getBlockData();
        ripe.setAge(ripe.getMaximumAge());
        wheat.setBlockData(ripe);
        host.breakBlock(player, wheat);
        host.tick();
        System.out.println("ripe wheat broken: the block is now " + wheat.getType() + " at age "
                + ((Ageable) wheat.getBlockData()).getAge() + "; the player holds " + player.getInventory().getContents()[0]
                + " and " + player.getInventory().getContents()[1]);

        Animals cow = world.spawn(new Location(world, 1.5, 64, 0.5), EntityType.COW);
        player.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 5));
        host.rightClickEntity(player, cow, EquipmentSlot.HAND);
        host.tick();
        System.out.println("cow fed: " + player.getInventory().getItemInMainHand().getAmount() + " wheat left in hand, cow in love mode: "
                + cow.isLoveMode());

        host.disable(plugin);
    }
}
