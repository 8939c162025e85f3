package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracks tick timing for the 32x32-chunk regions around each player.
 *
 * <p>For every region that contains a player, a repeating per-tick task is
 * scheduled at the region's centre chunk. The time between runs serves as an
 * MSPT estimate and feeds a moving average.
 *
 * <p>Regions without players whose task has not run for a while are dropped.
 */
public class RegionTickMonitor {

    /** Region size in chunks as a shift. */
    private static final int REGION_SHIFT = 5; // 1 << 5 = 32

    /** Drop a region's stats once no player is in it and it has not ticked for this long. */
    private static final long STALE_NANOS = 10_000_000_000L; // 10s

    public static class RegionStats {
        public final String worldName;
        public final int    regionX, regionZ;
        public volatile double avgMspt;     // moving average of inter-tick ms
        public volatile double mspt;        // most recent inter-tick ms
        public volatile long   lastTickNanos;
        public volatile long   samples;

        RegionStats(String worldName, int rx, int rz) {
            this.worldName  = worldName;
            this.regionX    = rx;
            this.regionZ    = rz;
            this.avgMspt    = 50.0;
            this.mspt       = 50.0;
            this.lastTickNanos = 0;
            this.samples    = 0;
        }

        /**
         * avgMspt is raised to at least 50 before dividing, so TPS never exceeds 20. For example,
         * an average of 80 ms gives 12.5 TPS.
         */
        public double getTps() {
            if (avgMspt <= 0) return 20.0;
            return Math.min(20.0, 1000.0 / Math.max(avgMspt, 50.0));
        }
    }

    private final JavaPlugin plugin;
    private final Map<String, RegionStats>      stats      = new ConcurrentHashMap<>();
    // repeating per-region tasks, keyed like stats
    private final Map<String, Scheduler.Handle> heartbeats = new ConcurrentHashMap<>();
    private boolean enabled;

    public RegionTickMonitor(JavaPlugin plugin) {
        this.plugin  = plugin;
        this.enabled = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) stop();
    }

    public boolean isEnabled() { return enabled; }

    /** Refresh which regions are tracked. */
    public void tick() {
        if (!enabled) return;

        Set<String> active = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location loc = player.getLocation();
            World world = loc.getWorld();
            if (world == null) continue;
            // The arithmetic shift floors negative coordinates, so block -1 falls in chunk -1.
            int cx = loc.getBlockX() >> 4;
            int cz = loc.getBlockZ() >> 4;
            active.add(ensureTracker(world, cx, cz));
        }

        long now = System.nanoTime();
        Iterator<Map.Entry<String, RegionStats>> it = stats.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, RegionStats> e = it.next();
            // A region is dropped only if no player is in it and its heartbeat has been silent for
            // STALE_NANOS. A region without players whose task still runs is kept.
            if (!active.contains(e.getKey())
                    && (now - e.getValue().lastTickNanos) > STALE_NANOS) {
                // cancel the region's repeating task if present
                Scheduler.Handle h = heartbeats.remove(e.getKey());
                if (h != null) {
                    h.cancel();
                }
                it.remove();
            }
        }
    }

    private String ensureTracker(World world, int chunkX, int chunkZ) {
        // Chunk 40 maps to region 1, and chunk -1 maps to region -1.
        int rx = chunkX >> REGION_SHIFT;
        int rz = chunkZ >> REGION_SHIFT;
        String key = world.getName() + ";" + rx + ";" + rz;
        stats.computeIfAbsent(key, k -> new RegionStats(world.getName(), rx, rz));

        // Only one heartbeat is kept per key. lastTickNanos is reset before scheduling so the
        // first delta is measured from now, not from 0.
        if (!heartbeats.containsKey(key)) {
            RegionStats s = stats.get(key);
            s.lastTickNanos = System.nanoTime();
            // These are chunk coordinates: the region start plus 16, the middle of the 32 chunks.
            // For example, rx 1 gives chunk 48.
            int anchorX = (rx << REGION_SHIFT) + 16;
            int anchorZ = (rz << REGION_SHIFT) + 16;
            Scheduler.Handle handle = Scheduler.runAtChunkTimer(plugin, world, anchorX, anchorZ,
                    () -> onHeartbeat(key), 1L, 1L);
            heartbeats.put(key, handle);
        }
        return key;
    }

    private void onHeartbeat(String key) {
        RegionStats s = stats.get(key);
        if (s == null) return;
        long now = System.nanoTime();
        // A zero timestamp is treated as the nominal 50 ms instead of producing a huge delta.
        long delta = s.lastTickNanos == 0 ? 50_000_000L : now - s.lastTickNanos;
        s.lastTickNanos = now;
        double deltaMs = delta / 1_000_000.0;
        s.mspt = deltaMs;
        // EMA over the last ~20 samples
        s.avgMspt = (s.avgMspt * 19.0 + deltaMs) / 20.0;
        s.samples++;
    }

    public Collection<RegionStats> getAll() {
        return stats.values();
    }

    public List<RegionStats> getLaggiest(int count) {
        return stats.values().stream()
                .sorted(Comparator.comparingDouble((RegionStats r) -> r.avgMspt).reversed())
                .limit(count)
                .collect(Collectors.toList());
    }

    public RegionStats getForChunk(World world, int chunkX, int chunkZ) {
        int rx = chunkX >> REGION_SHIFT;
        int rz = chunkZ >> REGION_SHIFT;
        return stats.get(world.getName() + ";" + rx + ";" + rz);
    }

    public double getWorstMspt() {
        double worst = 0;
        for (RegionStats s : stats.values()) {
            if (s.avgMspt > worst) worst = s.avgMspt;
        }
        return worst;
    }

    public int getTrackedCount() { return stats.size(); }

    /**
     * Cancels every heartbeat and forgets all stats. If the monitor is still enabled, tick()
     * creates them again.
     */
    public void stop() {
        for (Scheduler.Handle h : heartbeats.values()) {
            if (h != null) h.cancel();
        }
        heartbeats.clear();
        stats.clear();
    }
}
