// Stand-in for PacketEvents, which can't be had here.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;

/** A packet a client sent: its type, its sender and its fields in order. */
public class PacketReceiveEvent {
    private final PacketType.Play.Client type;
    private final User user;
    private final int[] fields;

    public PacketReceiveEvent(PacketType.Play.Client type, User user, int... fields) {
        this.type = type;
        this.user = user;
        this.fields = fields.clone();
    }

    public PacketType.Play.Client getPacketType() { return type; }

    public User getUser() { return user; }

    public int getField(int index) { return fields[index]; }
}
