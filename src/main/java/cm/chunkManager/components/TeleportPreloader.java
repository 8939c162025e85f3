/*
 * Preloads the chunks around a teleport destination and holds them with chunk tickets. onTeleport
 * skips a repeat teleport of the same player to the same chunk within five seconds, and
 * PortalPreloader also uses preload. It starts disabled, and each player's last target is kept
 * until onPlayerQuit.
 */
package cm.chunkManager.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.ChunkUtils;

public class TeleportPreloader {

    /**
     * A player's last destination chunk key and when it was asked for, in epoch milliseconds.
     */
    private record Target(String key, long at) {}

    private final ChunkManager plugin;
    private final int radius;
    private final Map<UUID, Target> lastTarget = new ConcurrentHashMap<>();
    private volatile boolean enabled;

    public TeleportPreloader(ChunkManager plugin, ChunkPrefetcher prefetcher, int radius) {
        this.plugin = plugin;
        this.radius = radius;
    }

    public void onTeleport(Player player, Location to) {
        if (!enabled || to.getWorld() == null) return;
        String key = ChunkCache.key(to.getWorld().getName(), to.getBlockX() >> 4, to.getBlockZ() >> 4);
        long now = System.currentTimeMillis();
        // The target is recorded even when preloading is skipped, so repeated teleports keep
        // pushing the five-second window forward.
        Target last = lastTarget.put(player.getUniqueId(), new Target(key, now));
        // Example: teleports to the same chunk at 0 s and 3 s preload once; another at 7 s is
        // skipped (7 - 3 is 4 s), and one at 9 s preloads again (9 - 3 is over 5 s).
        if (last == null || !last.key().equals(key) || now - last.at() > 5000) preload(plugin, to, radius);
    }

    /** Loads the chunks within radius of the location, held by tickets when chunk-tickets.enabled. */
    static void preload(ChunkManager plugin, Location to, int radius) {
        World world = to.getWorld();
        // Blacklisted worlds get no preloading.
        if (plugin.isWorldBlacklisted(world)) return;
        int cx = to.getBlockX() >> 4, cz = to.getBlockZ() >> 4;
        // A square of (2·radius+1)² chunks centred on the destination chunk: 25 chunks for radius
        // 2, and only the destination chunk for radius 0.
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                // Loads are asynchronous and the loop does not wait; each ticket is added only
                // once its chunk has loaded.
                ChunkUtils.getChunkAtAsync(world, x, z, plugin)
                        .thenAccept(c -> plugin.getTicketManager().addTicket(world, c.getX(), c.getZ()));
            }
        }
    }

    public void onPlayerQuit(UUID uuid) {
        lastTarget.remove(uuid);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
