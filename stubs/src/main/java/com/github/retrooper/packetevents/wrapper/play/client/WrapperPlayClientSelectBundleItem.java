// Stand-in for PacketEvents, which can't be had here.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

/** Reads SELECT_BUNDLE_ITEM: the bundle's slot id, then the selected item's index. */
public class WrapperPlayClientSelectBundleItem {
    private final int slotId;
    private final int selectedItemIndex;

    public WrapperPlayClientSelectBundleItem(PacketReceiveEvent event) {
        slotId = event.getField(0);
        selectedItemIndex = event.getField(1);
    }

    public int getSlotId() { return slotId; }

    public int getSelectedItemIndex() { return selectedItemIndex; }
}
