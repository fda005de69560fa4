// Stand-in for PacketEvents, which can't be had here.
package io.github.retrooper.packetevents.factory.spigot;

import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.EventManager;
import org.bukkit.plugin.Plugin;

public final class SpigotPacketEventsBuilder {
    private SpigotPacketEventsBuilder() {}

    public static PacketEventsAPI build(Plugin plugin) {
        EventManager events = new EventManager();
        return new PacketEventsAPI() {
            private boolean loaded, initialized;

            @Override
            public void load() { loaded = true; }

            // Only marks itself initialized after load, and unlike PacketEvents it hooks into no
            // connection, so packets reach listeners only through callEvent.
            @Override
            public void init() { initialized = loaded; }

            @Override
            public void terminate() { initialized = false; }

            @Override
            public boolean isInitialized() { return initialized; }

            @Override
            public EventManager getEventManager() { return events; }
        };
    }
}
