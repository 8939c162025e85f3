/*
 * Removes monsters, animals and dropped items from a chunk once their per-type counts or their
 * combined total pass the configured limits, walking entities in the order the chunk returns them.
 * A per-chunk cooldown, read from the config on each call, skips chunks that were culled recently.
 * Entities of other types are neither counted nor removed.
 */
package cm.chunkManager.components;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.plugin.java.JavaPlugin;

public class EntityLimiter {

    private final JavaPlugin plugin;
    private final int totalLimit;
    private final int hostileLimit;
    private final int passiveLimit;
    private final int itemLimit;
    private final Map<String, Long> lastCull = new ConcurrentHashMap<>();
    /**
     * volatile so that a change made on one thread is seen by others.
     */
    private volatile boolean enabled;

    public EntityLimiter(JavaPlugin plugin, int totalLimit, int hostileLimit, int passiveLimit, int itemLimit) {
        this.plugin = plugin;
        this.totalLimit = totalLimit;
        this.hostileLimit = hostileLimit;
        this.passiveLimit = passiveLimit;
        this.itemLimit = itemLimit;
    }

    /** Removes monsters, animals and dropped items past their limits and the total, never players. */
    public void enforceLimit(Chunk chunk) {
        long now = System.currentTimeMillis();
        long cooldown = plugin.getConfig().getLong("entity-limiter.cull-cooldown", 5000);
        String key = ChunkCache.key(chunk);
        Long last = lastCull.get(key);
        // Only a cull records a time, so a chunk where nothing was removed is checked again on the
        // next call.
        if (last != null && now - last < cooldown) return;
        int hostile = 0, passive = 0, items = 0, total = 0;
        boolean culled = false;
        for (Entity entity : chunk.getEntities()) {
            boolean over;
            // Type counters include entities that get removed: with a monster limit of 2, the
            // third and fourth monsters are removed.
            if (entity instanceof Monster) over = ++hostile > hostileLimit;
            else if (entity instanceof Animals) over = ++passive > passiveLimit;
            else if (entity instanceof Item) over = ++items > itemLimit;
            else continue;
            // total counts only kept entities; once it reaches totalLimit, every later counted
            // entity is removed, whatever its type.
            if (over || total >= totalLimit) {
                entity.remove();
                culled = true;
            } else {
                total++;
            }
        }
        if (!culled) return;
        lastCull.put(key, now);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
