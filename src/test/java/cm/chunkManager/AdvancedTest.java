/*
 * Drives the analysis commands end to end against a booted plug-in: chunkanalyze reports on placed
 * blocks and spawned entities, chunkregions follows a walking player and decays, chunkmetrics
 * counts cache hits and prefetch confidence, and metrics export writes a JSON file. Each test
 * boots with YAML settings, then compares colour-stripped console output or world state.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class AdvancedTest extends PluginTest {

    /**
     * Radius 1 keeps the loaded area small, and the thresholds of 10 complexity and 3 activity are
     * ones the tests' small build and three-chunk walk reach.
     */
    private static final String CONFIG = "chunk-loading-radius: 1\nteleport-preload:\n  enabled: false\n"
            + "advanced-features:\n  chunk-analyzer:\n    complexity-threshold: 10\n"
            + "  region-optimizer:\n    high-activity-threshold: 3\n";

    /**
     * Colour codes are stripped and the lines joined, so assertions can match plain text across
     * lines.
     */
    private String out(String command) {
        return ChatColor.stripColor(String.join("\n", console(command)));
    }

    private void walk(Player p, int... chunkXs) {
        // Puts the player at the centre of each listed chunk in chunk row z 0, one move per chunk
        // in order, e.g. chunk 3 becomes block x 56, z 8.
        for (int cx : chunkXs) p.moveTo(new Location(p.getWorld(), cx * 16 + 8, 64, 8));
    }

    @Test
    void chunkanalyzeDetectsBuildsFromBlocksAndRatesComplexity() {
        boot(CONFIG);
        World w = server.getWorld("world");
        // An untouched chunk shows no builds.
        assertTrue(out("chunkanalyze world").contains("Structures: No  Redstone: No  Farms: No"));
        w.getBlockAt(1, 60, 1).setType(Material.REDSTONE_WIRE);
        w.getBlockAt(2, 60, 1).setType(Material.FARMLAND);
        w.getBlockAt(3, 60, 1).setType(Material.OAK_PLANKS);
        w.getBlockAt(4, 60, 1).setType(Material.CHEST);
        for (EntityType t : new EntityType[]{EntityType.ZOMBIE, EntityType.COW, EntityType.ITEM}) {
            w.spawnEntity(new Location(w, 5, 61, 5), t);
        }
        // The earlier report is cached, so the new blocks do not show until clearCache.
        assertTrue(out("chunkanalyze world").contains("Complexity   0 (LOW)"), "cached");
        plugin.getChunkAnalyzer().clearCache();
        String report = out("chunkanalyze world");
        for (String s : new String[]{"Complexity   22 (EXTREME)", "Structures: Yes  Redstone: Yes  Farms: Yes",
                "Mobs: 1  Passive: 1  Items: 1  Tiles: 1", "Building: 1", "Redstone: 1", "Farming: 1"}) {
            assertTrue(report.contains(s), s + " in " + report);
        }
        w.getBlockAt(4, 60, 1).setType(Material.AIR);
        plugin.getChunkAnalyzer().clearCache();
        // Removing only the chest drops 22 to 12, so it carried 10 points, and the rating falls
        // from EXTREME to HIGH.
        assertTrue(out("chunkanalyze world").contains("Complexity   12 (HIGH)"));
        // An unknown world name is echoed back in the reply.
        assertTrue(out("chunkanalyze nowhere").contains("nowhere"));

        // Without an argument every world is reported, and the nether section has no loaded
        // chunks.
        String world = out("chunkanalyze");
        assertTrue(world.contains("Redstone: 1") && world.contains("Mobs: 1") && world.contains("Tiles: 0"), world);
        assertTrue(world.matches("(?s).*WORLD_NETHER\\n.*\\n  No loaded chunks.*"), world);
    }

    @Test
    void chunkregionsFollowPlayersAndDecay() {
        boot(CONFIG);
        Player steve = join("Steve");
        // Three moves inside one region reach the high-activity threshold of 3.
        walk(steve, 1, 2, 3);
        String stats = out("chunkregions");
        assertTrue(stats.contains("Total Regions: 1\n  Active Regions: 1\n  Optimized Regions: 0\n  High Activity: 1"), stats);
        // Chunk 9 lies in a second region, and one decay leaves the first region active but no
        // longer high activity.
        walk(steve, 9);
        plugin.getRegionOptimizer().decayActivityScores();
        assertTrue(out("chunkregions").contains("Total Regions: 2\n  Active Regions: 1\n  Optimized Regions: 0\n  High Activity: 0"));
        // After ten more decays the region counts as optimized while still active.
        for (int i = 0; i < 10; i++) plugin.getRegionOptimizer().decayActivityScores();
        assertTrue(out("chunkregions").contains("Active Regions: 1\n  Optimized Regions: 1"));
        // With the player gone, no region remains active.
        server.removePlayer(steve);
        assertTrue(out("chunkregions").contains("Active Regions: 0"));
    }

    @Test
    void chunkmetricsCountsCacheHitsMissesAndOptimizations() {
        boot(CONFIG);
        World w = server.getWorld("world");
        // A fresh chunk on its own still leaves the report without cache data.
        w.getChunkAt(40, 40);
        assertTrue(out("chunkmetrics").contains("No cache data available yet"), "a new chunk is a miss");
        assertTrue(w.unloadChunk(40, 40));
        // Unloading and loading it again gives one hit and one miss, 1/(1+1) = 50%.
        w.getChunkAt(40, 40);
        String metrics = out("chunkmetrics");
        assertTrue(metrics.contains("Hits: 1 | Misses: 1") && metrics.contains("Hit Rate: 50"), metrics);
        // Optimization totals appear only after an optimizechunks run.
        assertFalse(metrics.contains("Total Runs"));
        out("optimizechunks");
        assertTrue(out("chunkmetrics").contains("Total Runs: 1"));
    }

    @Test
    void walkingStraightPrefetchesAheadAndTeleportLoadsTheArea() {
        boot(CONFIG);
        World w = server.getWorld("world");
        Player steve = join("Steve");
        // Back-and-forth steps give 33% confidence and no prefetch toward chunk 6.
        walk(steve, 1, 0, 1, 0);
        assertTrue(out("chunkmetrics").contains("Avg Confidence: 33"), "zig-zag");
        assertFalse(w.isChunkLoaded(6, 0));
        // A straight run of six chunks gives full confidence, and prefetch loads chunk 10, four
        // ahead of chunk 6.
        walk(steve, 1, 2, 3, 4, 5, 6);
        waitFor(() -> w.isChunkLoaded(10, 0));
        String stats = out("chunkmetrics");
        assertTrue(stats.contains("Tracked Players: 1") && stats.contains("Avg Confidence: 100"), stats);
        assertFalse(stats.contains("Total Prefetched: 0"), stats);
        // Block 1000,1000 is chunk 62,62, and the wait needs chunks 59 to 65, three on either
        // side.
        steve.teleport(new Location(w, 1000, 64, 1000));
        waitFor(() -> w.isChunkLoaded(65, 65) && w.isChunkLoaded(59, 59));
        // Quitting removes the player from tracking.
        server.removePlayer(steve);
        assertTrue(out("chunkmetrics").contains("Tracked Players: 0"));
    }

    @Test
    void metricsAreExportedToJson() throws Exception {
        // A metrics interval of 1 makes the export appear within the wait.
        boot("performance:\n  export-metrics: true\n  metrics-interval: 1\n");
        join("Steve");
        File json = new File(dir, "plugins/ChunkManager/metrics.json");
        waitFor(() -> json.exists() && read(json).contains("\"tps\": [{"));
        String text = read(json);
        // Count and total must both start with a non-zero digit, so some chunk loads were
        // recorded.
        assertTrue(text.matches("(?s).*\"chunks_loaded\": \\{\"count\": [1-9]\\d*, \"total\": [1-9].*"), text);
    }

    /**
     * Any read failure yields an empty string, so waitFor keeps polling while the file is absent.
     */
    private static String read(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (Exception e) {
            return "";
        }
    }
}
