package standin;
public class Metas { public static org.bukkit.inventory.meta.ItemMeta create(org.bukkit.Material m) { return null; } }
