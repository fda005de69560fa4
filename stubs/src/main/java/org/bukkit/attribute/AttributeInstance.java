// Stand-in for Paper, which can't be had here.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
