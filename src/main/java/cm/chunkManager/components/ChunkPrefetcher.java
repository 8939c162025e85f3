/*
 * Records the last few distinct chunks each player has stood in, turns the moves between them into
 * unit vectors and measures how consistently they point one way. When that consistency reaches the
 * configured threshold, it requests chunks along the averaged direction, up to maxDistance ahead;
 * prefetchArea requests a square around a location instead. All requests go through a shared map
 * from chunk key to request time, which stops a chunk from being requested again until its entry
 * is more than a minute old. Per-player history and confidence are dropped on quit; the request
 * map is cleared only on shutdown.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.ChunkUtils;

import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Loads chunks ahead of players walking in a steady direction. */
public class ChunkPrefetcher {

    /**
     * Holds up to six chunk positions, so at most five moves feed the direction.
     */
    private static final int HISTORY = 6;
    private static final long REMEMBER_MS = 60000;

    private final ChunkManager plugin;
    private final boolean enabled;
    private final int maxDistance;
    private final double confidenceThreshold;
    private record Step(String world, int x, int z) {
    }

    private final Map<UUID, Deque<Step>> history = new ConcurrentHashMap<>();
    private final Map<UUID, Double> confidence = new ConcurrentHashMap<>();
    private final Map<String, Long> prefetched = new ConcurrentHashMap<>();
    private final AtomicLong totalPrefetched = new AtomicLong();

    public ChunkPrefetcher(ChunkManager plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("advanced-features.prefetcher.enabled", true);
        this.maxDistance = plugin.getConfig().getInt("advanced-features.prefetcher.max-distance", 5);
        this.confidenceThreshold = plugin.getConfig().getDouble("advanced-features.prefetcher.confidence-threshold", 0.7);
    }

    public void trackPlayerMovement(Player player) {
        Location loc = player.getLocation();
        World world = loc.getWorld();
        // >> 4 floors negative values too: block -1 lies in chunk -1.
        int cx = loc.getBlockX() >> 4, cz = loc.getBlockZ() >> 4;
        Step step = new Step(world.getName(), cx, cz);
        Deque<Step> steps = history.computeIfAbsent(player.getUniqueId(), u -> new ConcurrentLinkedDeque<>());
        Step last = steps.peekLast();
        // Moving within the same chunk adds nothing, so only chunk changes enter the history.
        if (step.equals(last)) return;
        // A world change starts the history afresh, because moves across worlds have no direction.
        if (last != null && !last.world.equals(step.world)) steps.clear();
        steps.addLast(step);
        while (steps.size() > HISTORY) steps.pollFirst();

        double sumX = 0, sumZ = 0;
        int n = 0;
        Step prev = null;
        for (Step p : steps) {
            if (prev != null) {
                // Each move is normalised, so a jump of several chunks weighs the same as a step
                // of one.
                double len = Math.hypot(p.x - prev.x, p.z - prev.z);
                sumX += (p.x - prev.x) / len;
                sumZ += (p.z - prev.z) / len;
                n++;
            }
            prev = p;
        }
        // Length of the summed unit vectors divided by their count: 1 when every move points the
        // same way and near 0 when they cancel. Example: moves east, east, north sum to (2, 1),
        // length 2.236, divided by 3 gives 0.745, which passes the default 0.7. Fewer than two
        // moves give 0.
        double conf = n < 2 ? 0 : Math.hypot(sumX, sumZ) / n;
        // Stored before the enabled check, so statistics show confidence even while prefetching is
        // off.
        confidence.put(player.getUniqueId(), conf);
        if (!enabled || conf < confidenceThreshold) return;

        double len = Math.hypot(sumX, sumZ);
        expire();
        for (int d = 1; d <= maxDistance; d++) {
            // Continuing the example, the direction (0.894, 0.447) gives offsets (1, 0) at d = 1
            // and (2, 1) at d = 2.
            request(world, cx + (int) Math.round(sumX / len * d), cz + (int) Math.round(sumZ / len * d));
        }
    }

    public void prefetchArea(World world, Location location, int radius) {
        if (!enabled || world == null) return;
        int cx = location.getBlockX() >> 4, cz = location.getBlockZ() >> 4;
        expire();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                request(world, cx + x, cz + z);
            }
        }
    }

    private void expire() {
        long now = System.currentTimeMillis();
        prefetched.values().removeIf(t -> now - t > REMEMBER_MS);
    }

    private void request(World world, int x, int z) {
        // Loaded chunks are skipped; putIfAbsent marks the key atomically, so concurrent callers
        // issue only one request per chunk.
        if (world.isChunkLoaded(x, z) || prefetched.putIfAbsent(ChunkCache.key(world.getName(), x, z), System.currentTimeMillis()) != null) return;
        // The counter rises only when the asynchronous load completes.
        ChunkUtils.getChunkAtAsync(world, x, z, plugin).thenAccept(chunk -> totalPrefetched.incrementAndGet());
    }

    public Map<String, Object> getPrefetchStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalPrefetched", totalPrefetched.get());
        stats.put("cacheSize", prefetched.size());
        stats.put("trackedPlayers", history.size());
        stats.put("averageConfidence", confidence.values().stream().mapToDouble(Double::doubleValue).average().orElse(0.0));
        return stats;
    }

    public void onPlayerQuit(Player player) {
        history.remove(player.getUniqueId());
        confidence.remove(player.getUniqueId());
    }

    public void shutdown() {
        history.clear();
        confidence.clear();
        prefetched.clear();
    }
}
