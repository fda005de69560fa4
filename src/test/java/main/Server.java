/*
 * Shared harness for this package's tests: the constructor starts the host, makes the world and
 * player, optionally writes config.yml and only then loads and enables the plugin, so the file is
 * in place when the plugin starts. The other helpers place blocks, fire events through the plugin
 * manager, count items and advance ticks.
 */
package main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Host;
import standin.SBlock;
import standin.SPlayer;
import standin.SWorld;

/** Starts the stand-in host with one world and a survival player at (0.5, 64, 0.5), and GGQOL loaded through plugin.yml and enabled. */
final class Server {
    final Host host;
    final SWorld world;
    final JavaPlugin plugin;
    final SPlayer player;

    private Server(Path dir, String config) throws Exception {
        host = Host.start(dir.toFile());
        world = host.createWorld();
        player = host.addPlayer(new Location(world, 0.5, 64, 0.5));
        // With null no file is written, and StartTest expects the jar's config.yml to be copied in
        // then.
        if (config != null) {
            Files.createDirectories(dir.resolve("GGQOL"));
            Files.writeString(dir.resolve("GGQOL/config.yml"), config);
        }
        plugin = host.load(null);
        host.enable(plugin);
    }

    static Server start(Path dir) throws Exception { return new Server(dir, null); }

    /** With a config.yml of the given settings (YAML lines under "settings:"). */
    static Server start(Path dir, String... settings) throws Exception {
        // For example start(dir, "a: 1", "b: 2") writes "settings:\n  a: 1\n  b: 2\n", each
        // setting indented two spaces.
        return new Server(dir, "settings:\n  " + String.join("\n  ", settings) + "\n");
    }

    SBlock block(int x, int y, int z, Material type) {
        SBlock b = world.getBlockAt(x, y, z);
        b.setType(type);
        return b;
    }

    static ItemStack item(Material type, int amount) { return new ItemStack(type, amount); }

    <E extends Event> E call(E event) {
        // Returns the same event after the listeners ran, so tests can read what a listener
        // changed, such as brewing time.
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /** Counts a material across the player's inventory slots. */
    int count(Material type) {
        int n = 0;
        // Empty slots are skipped and stacks are summed, so two stacks of 3 count as 6.
        for (ItemStack it : player.getInventory().getContents()) if (it != null && it.getType() == type) n += it.getAmount();
        return n;
    }

    void tick(int n) { host.tick(n); }

    static String read(Path p) throws IOException { return Files.readString(p); }
}
