/*
 * Keeps one repeating task per player that draws an outline around the chunk the player stands in.
 * Toggling a player who already has a task cancels and removes that task. A task that finds its
 * player offline removes itself.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Shows the borders of a player's current chunk with particles. */
public class ChunkVisualizer {

    private final JavaPlugin plugin;
    private final Map<UUID, Scheduler.Handle> tasks = new ConcurrentHashMap<>();

    public ChunkVisualizer(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Returns true when the borders are now shown. */
    public boolean toggle(Player player) {
        UUID id = player.getUniqueId();
        if (tasks.containsKey(id)) {
            remove(id);
            return false;
        }
        // Starts at once (delay 0) and repeats every 10 ticks.
        tasks.put(id, Scheduler.runGlobalTimer(plugin, () -> show(player), 0L, 10L));
        return true;
    }

    private void show(Player player) {
        if (!player.isOnline()) {
            remove(player.getUniqueId());
            return;
        }
        Location loc = player.getLocation();
        // Clearing the low four bits rounds down to the chunk's corner, negatives included: block
        // -5 gives -16.
        int bx = loc.getBlockX() & ~15;
        int bz = loc.getBlockZ() & ~15;
        double y = loc.getY() + 1;
        // Each side gets 17 points, from this corner to the next chunk's corner, one block above
        // the player's feet; Player.spawnParticle shows them only to this player.
        for (int i = 0; i <= 16; i++) {
            player.spawnParticle(Particle.END_ROD, bx + i, y, bz, 1);
            player.spawnParticle(Particle.END_ROD, bx + i, y, bz + 16, 1);
            player.spawnParticle(Particle.END_ROD, bx, y, bz + i, 1);
            player.spawnParticle(Particle.END_ROD, bx + 16, y, bz + i, 1);
        }
    }

    public void remove(UUID id) {
        Scheduler.Handle task = tasks.remove(id);
        if (task != null) task.cancel();
    }

    public void shutdown() {
        // ConcurrentHashMap lets remove change the map while its key set is being iterated.
        tasks.keySet().forEach(this::remove);
    }
}
