// Stand-in for PacketEvents, which can't be had here.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

public class User {
    private final UUID uuid;

    public User(UUID uuid) { this.uuid = uuid; }

    public UUID getUUID() { return uuid; }
}
