// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses, maxUses, demand, specialPrice, villagerExperience;
    /**
     * Fixed and not exposed; Bukkit has getPriceMultiplier and setPriceMultiplier.
     */
    private final float priceMultiplier;

    /**
     * The experience reward flag is ignored; Bukkit keeps it for hasExperienceReward.
     */
    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience, float priceMultiplier) {
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
    }

    @Override
    public ItemStack getResult() { return result.clone(); }

    /**
     * No limit here; Bukkit throws once two ingredients are set.
     */
    public void addIngredient(ItemStack item) { ingredients.add(item.clone()); }

    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack i : ingredients) copy.add(i.clone());
        return copy;
    }

    /** The first ingredient as the price stands now: demand and special price added, within 1 and a stack. */
    public ItemStack getAdjustedIngredient1() {
        if (ingredients.isEmpty()) return null;
        ItemStack first = ingredients.get(0).clone();
        int base = first.getAmount();
        int amount = base + Math.max(0, (int) Math.floor(base * demand * priceMultiplier)) + specialPrice;
        first.setAmount(Math.max(1, Math.min(amount, first.getMaxStackSize())));
        return first;
    }

    public int getUses() { return uses; }

    public void setUses(int uses) { this.uses = uses; }

    public int getMaxUses() { return maxUses; }

    public void setMaxUses(int maxUses) { this.maxUses = maxUses; }

    public int getDemand() { return demand; }

    public void setDemand(int demand) { this.demand = demand; }

    public int getSpecialPrice() { return specialPrice; }

    public void setSpecialPrice(int specialPrice) { this.specialPrice = specialPrice; }

    public int getVillagerExperience() { return villagerExperience; }
}
