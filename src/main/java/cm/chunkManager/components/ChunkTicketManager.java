/*
 * Maps each chunk key to a ticket with an expiry time and holds that chunk with a plugin chunk
 * ticket until cleanup finds it expired or shutdown releases them all. Renewing a key that is
 * already held only moves its expiry, so the server gets one ticket per chunk from this plugin.
 */
package cm.chunkManager.components;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;

import cm.chunkManager.ChunkManager;

public class ChunkTicketManager {

    private record Ticket(World world, int x, int z, long expires) {}

    private final ChunkManager plugin;
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();

    public ChunkTicketManager(ChunkManager plugin) {
        this.plugin = plugin;
    }

    /** Holds the chunk loaded for chunk-tickets.default-duration seconds (renewed when held already). */
    public void addTicket(World world, int x, int z) {
        ConfigurationManager config = plugin.getConfigManager();
        if (!config.isTicketSystemEnabled()) return;
        long expires = System.currentTimeMillis() + config.getTicketDefaultDuration() * 1000L;
        // put returns null only for a new key; a renewal replaces the record but adds no second
        // ticket.
        if (tickets.put(ChunkCache.key(world.getName(), x, z), new Ticket(world, x, z, expires)) == null) {
            world.addPluginChunkTicket(x, z, plugin);
        }
    }

    public void cleanup() {
        long now = System.currentTimeMillis();
        tickets.forEach((key, t) -> {
            // The two-argument remove succeeds only while the entry is still this record, so a
            // ticket renewed meanwhile is neither removed nor released.
            if (t.expires() <= now && tickets.remove(key, t)) release(t);
        });
    }

    public void shutdown() {
        tickets.values().forEach(this::release);
        tickets.clear();
    }

    private void release(Ticket t) {
        t.world().removePluginChunkTicket(t.x(), t.z(), plugin);
    }
}
