// Stand-in for PacketEvents, which can't be had here.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {}

    public static final class Play {
        private Play() {}

        public enum Client { SELECT_BUNDLE_ITEM }
    }
}
