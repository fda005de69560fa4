// Stand-in for Paper, which can't be had here.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.villager.Reputation;
import java.util.UUID;
import org.bukkit.entity.memory.MemoryKey;

public interface Villager extends AbstractVillager {
    enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON,
        SHEPHERD, TOOLSMITH, WEAPONSMITH
    }

    Profession getProfession();

    void setProfession(Profession profession);

    Reputation getReputation(UUID id);

    void setReputation(UUID id, Reputation reputation);

    int getVillagerExperience();

    void setVillagerExperience(int experience);

    int getVillagerLevel();

    boolean increaseLevel(int amount);

    boolean addTrades(int amount);

    <T> T getMemory(MemoryKey<T> key);

    <T> void setMemory(MemoryKey<T> key, T value);
}
