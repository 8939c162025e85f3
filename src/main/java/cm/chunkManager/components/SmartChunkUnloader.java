/*
 * Keeps a heat score per chunk key. Visits and loads feed it, and a repeating task decays it and
 * adds a bonus near players. The score decides whether the chunk sits in the chunk cache's
 * keep-loaded set. performSmartUnload picks old, cold chunks outside every player's safety square
 * and not held by force loading, tickets, the freezer or whitelisted WgBridge regions, and unloads
 * them on their own region threads. The constructor runs reloadConfig, which reads every setting
 * and starts the decay task; cleanup cancels it.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.hooks.WgBridge;
import cm.chunkManager.utils.Scheduler;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Heat map of loaded chunks: visited chunks are hot and kept loaded, cold old chunks away from players are unloaded. */
public class SmartChunkUnloader {

    /**
     * One chunk's score plus the time this entry was made. add and scale are synchronized so the
     * decay task and visits can't lose updates to the same entry.
     */
    private static final class Heat {
        final Chunk chunk;
        /**
         * Creation time of this entry, used for the minimum age and for oldest-first order;
         * onChunkLoad replaces the entry, so a reload restarts the age.
         */
        final long since = System.currentTimeMillis();
        volatile double value;

        Heat(Chunk chunk, double value) {
            this.chunk = chunk;
            this.value = value;
        }

        synchronized double add(double amount) {
            return value += amount;
        }

        synchronized void scale(double factor) {
            value *= factor;
        }

        boolean isLoaded() {
            // Checks the world by coordinates, so the answer reflects the chunk's current state.
            return chunk.getWorld().isChunkLoaded(chunk.getX(), chunk.getZ());
        }
    }

    private final ChunkManager plugin;
    /**
     * Keyed by ChunkCache.key so loads, visits and decay all find the same entry.
     */
    private final Map<String, Heat> heatMap = new ConcurrentHashMap<>();
    /**
     * Last known location per player, refreshed at each decay and dropped on quit; decay uses it
     * for the proximity bonus.
     */
    private final Map<UUID, Location> playerPositions = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private volatile double decayRate;
    private volatile double coldThreshold;
    private volatile double visitHeat;
    private volatile double proximityBonus;
    private volatile long minChunkAge;
    /**
     * The repeating decay task, replaced on each reload and null while disabled.
     */
    private Scheduler.Handle decayTask;

    public SmartChunkUnloader(ChunkManager plugin, ChunkProcessor processor) {
        this.plugin = plugin;
        reloadConfig();
    }

    public void reloadConfig() {
        FileConfiguration config = plugin.getConfig();
        enabled = config.getBoolean("smart-unloading.enabled", true);
        decayRate = config.getDouble("smart-unloading.heat-decay-rate", 0.95);
        coldThreshold = config.getDouble("smart-unloading.cold-threshold", 1.0);
        visitHeat = config.getDouble("smart-unloading.visit-heat-increase", 10.0);
        proximityBonus = config.getDouble("smart-unloading.proximity-heat-bonus", 5.0);
        minChunkAge = config.getLong("smart-unloading.min-chunk-age", 30000);
        // Config gives milliseconds, and dividing by 50 gives ticks at 20 per second: 5000 ms
        // becomes 100 ticks, and anything under 50 ms is raised to 1 tick.
        long interval = Math.max(1, config.getLong("smart-unloading.heat-decay-interval", 5000) / 50);
        // The old task is cancelled first so a reload never leaves two decay timers running.
        if (decayTask != null) decayTask.cancel();
        decayTask = enabled ? Scheduler.runGlobalTimer(plugin, this::decay, interval, interval) : null;
        // Disabling forgets all heat, so after re-enabling every chunk starts again from zero.
        if (!enabled) heatMap.clear();
        // Brings the keep-loaded set in line with the new threshold at once instead of at the next
        // decay.
        syncKeepLoaded();
    }

    public void onChunkLoad(Chunk chunk) {
        if (!enabled) return;
        // compute keeps the old score but makes a fresh entry, which refreshes the Chunk reference
        // and restarts the age; a chunk seen for the first time starts at 0.
        Heat heat = heatMap.compute(ChunkCache.key(chunk), (key, old) -> new Heat(chunk, old == null ? 0 : old.value));
        // A chunk that loads again while still hot goes straight back into keep-loaded.
        if (heat.value > coldThreshold) plugin.getChunkCache().addToKeepLoaded(chunk);
    }

    public void onChunkAccess(Chunk chunk) {
        if (!enabled) return;
        // Each visit adds visitHeat. With the defaults a single visit gives 10, above the cold
        // threshold of 1, so the chunk is kept loaded at once.
        if (heatMap.computeIfAbsent(ChunkCache.key(chunk), key -> new Heat(chunk, 0)).add(visitHeat) > coldThreshold) {
            plugin.getChunkCache().addToKeepLoaded(chunk);
        }
    }

    /** Every decay interval: heat decays and chunks next to a player get the proximity bonus. */
    private void decay() {
        // Positions are refreshed first so the bonus below uses where players stand now.
        for (Player player : Bukkit.getOnlinePlayers()) {
            playerPositions.put(player.getUniqueId(), player.getLocation());
        }
        // Decay comes before the bonus, so a chunk next to a player gets the full bonus this
        // round. With the defaults, a chunk at 10 with nobody near falls to 9.5. It needs 45
        // intervals, about 225 s at 5000 ms, to reach 1 or below.
        heatMap.values().forEach(heat -> heat.scale(decayRate));
        for (Location location : playerPositions.values()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // The 3×3 chunks around each player. Only chunks already in the map get the
                    // bonus, so no entries are created here.
                    Heat heat = heatMap.get(ChunkCache.key(location.getWorld().getName(), (location.getBlockX() >> 4) + dx, (location.getBlockZ() >> 4) + dz));
                    if (heat != null) heat.add(proximityBonus);
                }
            }
        }
        syncKeepLoaded();
    }

    /** Loaded hot chunks go to the (current) cache's keep-loaded set, cold ones leave it; cold unloaded ones are forgotten. */
    private void syncKeepLoaded() {
        ChunkCache cache = plugin.getChunkCache();
        // removeIf on the values view removes the entries from heatMap itself.
        heatMap.values().removeIf(heat -> {
            boolean loaded = heat.isLoaded();
            // Cold chunks leave keep-loaded whether they are loaded or not; hot chunks are added
            // only while loaded.
            if (heat.value <= coldThreshold) cache.removeFromKeepLoaded(heat.chunk);
            else if (loaded) cache.addToKeepLoaded(heat.chunk);
            // Only entries both cold and unloaded are dropped; a hot unloaded chunk keeps its
            // score for when it loads again.
            return !loaded && heat.value <= coldThreshold;
        });
    }

    /**
     * Returns how many unloads were scheduled, not how many succeeded, since each one runs later
     * on its chunk's thread.
     */
    public int performSmartUnload(World world, int max) {
        if (!enabled) return 0;
        ConfigurationManager config = plugin.getConfigManager();
        int safety = config.getSafetyRadius();
        // Player locations are captured once for all the safety checks.
        List<Location> players = world.getPlayers().stream().map(Player::getLocation).toList();
        // The region check runs only when enabled in config and WgBridge reports itself available;
        // otherwise the set is empty and excludes nothing.
        Set<Long> regions = config.isWgCheckOnUnload() && WgBridge.isAvailable()
                ? WgBridge.getRegionChunks(world, config.getWgRegionWhitelist()) : Set.of();
        ChunkFreezer freezer = plugin.getChunkFreezer();
        long now = System.currentTimeMillis();
        // Every loaded chunk without an entry gets one, at score 0 and aged from now, so a chunk
        // never seen before is too young to unload on this pass.
        List<Heat> picked = Arrays.stream(world.getLoadedChunks())
                .map(chunk -> heatMap.computeIfAbsent(ChunkCache.key(chunk), key -> new Heat(chunk, 0)))
                .filter(heat -> heat.value <= coldThreshold && now - heat.since >= minChunkAge)
                .filter(heat -> players.stream().noneMatch(p -> Math.abs((p.getBlockX() >> 4) - heat.chunk.getX()) <= safety
                        && Math.abs((p.getBlockZ() >> 4) - heat.chunk.getZ()) <= safety))
                .filter(heat -> !heat.chunk.isForceLoaded() && heat.chunk.getPluginChunkTickets().isEmpty())
                .filter(heat -> freezer == null || !freezer.isFrozen(world.getName(), heat.chunk.getX(), heat.chunk.getZ()))
                .filter(heat -> !regions.contains(((long) heat.chunk.getX() << 32) | (heat.chunk.getZ() & 0xffffffffL)))
                .sorted(Comparator.comparingLong(heat -> heat.since))
                .limit(max)
                .toList();
        for (Heat heat : picked) {
            int x = heat.chunk.getX(), z = heat.chunk.getZ();
            Scheduler.runAtChunk(plugin, world, x, z, () -> {
                // The score is checked again on the chunk's thread, since a visit may have warmed
                // the chunk after it was picked. remove(key, heat) drops the entry only if it is
                // still this same object.
                if (heat.value <= coldThreshold && world.unloadChunk(x, z)) heatMap.remove(ChunkCache.key(heat.chunk), heat);
            });
        }
        return picked.size();
    }

    /**
     * Only entries whose chunk is loaded are counted; unloaded entries are skipped whatever their
     * heat.
     */
    public Map<String, Object> getHeatMapStats() {
        int hot = 0, total = 0;
        for (Heat heat : heatMap.values()) {
            if (!heat.isLoaded()) continue;
            total++;
            if (heat.value > coldThreshold) hot++;
        }
        Map<String, Object> stats = new HashMap<>();
        stats.put("hotChunks", hot);
        stats.put("coldChunks", total - hot);
        stats.put("totalChunks", total);
        return stats;
    }

    public void onPlayerQuit(Player player) {
        playerPositions.remove(player.getUniqueId());
    }

    public void cleanup() {
        if (decayTask != null) decayTask.cancel();
        decayTask = null;
        heatMap.clear();
        playerPositions.clear();
    }
}
