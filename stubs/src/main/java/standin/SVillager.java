// Stand-in for Paper, which can't be had here.
package standin;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.inventory.MerchantRecipe;

/** A villager: profession, level and experience, trades, reputation per player, memories. */
public final class SVillager extends SAgeable implements Villager {
    Profession profession = Profession.NONE;
    int experience, level = 1;
    final List<MerchantRecipe> recipes = new ArrayList<>();
    final Map<UUID, Reputation> reputations = new HashMap<>();
    final Map<MemoryKey<?>, Object> memories = new HashMap<>();

    SVillager(Location at) { super(EntityType.VILLAGER, at); }

    @Override
    public Profession getProfession() { return profession; }

    @Override
    public void setProfession(Profession profession) { this.profession = profession; }

    /** A copy of the player's reputation. */
    @Override
    public Reputation getReputation(UUID id) {
        Reputation copy = new Reputation();
        Reputation r = reputations.get(id);
        if (r != null) for (ReputationType t : ReputationType.values()) copy.setReputation(t, r.getReputation(t));
        return copy;
    }

    @Override
    public void setReputation(UUID id, Reputation reputation) { reputations.put(id, reputation); }

    @Override
    public int getVillagerExperience() { return experience; }

    @Override
    public void setVillagerExperience(int experience) { this.experience = experience; }

    @Override
    public int getVillagerLevel() { return level; }

    @Override
    public boolean increaseLevel(int amount) {
        if (level + amount > 5) return false;
        level += amount;
        return true;
    }

    /** The stand-in has no trade tables: no trades are added. */
    @Override
    public boolean addTrades(int amount) { return false; }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getMemory(MemoryKey<T> key) { return (T) memories.get(key); }

    @Override
    public <T> void setMemory(MemoryKey<T> key, T value) { memories.put(key, value); }

    /**
     * Returns a changeable copy, where Bukkit's list of trades is immutable.
     */
    @Override
    public List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }

    @Override
    public MerchantRecipe getRecipe(int index) { return recipes.get(index); }

    @Override
    public void setRecipe(int index, MerchantRecipe recipe) {
        // An index equal to the count appends a trade, where Bukkit's setRecipe throws for it.
        if (index == recipes.size()) recipes.add(recipe);
        else recipes.set(index, recipe);
    }

    @Override
    public int getRecipeCount() { return recipes.size(); }
}
