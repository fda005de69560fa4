/*
 * Checks plugin startup and shutdown. On a fresh start the jar's config.yml is copied out, one
 * PacketEvents listener is registered and removed again on disable, and enable and disable
 * messages are logged. With a config already present, the file is kept and out-of-range values are
 * clamped.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Material;
import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.view.AnvilView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SBlock;
import standin.Views;

class StartTest {
    @TempDir
    Path dir;

    @Test
    void writesConfigFromJarRegistersBundleListenerAndLogs() throws Exception {
        List<String> log = new ArrayList<>();
        // The handler is attached before start so the enable message is caught, and messages
        // collect in order.
        Logger.getLogger("GGQOL").addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) { log.add(r.getMessage()); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        Server s = Server.start(dir);
        try (InputStream in = GGQOL.class.getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), Server.read(dir.resolve("GGQOL/config.yml")));
        }
        assertTrue(PacketEvents.getAPI().isInitialized());
        // Exactly one listener while enabled and none after disable.
        assertEquals(1, PacketEvents.getAPI().getEventManager().getListeners().size());
        s.host.disable(s.plugin);
        assertEquals(0, PacketEvents.getAPI().getEventManager().getListeners().size());
        assertEquals(List.of("GoofyGoober's Quality of Life enabled", "GoofyGoober's Quality of Life disabled"), log);
    }

    @Test
    void keepsAnExistingConfigAndClampsItsValues() throws Exception {
        // An unknown material in the blacklist must not stop startup.
        Server s = Server.start(dir, "instant-brewing-stand: false", "fuel-cost-multiplier: 0",
                "anvil-max-repair-cost: 10", "silk-touch-recover-blacklist: [NO_SUCH_BLOCK]");
        assertTrue(Server.read(dir.resolve("GGQOL/config.yml")).contains("fuel-cost-multiplier: 0"));

        BrewingStartEvent brew = s.call(new BrewingStartEvent(s.block(3, 64, 0, Material.BREWING_STAND), 400));
        // With instant-brewing-stand false the given 400 ticks are left as they are.
        assertEquals(400, brew.getBrewingTime());

        // fuel-cost-multiplier 0 is clamped to 0.01: one coal pays for all 64 ore (ceil(64 x 200 x 0.01) = 128 ticks) and is spent
        CookingTest.addRecipes();
        SBlock f = CookingTest.furnace(s, 4, Material.FURNACE, Server.item(Material.IRON_ORE, 64), Server.item(Material.COAL, 1), null);
        s.call(new FurnaceBurnEvent(f, Server.item(Material.COAL, 1), 1600));
        s.tick(1);
        // The last figure, 1472, equals the coal's 1600 burn ticks minus the 128 the batch needs.
        CookingTest.assertSlots(f, null, null, Server.item(Material.IRON_INGOT, 64), 1472);

        AnvilView view = Views.anvil(s.player, null);
        s.call(new PrepareAnvilEvent(view, null));
        // The configured 10 comes out as 40, so the value is clamped up.
        assertEquals(40, view.getMaximumRepairCost());
    }
}
