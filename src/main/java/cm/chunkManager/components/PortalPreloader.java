/*
 * Listens for player portal use and, once switched on, loads the chunks around the portal's
 * destination through TeleportPreloader.preload. It starts disabled, so nothing is preloaded until
 * setEnabled(true) is called.
 */
package cm.chunkManager.components;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;

import cm.chunkManager.ChunkManager;

public class PortalPreloader implements Listener {

    private final ChunkManager plugin;
    private final int radius;
    private volatile boolean enabled;

    public PortalPreloader(ChunkManager plugin, ChunkPrefetcher prefetcher, int radius) {
        this.plugin = plugin;
        this.radius = radius;
    }

    /**
     * MONITOR priority with ignoreCancelled runs after the other handlers and skips cancelled
     * portal trips, so the destination read here is final.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        // The destination, or its world, can be null; either case is skipped.
        if (enabled && event.getTo() != null && event.getTo().getWorld() != null) {
            TeleportPreloader.preload(plugin, event.getTo(), radius);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
