/*
 * Scores player movement in square regions of chunks and lets the score decay. Regions that have
 * gone quiet and hold no player are marked optimized. onPlayerMove raises a region's score and
 * clears its mark, decayActivityScores shrinks every score and sets new marks, and
 * getRegionStatistics reports per world. Only cleanup empties the shared maps, and a player's
 * region stays recorded until onPlayerQuit.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Player activity per region of region-size chunks; idle regions count as optimized. */
public class RegionOptimizer {

    private final int regionSize;
    private final double decayRate;
    private final double highActivityThreshold;
    /**
     * Region key to activity score; entries are removed only by cleanup, so the map holds every
     * region entered since then.
     */
    private final Map<String, Double> activity = new ConcurrentHashMap<>();
    /**
     * Regions marked optimized; a region leaves the set as soon as a player moves in it.
     */
    private final Set<String> optimized = ConcurrentHashMap.newKeySet();
    /**
     * Last region each player moved into, used to tell occupied regions apart.
     */
    private final Map<UUID, String> playerRegions = new ConcurrentHashMap<>();

    public RegionOptimizer(ChunkManager plugin) {
        // Clamped to at least 1 so the floorDiv in key never divides by zero.
        this.regionSize = Math.max(1, plugin.getConfig().getInt("advanced-features.region-optimizer.region-size", 8));
        this.decayRate = plugin.getConfig().getDouble("advanced-features.region-optimizer.activity-decay-rate", 0.9);
        this.highActivityThreshold = plugin.getConfig().getDouble("advanced-features.region-optimizer.high-activity-threshold", 100);
    }

    private String key(Location loc) {
        // Block to chunk with >> 4, then chunk to region with floorDiv so negative values round
        // down. With region size 8, block x -300 is chunk -19 and region -3, and block x 300 is
        // chunk 18 and region 2.
        return loc.getWorld().getName() + ";" + Math.floorDiv(loc.getBlockX() >> 4, regionSize)
                + ";" + Math.floorDiv(loc.getBlockZ() >> 4, regionSize);
    }

    public void onPlayerMove(Player player, Location from, Location to) {
        String region = key(to);
        playerRegions.put(player.getUniqueId(), region);
        // Each move event adds 1, so the score counts events, not distance.
        activity.merge(region, 1.0, Double::sum);
        optimized.remove(region);
    }

    public void decayActivityScores() {
        activity.replaceAll((region, score) -> score * decayRate);
        // Snapshot of the occupied regions, taken once so the check below is a set lookup.
        Set<String> occupied = new HashSet<>(playerRegions.values());
        activity.forEach((region, score) -> {
            // A region is marked only when its score is below 1 and it is no player's last region.
            // Example with the default rate 0.9: a single move gives 1.0, and the next decay
            // leaves 0.9, so the region is marked then unless a player is still recorded there.
            if (score < 1.0 && !occupied.contains(region)) optimized.add(region);
        });
    }

    public Map<String, Object> getRegionStatistics(World world) {
        String prefix = world.getName() + ";";
        Set<String> occupied = new HashSet<>(playerRegions.values());
        int total = 0, active = 0, done = 0, high = 0;
        for (Map.Entry<String, Double> e : activity.entrySet()) {
            // Regions of other worlds are skipped by the world-name prefix of the key.
            if (!e.getKey().startsWith(prefix)) continue;
            total++;
            if (occupied.contains(e.getKey())) active++;
            if (optimized.contains(e.getKey())) done++;
            // One region can count as active, optimized and high activity at once; the counts
            // overlap.
            if (e.getValue() >= highActivityThreshold) high++;
        }
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalRegions", total);
        stats.put("activeRegions", active);
        stats.put("optimizedRegions", done);
        stats.put("highActivityRegions", high);
        return stats;
    }

    public void onPlayerQuit(Player player) {
        playerRegions.remove(player.getUniqueId());
    }

    public void cleanup() {
        activity.clear();
        optimized.clear();
        playerRegions.clear();
    }
}
