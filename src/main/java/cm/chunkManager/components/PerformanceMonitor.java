/*
 * Samples server tick time and memory use, sorts them against configured thresholds into one of
 * four status levels, and passes each result to a handler that can be replaced. The tick time is
 * cached by updateTickTime, so analyzePerformance and getPerformanceInfo report the last sample
 * rather than a fresh reading, and it reads 0 until the first update. The class also counts active
 * chunks, entities and tile entities in one world. It can run a garbage collection off the main
 * thread and report memory before and after it through a callback on the global scheduler.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.MemoryManager;
import cm.chunkManager.utils.Scheduler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PerformanceMonitor {

    /**
     * Ordered from best to worst; analyzePerformance picks exactly one per call.
     */
    public enum PerformanceStatus { EXCELLENT, GOOD, POOR, CRITICAL }

    /**
     * Snapshot built by getCurrentPerformance: tickTime is the cached average from the last
     * updateTickTime, and the memory values come from MemoryManager in MB and percent.
     */
    public static class PerformanceData {
        public final double tickTime;
        public final double memoryUsage;
        public final double memoryPercentage;

        PerformanceData(double tickTime, double memoryUsage, double memoryPercentage) {
            this.tickTime = tickTime;
            this.memoryUsage = memoryUsage;
            this.memoryPercentage = memoryPercentage;
        }
    }

    /**
     * Counts for one world from gatherWorldStatistics; totalEntities leaves out players, which are
     * counted separately.
     */
    public static class WorldStatistics {
        public final int activeChunks;
        public final int totalEntities;
        public final int totalTileEntities;
        public final int totalPlayers;

        WorldStatistics(int activeChunks, int totalEntities, int totalTileEntities, int totalPlayers) {
            this.activeChunks = activeChunks;
            this.totalEntities = totalEntities;
            this.totalTileEntities = totalTileEntities;
            this.totalPlayers = totalPlayers;
        }

        /**
         * Keys double as placeholder names, and a new map is built on each call.
         */
        public Map<String, String> toPlaceholderMap() {
            Map<String, String> map = new HashMap<>();
            map.put("active_chunks", String.valueOf(activeChunks));
            map.put("total_entities", String.valueOf(totalEntities));
            map.put("total_tile_entities", String.valueOf(totalTileEntities));
            map.put("total_players", String.valueOf(totalPlayers));
            return map;
        }
    }

    private final ChunkManager plugin;
    /**
     * Written by updateTickTime and read by the reporting methods; volatile makes each read see
     * the latest sample. Stays 0 until the first update.
     */
    private volatile double averageTickTime;
    /**
     * Starts as a no-op so analyzePerformance can call it before any handler is registered.
     */
    private volatile Consumer<PerformanceStatus> handler = status -> { };

    public PerformanceMonitor(ChunkManager plugin) {
        this.plugin = plugin;
    }

    /**
     * Only this method refreshes the tick time, so it must be called periodically or every later
     * reading repeats the same value.
     */
    public void updateTickTime() {
        averageTickTime = Bukkit.getAverageTickTime();
    }

    public double getAverageTickTime() {
        return averageTickTime;
    }

    public void setPerformanceHandler(Consumer<PerformanceStatus> handler) {
        this.handler = handler;
    }

    /**
     * Checks run from worst to best, so the first band that matches wins.
     */
    public void analyzePerformance() {
        PerformanceData data = getCurrentPerformance();
        ConfigurationManager config = plugin.getConfigManager();
        PerformanceStatus status;
        // Either metric alone is enough for CRITICAL or POOR. The comparisons are strict, so a
        // value equal to a threshold does not reach that band.
        if (data.tickTime > config.getMaintenanceModeTickTimeThreshold() || data.memoryPercentage > config.getMaintenanceModeMemoryThreshold()) {
            status = PerformanceStatus.CRITICAL;
        } else if (data.tickTime > config.getHighTickThreshold() || data.memoryPercentage > config.getHighMemoryThreshold()) {
            status = PerformanceStatus.POOR;
        } else if (data.tickTime <= config.getLowTickThreshold() && data.memoryPercentage <= config.getLowMemoryThreshold()) {
            status = PerformanceStatus.EXCELLENT;
        } else {
            status = PerformanceStatus.GOOD;
        }
        // While the setting is on (default true), the warning is logged on every CRITICAL
        // analysis; nothing here limits how often.
        if (status == PerformanceStatus.CRITICAL && plugin.getConfig().getBoolean("performance.alert-on-critical", true)) {
            plugin.getLogger().warning(String.format(Locale.ROOT, "Critical performance: %.1f ms tick, %.1f%% memory", data.tickTime, data.memoryPercentage));
        }
        // The handler gets every status, not only changes, so it sees the same value again on
        // consecutive calls.
        handler.accept(status);
    }

    public PerformanceData getCurrentPerformance() {
        MemoryManager.MemoryStats memory = plugin.getMemoryManager().getMemoryStats();
        return new PerformanceData(averageTickTime, memory.usedMB, memory.usagePercentage);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal sign whatever the server locale. Memory is read fresh
     * here, while tick time is the cached average.
     */
    public Map<String, String> getPerformanceInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("online_players", String.valueOf(Bukkit.getOnlinePlayers().size()));
        info.put("total_chunks", String.valueOf(getTotalLoadedChunks()));
        info.put("average_tick_time", String.format(Locale.ROOT, "%.2f", averageTickTime));
        info.put("tps", String.format(Locale.ROOT, "%.2f", plugin.getCurrentTps()));
        info.put("memory_percentage", String.format(Locale.ROOT, "%.2f", plugin.getMemoryManager().getMemoryStats().usagePercentage));
        return info;
    }

    public int getTotalLoadedChunks() {
        // Sums loaded chunks over all worlds, fetching each world's loaded chunk array on every
        // call.
        return Bukkit.getWorlds().stream().mapToInt(world -> world.getLoadedChunks().length).sum();
    }

    public WorldStatistics gatherWorldStatistics(World world) {
        int active = 0, entities = 0, tiles = 0;
        for (Chunk chunk : world.getLoadedChunks()) {
            int chunkEntities = 0;
            boolean players = false;
            for (Entity entity : chunk.getEntities()) {
                // A player marks the chunk as occupied but is not added to the entity count.
                if (entity instanceof Player) players = true;
                else chunkEntities++;
            }
            int chunkTiles = chunk.getTileEntities().length;
            // A chunk is active if it holds a player, a non-player entity or a tile entity; an
            // empty loaded chunk adds nothing to any count.
            if (players || chunkEntities + chunkTiles > 0) active++;
            entities += chunkEntities;
            tiles += chunkTiles;
        }
        // The player total comes from the world's player list, not from the per-chunk scan.
        return new WorldStatistics(active, entities, tiles, world.getPlayers().size());
    }

    public void runGarbageCollection(Consumer<Map<String, Double>> callback) {
        MemoryManager memory = plugin.getMemoryManager();
        // Measurement and collection run on an async thread; only the callback is posted back to
        // the global scheduler.
        Scheduler.runAsync(plugin, () -> {
            double before = memory.getMemoryStats().usedMB;
            memory.forceGarbageCollection();
            double after = memory.getMemoryStats().usedMB;
            Map<String, Double> results = new HashMap<>();
            results.put("before", before);
            results.put("after", after);
            // Clamped at zero because usage can grow between the two readings: before 900 MB and
            // after 950 MB reports freed 0, not -50.
            results.put("freed", Math.max(0, before - after));
            Scheduler.runGlobal(plugin, () -> callback.accept(results));
        });
    }
}
