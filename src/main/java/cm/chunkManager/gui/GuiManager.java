/*
 * Opens inventory menus, routes clicks to the Menu behind the inventory, and redraws open menus on
 * a repeating timer. Every click on a menu is cancelled first, then checked for slot range and a
 * per-player cooldown before Menu.click runs and the menu redraws. shutdown stops the timer and
 * closes menus still open.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryHolder;

public class GuiManager implements Listener {

    private final ChunkManager plugin;
    /**
     * Time of each player's last accepted click, for the cooldown; removed on quit.
     */
    private final Map<UUID, Long> lastClick = new ConcurrentHashMap<>();
    private final Scheduler.Handle updater;

    public GuiManager(ChunkManager plugin) {
        this.plugin = plugin;
        // Ticks between redraws, at least 1.
        long interval = Math.max(1, plugin.getConfig().getInt("gui.update-interval", 20));
        this.updater = Scheduler.runGlobalTimer(plugin, this::redrawAll, interval, interval);
    }

    public void openMainMenu(Player player) {
        openMenu(player, new MainMenu(plugin, player, this));
    }

    public void openMenu(Player player, Menu menu) {
        // With the GUI off, the player gets a message instead of the menu.
        if (!plugin.getConfig().getBoolean("gui.enabled", true)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("gui-disabled"));
            return;
        }
        // Drawn before opening so the player never sees an empty inventory.
        menu.draw();
        player.openInventory(menu.getInventory());
    }

    /** Runs a task for the player on the thread owning its region (the next tick off Folia). */
    void later(Player player, Runnable task) {
        Location at = player.getLocation();
        Scheduler.runAtChunk(plugin, at.getWorld(), at.getBlockX() >> 4, at.getBlockZ() >> 4, task);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The holder marks this manager's menus; other inventories are left alone.
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        // Cancelled before any other check, so items can't be moved out of the menu even when the
        // click is ignored below.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or above the menu's size are in the player's own inventory, and -999 is
        // outside the window; neither reaches the menu.
        if (slot < 0 || slot >= event.getInventory().getSize()) return;
        long now = System.currentTimeMillis();
        Long last = lastClick.get(event.getWhoClicked().getUniqueId());
        // Example with the default 300 ms cooldown: of clicks at 1000 and 1200 ms the second is
        // ignored without updating the time, so a click at 1300 ms is accepted.
        if (last != null && now - last < plugin.getConfig().getLong("gui.cooldown", 300)) return;
        lastClick.put(event.getWhoClicked().getUniqueId(), now);
        // Redrawn straight after the click so the change shows at once.
        menu.click(slot, event.isRightClick());
        menu.draw();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastClick.remove(event.getPlayer().getUniqueId());
    }

    private void redrawAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The draw is sent to the thread that owns the player's region instead of running on
            // the timer's thread.
            if (menuOf(player) instanceof Menu menu) later(player, menu::draw);
        }
    }

    /**
     * The top inventory's holder is a Menu only while one of these menus is open.
     */
    private static InventoryHolder menuOf(Player player) {
        return player.getOpenInventory().getTopInventory().getHolder();
    }

    public void shutdown() {
        updater.cancel();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (menuOf(player) instanceof Menu) player.closeInventory();
        }
    }
}
