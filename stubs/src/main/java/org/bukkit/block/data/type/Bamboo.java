// Stand-in for Paper, which can't be had here.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Ageable;

public interface Bamboo extends Ageable {
    enum Leaves { NONE, SMALL, LARGE }

    Leaves getLeaves();

    void setLeaves(Leaves leaves);
}
