package standin;
public class Views { public static org.bukkit.inventory.InventoryView merchant(org.bukkit.entity.HumanEntity p, org.bukkit.inventory.Merchant m) { return null; } }
