// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

public interface Ageable extends LivingEntity {
    int getAge();

    void setAge(int age);

    boolean isAdult();

    void setAdult();
}
