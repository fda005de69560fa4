// Stand-in for PacketEvents, which can't be had here.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public interface PacketEventsAPI {
    void load();

    void init();

    void terminate();

    boolean isInitialized();

    EventManager getEventManager();
}
