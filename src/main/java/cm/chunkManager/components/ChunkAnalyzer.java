/*
 * Classifies every block material once into Redstone, Farming or Building, then scans a chunk
 * block by block and entity by entity to derive a complexity score, a performance-impact
 * percentage, a load priority and a memory estimate. Each result is cached under the shared
 * world;x;z chunk key and reused until it is older than the configured expiration.
 * getWorldStatistics reuses cached results and schedules fresh scans on each chunk's own thread in
 * groups of 16. It waits for each group, then folds all results into one map of totals and
 * averages. Expired entries stay in the map until cleanExpiredCache or clearCache runs or a new
 * scan overwrites them.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;

/** Scans chunks for player builds, redstone, farms and entities, and rates their cost. */
public class ChunkAnalyzer {

    /**
     * Number of pending scans after which getWorldStatistics stops and waits for that group before
     * scheduling more.
     */
    private static final int BATCH = 16;
    /**
     * A chunk whose priority is at or above this value counts toward highPriorityChunks.
     */
    private static final int HIGH_PRIORITY = 50;
    private static final Set<String> FARM = Set.of("FARMLAND", "WHEAT", "CARROTS", "POTATOES", "BEETROOTS",
            "SUGAR_CANE", "MELON", "PUMPKIN", "NETHER_WART");
    /**
     * Only classified materials get an entry, so CATEGORIES.get returns null for any other block
     * and that block adds to no category.
     */
    private static final Map<Material, String> CATEGORIES = new EnumMap<>(Material.class);

    static {
        for (Material m : Material.values()) {
            String n = m.name();
            // Ores are skipped first so that names such as REDSTONE_ORE never reach the Redstone
            // test below.
            if (n.endsWith("_ORE")) continue;
            // The three tests run in this order and the first match wins, so each material lands
            // in at most one category.
            if (n.startsWith("REDSTONE_") || n.endsWith("PISTON") || n.endsWith("_BUTTON") || n.endsWith("_PRESSURE_PLATE")
                    || Set.of("REPEATER", "COMPARATOR", "OBSERVER", "LEVER", "DAYLIGHT_DETECTOR").contains(n)) {
                CATEGORIES.put(m, "Redstone");
            } else if (FARM.contains(n)) {
                CATEGORIES.put(m, "Farming");
            } else if (n.endsWith("_PLANKS") || n.contains("GLASS") || n.endsWith("BRICKS") || n.endsWith("_WOOL")
                    || n.endsWith("_DOOR") || n.endsWith("_STAIRS") || n.endsWith("_SLAB") || n.endsWith("_FENCE")
                    || n.endsWith("_BED") || n.endsWith("_SIGN") || n.endsWith("CONCRETE")
                    || Set.of("COBBLESTONE", "TORCH", "WALL_TORCH", "LADDER", "CRAFTING_TABLE", "BOOKSHELF").contains(n)) {
                CATEGORIES.put(m, "Building");
            }
        }
    }

    public static class ChunkAnalysisData {
        /**
         * Set once when the result is created; cached and cleanExpiredCache compare its age
         * against cacheExpiration.
         */
        private final long timestamp = System.currentTimeMillis();
        public int complexity, priority, mobCount, passiveEntityCount, itemCount, tileEntityCount;
        public double performanceImpact, entityDensity;
        public long estimatedMemoryUsage;
        public boolean hasPlayerStructures, hasRedstone, hasFarmland;
        /**
         * TreeMap keeps the category names sorted; the keys are only the three category names.
         */
        public final Map<String, Integer> blockCategories = new TreeMap<>();
        private final int threshold;

        ChunkAnalysisData(int threshold) {
            this.threshold = threshold;
        }

        /**
         * Worked with threshold 100: 200 or more is EXTREME, 100 to 199 is HIGH, 50 to 99 is
         * MEDIUM (because 50 * 2 >= 100) and 49 or less is LOW.
         */
        public String getComplexityLevel() {
            if (complexity >= threshold * 2) return "EXTREME";
            if (complexity >= threshold) return "HIGH";
            return complexity * 2 >= threshold ? "MEDIUM" : "LOW";
        }
    }

    private final ChunkManager plugin;
    private final long cacheExpiration;
    private final int complexityThreshold;
    private final Map<String, ChunkAnalysisData> cache = new ConcurrentHashMap<>();

    public ChunkAnalyzer(ChunkManager plugin) {
        this.plugin = plugin;
        // The default of 300000 ms is five minutes.
        this.cacheExpiration = plugin.getConfig().getLong("advanced-features.chunk-analyzer.cache-expiration", 300000);
        // Clamped to at least 1 so the performance-impact division never divides by zero and the
        // level bands stay in order.
        this.complexityThreshold = Math.max(1, plugin.getConfig().getInt("advanced-features.chunk-analyzer.complexity-threshold", 100));
    }

    private ChunkAnalysisData cached(Chunk chunk) {
        ChunkAnalysisData data = cache.get(ChunkCache.key(chunk));
        // Returns null both when nothing is cached and when the entry has expired, so callers
        // rescan in either case.
        return data != null && System.currentTimeMillis() - data.timestamp < cacheExpiration ? data : null;
    }

    /**
     * Reads every block and entity of the chunk; getWorldStatistics calls it only through
     * Scheduler.runAtChunk. A fresh result replaces any cached one under the same key.
     */
    public ChunkAnalysisData analyzeChunkSync(Chunk chunk) {
        ChunkAnalysisData data = cached(chunk);
        if (data != null) return data;
        data = new ChunkAnalysisData(complexityThreshold);
        World world = chunk.getWorld();
        int minY = world.getMinHeight();
        Map<String, Integer> counts = data.blockCategories;
        int sections = 0;
        // Walks the height in 16-block slices from the world's minimum height; the inner bound
        // cuts the last slice off at the maximum height.
        for (int y = minY; y < world.getMaxHeight(); y += 16) {
            boolean filled = false;
            for (int dy = y; dy < Math.min(y + 16, world.getMaxHeight()); dy++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        Material type = chunk.getBlock(x, dy, z).getType();
                        // Only Material.AIR counts as empty; any other block marks the slice as
                        // filled, even when the block has no category.
                        if (type == Material.AIR) continue;
                        filled = true;
                        String category = CATEGORIES.get(type);
                        if (category != null) counts.merge(category, 1, Integer::sum);
                    }
                }
            }
            // sections counts slices holding at least one non-air block and feeds the memory
            // estimate.
            if (filled) sections++;
        }

        int players = 0, others = 0;
        for (Entity entity : chunk.getEntities()) {
            // Players matter only for priority; every other entity, whatever its type, counts
            // toward others.
            if (entity instanceof Player) players++;
            else others++;
            // Monster, Animals and Item are tested in this order, so an entity adds to at most one
            // of the three tallies.
            if (entity instanceof Monster) data.mobCount++;
            else if (entity instanceof Animals) data.passiveEntityCount++;
            else if (entity instanceof Item) data.itemCount++;
        }
        data.tileEntityCount = chunk.getTileEntities().length;
        // entityDensity holds the plain count of non-player entities, not a per-area figure.
        data.entityDensity = others;

        int redstone = counts.getOrDefault("Redstone", 0);
        int farming = counts.getOrDefault("Farming", 0);
        int building = counts.getOrDefault("Building", 0);
        data.hasRedstone = redstone > 0;
        data.hasFarmland = farming > 0;
        data.hasPlayerStructures = building > 0;
        // Example: 4 redstone blocks, 2 tile entities, 30 farming blocks, 55 building blocks, 3
        // monsters, 2 animals and 1 item give 20 + 20 + 30 + 5 + 9 + 4 + 1 = 89; building uses
        // integer division, so 55 blocks add only 5.
        data.complexity = redstone * 5 + data.tileEntityCount * 10 + farming + building / 10
                + data.mobCount * 3 + data.passiveEntityCount * 2 + data.itemCount;
        // With threshold 100, a complexity of 89 gives 89 * 50 / 100 = 44.5; the threshold itself
        // maps to 50, and anything from twice the threshold up is capped at 100.
        data.performanceImpact = Math.min(100, data.complexity * 50.0 / complexityThreshold);
        // Example with a player present plus structures, redstone, farmland and 2 tile entities:
        // 10 + 40 + 20 + 15 + 10 + 6 = 101, capped to 100; the tile-entity part stops at 15 once
        // there are five tile entities.
        data.priority = Math.min(100, 10 + (players > 0 ? 40 : 0) + (data.hasPlayerStructures ? 20 : 0)
                + (data.hasRedstone ? 15 : 0) + (data.hasFarmland ? 10 : 0) + Math.min(15, data.tileEntityCount * 3));
        // Example with 5 filled slices, 6 non-player entities and 2 tile entities: 16384 + 61440 +
        // 6144 + 4096 = 88064 bytes.
        data.estimatedMemoryUsage = 16384L + sections * 12288L + others * 1024L + data.tileEntityCount * 2048L;
        cache.put(ChunkCache.key(chunk), data);
        return data;
    }

    /** Sums the analyses of the world's loaded chunks; runs each scan on the chunk's thread, a batch a tick. */
    public Map<String, Object> getWorldStatistics(World world) {
        // Holds both cached results and fresh scans; chunks whose scan failed or did not finish in
        // time are left out.
        List<ChunkAnalysisData> analyses = new ArrayList<>();
        List<CompletableFuture<ChunkAnalysisData>> batch = new ArrayList<>();
        for (Chunk chunk : world.getLoadedChunks()) {
            ChunkAnalysisData data = cached(chunk);
            if (data != null) {
                analyses.add(data);
                continue;
            }
            // The scheduled task completes this future; null marks a chunk that unloaded before
            // its turn or whose scan threw, and collect drops those.
            CompletableFuture<ChunkAnalysisData> future = new CompletableFuture<>();
            Scheduler.runAtChunk(plugin, world, chunk.getX(), chunk.getZ(),
                    () -> {
                        try {
                            // isLoaded is checked again because the chunk can unload between being
                            // listed and the task running.
                            future.complete(chunk.isLoaded() ? analyzeChunkSync(chunk) : null);
                        } catch (RuntimeException e) {
                            future.complete(null);
                        }
                    });
            batch.add(future);
            // The calling thread blocks here for up to 10 seconds for each full group.
            if (batch.size() == BATCH) collect(batch, analyses);
        }
        // Waits for the last, possibly partial, group; with an empty list allOf completes at once.
        collect(batch, analyses);

        Map<String, Object> stats = new HashMap<>();
        // Also reached when every scan failed, not only when no chunk is loaded.
        if (analyses.isEmpty()) {
            stats.put("status", "No loaded chunks");
            return stats;
        }
        int n = analyses.size(), high = 0, extreme = 0, structures = 0, redstone = 0, farms = 0, mobs = 0, tiles = 0;
        double complexity = 0, impact = 0, memory = 0;
        for (ChunkAnalysisData d : analyses) {
            complexity += d.complexity;
            impact += d.performanceImpact;
            memory += d.estimatedMemoryUsage;
            if (d.priority >= HIGH_PRIORITY) high++;
            if (d.getComplexityLevel().equals("EXTREME")) extreme++;
            if (d.hasPlayerStructures) structures++;
            if (d.hasRedstone) redstone++;
            if (d.hasFarmland) farms++;
            mobs += d.mobCount;
            tiles += d.tileEntityCount;
        }
        stats.put("totalChunks", n);
        // Dividing by 104857.6 (a tenth of 1048576), rounding and then dividing by 10 gives
        // megabytes with one decimal: 88064 bytes becomes 0.84, which rounds to 1 and so reports
        // 0.1.
        stats.put("totalMemoryUsageMB", Math.round(memory / 104857.6) / 10.0);
        stats.put("averageComplexity", complexity / n);
        stats.put("averagePerformanceImpact", impact / n);
        stats.put("highPriorityChunks", high);
        stats.put("extremeComplexityChunks", extreme);
        stats.put("structureChunks", structures);
        stats.put("redstoneChunks", redstone);
        stats.put("farmChunks", farms);
        stats.put("totalMobs", mobs);
        stats.put("averageMobsPerChunk", mobs / (double) n);
        stats.put("totalTileEntities", tiles);
        return stats;
    }

    private static void collect(List<CompletableFuture<ChunkAnalysisData>> batch, List<ChunkAnalysisData> into) {
        try {
            // Timeouts and failed futures are swallowed; the loop below keeps only the futures
            // that finished with a result.
            CompletableFuture.allOf(batch.toArray(new CompletableFuture[0])).get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        }
        for (CompletableFuture<ChunkAnalysisData> future : batch) {
            // getNow(null) never waits, so a scan still running after the timeout is skipped
            // instead of blocking further.
            ChunkAnalysisData data = future.getNow(null);
            if (data != null) into.add(data);
        }
        // Cleared so the caller can reuse the same list for the next group.
        batch.clear();
    }

    public void cleanExpiredCache() {
        long now = System.currentTimeMillis();
        // Uses >= so an entry is removed exactly when cached would stop returning it.
        cache.values().removeIf(d -> now - d.timestamp >= cacheExpiration);
    }

    public void clearCache() {
        cache.clear();
    }
}
