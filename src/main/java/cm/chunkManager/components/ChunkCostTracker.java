/*
 * Keeps a cost score for each chunk, computed from its entity and tile-entity counts, and ranks
 * chunks by that score. Records live in a ConcurrentHashMap keyed by "world;x;z". updateAll walks
 * every loaded chunk of every world and either calls updateChunk directly or, when
 * Scheduler.isFolia() is true, schedules that call through Scheduler.runAtChunk. getTopChunks and
 * getCost read the stored records, and cleanup drops records for chunks that are no longer loaded.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkCostTracker {

    private final JavaPlugin plugin;
    /**
     * Records are mutated in place by updateChunk, so lists returned earlier by getTopChunks or
     * getCost see later updates.
     */
    private final Map<String, ChunkCost> costs;
    private boolean enabled;

    public static class ChunkCost {
        public final String worldName;
        public final int    x, z;
        public int    entityCount;
        public int    tileEntityCount;
        public double costScore;
        public long   lastUpdate;

        public ChunkCost(String worldName, int x, int z) {
            this.worldName       = worldName;
            this.x               = x;
            this.z               = z;
            this.entityCount     = 0;
            this.tileEntityCount = 0;
            this.costScore       = 0.0;
            this.lastUpdate      = System.currentTimeMillis();
        }
    }

    public ChunkCostTracker(JavaPlugin plugin) {
        this.plugin   = plugin;
        this.costs   = new ConcurrentHashMap<>();
        this.enabled = true;
    }

    /**
     * For example, world "world" with x=-3 and z=7 gives "world;-3;7"; cleanup and getCost rely on
     * this exact format to match stored keys.
     */
    private String key(String world, int x, int z) {
        return world + ";" + x + ";" + z;
    }

    public void updateChunk(Chunk chunk) {
        if (!enabled) return;
        String k = key(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        ChunkCost cost = costs.computeIfAbsent(k,
                i -> new ChunkCost(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));

        int entities = 0;
        // When Scheduler.isFolia() is true the entity count stays 0, so the score comes from tile
        // entities alone.
        if (!Scheduler.isFolia()) {
            entities = chunk.getEntities().length;
        }

        int tileEntities = 0;
        // Any exception leaves the tile-entity count at 0 rather than aborting the update.
        try {
            tileEntities = chunk.getTileEntities().length;
        } catch (Exception ignored) {
        }

        cost.entityCount     = entities;
        cost.tileEntityCount = tileEntities;
        // Tile entities weigh more than entities: 10 entities and 3 tile entities score 10*2 + 3*5
        // = 35.
        cost.costScore       = (entities * 2.0) + (tileEntities * 5.0);
        cost.lastUpdate      = System.currentTimeMillis();
    }

    public void updateAll() {
        if (!enabled) return;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                if (Scheduler.isFolia()) {
                    Scheduler.runAtChunk(plugin, world, chunk.getX(), chunk.getZ(), () -> {
                        // The chunk may have unloaded between scheduling and running, so unloaded
                        // chunks are skipped.
                        if (chunk.isLoaded()) updateChunk(chunk);
                    });
                } else {
                    updateChunk(chunk);
                }
            }
        }
    }

    /**
     * Returns at most count records with the highest score first; a negative count makes
     * Stream.limit throw IllegalArgumentException.
     */
    public List<ChunkCost> getTopChunks(int count) {
        return costs.values().stream()
                .sorted(Comparator.comparingDouble((ChunkCost c) -> c.costScore).reversed())
                .limit(count)
                .collect(Collectors.toList());
    }

    /**
     * Returns null for a chunk that has never been updated or was removed by cleanup.
     */
    public ChunkCost getCost(String world, int x, int z) {
        return costs.get(key(world, x, z));
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }

    public void cleanup() {
        Set<String> loaded = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                loaded.add(key(world.getName(), chunk.getX(), chunk.getZ()));
            }
        }
        // Removing through the keySet view removes the map entries; this runs even while tracking
        // is disabled.
        costs.keySet().removeIf(k -> !loaded.contains(k));
    }
}
