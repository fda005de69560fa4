// Stand-in for PacketEvents, which can't be had here.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {
    public void onPacketReceive(PacketReceiveEvent event) {}
}
