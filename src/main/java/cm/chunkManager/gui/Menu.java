/*
 * Base for the plugin's chest menus: the constructor creates a Bukkit inventory with the menu as
 * its holder, subclasses fill slots through set and answer clicks in click. Every title, item name
 * and lore line passes through color first.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A chest menu: its inventory's holder is the menu, so GuiManager can route clicks to it. */
public abstract class Menu implements InventoryHolder {

    protected final ChunkManager plugin;
    protected final Player player;
    protected final GuiManager guiManager;
    private final Inventory inventory;

    protected Menu(ChunkManager plugin, Player player, GuiManager guiManager, int size, String title) {
        this.plugin = plugin;
        this.player = player;
        this.guiManager = guiManager;
        this.inventory = Bukkit.createInventory(this, size, color(title));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public abstract void draw();

    public abstract void click(int slot, boolean right);

    /**
     * Builds a new item on each call and overwrites whatever was in the slot; called with no lore
     * arguments, it sets an empty lore list.
     */
    protected void set(int slot, Material icon, String name, String... lore) {
        ItemStack item = new ItemStack(icon);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(color(name));
        meta.setLore(Arrays.stream(lore).map(Menu::color).toList());
        item.setItemMeta(meta);
        inventory.setItem(slot, item);
    }

    private static String color(String text) {
        // Translates & only when a colour or format code follows it, so a lone & stays as typed.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
