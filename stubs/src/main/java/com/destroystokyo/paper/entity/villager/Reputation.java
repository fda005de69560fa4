// Stand-in for Paper, which can't be had here.
package com.destroystokyo.paper.entity.villager;

import java.util.EnumMap;
import java.util.Map;

public final class Reputation {
    private final Map<ReputationType, Integer> values = new EnumMap<>(ReputationType.class);

    public int getReputation(ReputationType type) { return values.getOrDefault(type, 0); }

    public void setReputation(ReputationType type, int value) { values.put(type, value); }
}
