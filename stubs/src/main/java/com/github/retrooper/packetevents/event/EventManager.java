// Stand-in for PacketEvents, which can't be had here.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListenerAbstract listener) { listeners.remove(listener); }

    public List<PacketListenerAbstract> getListeners() { return List.copyOf(listeners); }

    public void callEvent(PacketReceiveEvent event) {
        // Registration order here; PacketEvents sorts by priority.
        for (PacketListenerAbstract l : listeners) l.onPacketReceive(event);
    }
}
