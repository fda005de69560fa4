// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

public interface Ageable extends LivingEntity {

    void setAge(int age);

    boolean isAdult();

    void setAdult();
}
