/*
 * Exercises the core loading cycle: a joined player keeps a square of chunks hot, other chunks go
 * cold into the cache, optimization unloads old far chunks, and the status, summary, gc,
 * maintenance and reload commands report the result. Helpers edit config.yml on disk for a later
 * reload, and hot(n) waits for the keep-loaded set to reach a size.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CoreTest extends PluginTest {

    /**
     * Turning off automatic maintenance keeps lag during a test from changing the radius on its
     * own.
     */
    static final String QUIET = "maintenance:\n  auto-maintenance: false\n";

    World w() { return server.getWorld("world"); }

    String run(String line) { return ChatColor.stripColor(String.join("\n", console(line))); }

    /**
     * On failure the message names the missing part and gives the whole output.
     */
    void has(String out, String... parts) { for (String p : parts) assertTrue(out.contains(p), p + " not in " + out); }

    /**
     * Joins Steve and moves him to the given block column at y 64.
     */
    Player at(int x, int z) { Player p = join("Steve"); p.moveTo(new Location(w(), x, 64, z)); return p; }

    void hot(int n) { waitFor(() -> plugin.getChunkCache().getKeepLoadedSize() == n); }

    File cfg() { return new File(dir, "plugins/ChunkManager/config.yml"); }

    /**
     * Rewrites config.yml by plain text replacement; a chunkreload is needed afterwards for the
     * plug-in to see it.
     */
    void edit(String from, String to) throws Exception { Files.writeString(cfg().toPath(), Files.readString(cfg().toPath()).replace(from, to)); }

    @Test
    void movementStatusReload() throws Exception {
        boot(QUIET);
        at(100, 100);
        // Block 100,100 is chunk 6,6, and radius 3 keeps 7x7 = 49 chunks loaded.
        hot(49);
        Chunk cold = w().getChunkAt(20, 20);
        // Chunk 9,9 lies inside that square, so it is loaded back, while chunk 20,20 lies outside
        // it.
        assertTrue(w().unloadChunk(9, 9) && w().unloadChunk(cold));
        waitFor(() -> w().isChunkLoaded(9, 9));
        hot(49);
        assertFalse(w().isChunkLoaded(20, 20));
        // The unloaded far chunk stays in the cache as the one cold entry.
        assertTrue(plugin.getChunkCache().isCached(cold));
        has(run("chunkstatus"), "in queue: 0", "kept loaded: 49", "Online players: 1", "Loaded chunks: 50",
                "radius: 3", "Hot: 49, Cold: 1", "Processor Queue: 0");
        edit("chunk-loading-radius: 3", "chunk-loading-radius: 5");
        has(run("chunkreload"), "Configuration reloaded");
        // The new radius is reported, while the kept-loaded count is unchanged right after the
        // reload.
        has(run("chunkstatus"), "radius: 5", "kept loaded: 49");
    }

    @Test
    void optimizeUnloadsOldColdFarChunks() throws Exception {
        // Radius 1 and a safety radius of 2 around the player's chunk.
        boot(QUIET + "chunk-loading-radius: 1\nsmart-unloading:\n  safety-radius: 2\n");
        // The player joins near 100,100 and then moves to chunk 0,0.
        at(100, 100).moveTo(new Location(w(), 8, 64, 8));
        w().getChunkAt(20, 20);
        w().getChunkAt(2, 0);
        // Chunk 30,30 is frozen and must survive optimization.
        plugin.getChunkFreezer().freeze("world", 30, 30);
        waitFor(() -> w().isChunkLoaded(-1, -1));
        plugin.forceChunkOptimization();
        tick(2);
        // The default minimum age of 30000 ms protects the chunk just loaded.
        assertTrue(w().isChunkLoaded(20, 20), "young");
        edit("min-chunk-age: 30000", "min-chunk-age: 0");
        console("chunkreload");
        int before = plugin.getLoadedChunksCount();
        String out = run("optimizechunks");
        // The reported unload count must equal the drop in loaded chunks.
        has(out, "Unloaded chunks: " + (before - plugin.getLoadedChunksCount()));
        assertFalse(w().isChunkLoaded(20, 20));
        // The player's chunk, chunk 2,0, chunk 6,6 and the frozen chunk all stay loaded.
        for (int[] c : new int[][] {{0, 0}, {2, 0}, {6, 6}, {30, 30}}) assertTrue(w().isChunkLoaded(c[0], c[1]));
    }

    @Test
    void chunkgc() {
        boot(QUIET);
        var m = Pattern.compile("(?s)before: ([\\d.]+).*after: ([\\d.]+).*Freed: ([\\d.]+)").matcher(run("chunkgc"));
        assertTrue(m.find());
        // Freed is before minus after, floored at 0, within 0.02 to allow for rounding of the
        // printed values.
        assertEquals(Math.max(0, Double.parseDouble(m.group(1)) - Double.parseDouble(m.group(2))), Double.parseDouble(m.group(3)), 0.02);
    }

    @Test
    void chunksummaryPerWorld() throws Exception {
        // The nether is blacklisted and reported as such instead of summarised.
        boot(QUIET + "world-blacklist: [world_nether]\n");
        join("Steve");
        w().spawnEntity(new Location(w(), 100, 64, 100), EntityType.ZOMBIE);
        w().spawnEntity(new Location(w(), 101, 64, 100), EntityType.COW);
        w().getBlockAt(100, 64, 100).setType(Material.CHEST);
        // The zombie, cow and chest are all placed in chunk 6,6.
        has(run("chunksummary"), "World: world", "Loaded chunks: 2", "Active chunks: 2", "Entities: 2", "Tile entities: 1",
                "Players: 1", "'world_nether' is blacklisted");
        // Placeholder values are strings.
        assertEquals("2", plugin.getWorldStatistics(w()).get().toPlaceholderMap().get("total_entities"));
    }

    @Test
    void maintenance() throws Exception {
        boot(QUIET);
        console("maintenance on");
        // Maintenance mode survives a reload.
        console("chunkreload");
        has(run("maintenance status"), "Maintenance mode: ENABLED (radius 2)");
        has(run("chunkstatus"), "Maintenance mode is active", "radius: 2");
        console("maintenance off");
        // Turning maintenance off restores the configured radius 3.
        assertEquals(3, plugin.getCurrentRadius());
        has(run("maintenance auto"), "Automatic maintenance enabled");
        var saved = YamlConfiguration.loadConfiguration(cfg());
        // Auto mode is saved as auto-maintenance true, with maintenance itself off.
        assertTrue(saved.getBoolean("maintenance.auto-maintenance") && !saved.getBoolean("maintenance.enabled"));
        has(run("maintenance bogus"), "Usage: /maintenance");
    }

    @Test
    void performanceThresholds() {
        boot("maintenance:\n  tick-time-threshold: 70\ndynamic-radius:\n  low-tick-threshold: 20\n  high-tick-threshold: 40\n"
                + "  low-memory-threshold: 90\n  high-memory-threshold: 95\n");
        tick(200);
        assertEquals(4, plugin.getCurrentRadius(), "EXCELLENT");
        // 30 ms of lag lies between the 20 and 40 thresholds, 55 lies above 40, and 90 lies above
        // the 70 ms maintenance threshold, which also switches maintenance on.
        for (int[] step : new int[][] {{30, 4}, {55, 3}, {90, 2}}) {
            server.setLag(step[0]);
            // 21 ticks at the new lag feed the average before the analysis runs.
            tick(21);
            plugin.getPerformanceMonitor().analyzePerformance();
            assertEquals(step[1], plugin.getCurrentRadius(), "GOOD, POOR, CRITICAL");
        }
        assertTrue(plugin.isMaintenanceMode());
        server.setLag(0);
        // Just after the lag is cleared, the average still reflects 90 ms ticks: 1000/90 is about
        // 11.1 TPS.
        has(run("chunkstatus"), "Server TPS: 11.");
    }

    @Test
    void radiusChoiceOrder() {
        // A vip tier of 5, and a low-memory threshold of 0.0 that the memory check then treats as
        // low.
        boot(QUIET + "permission-radius:\n  enabled: true\n  tiers:\n    vip: 5\nmemory:\n  low-threshold: 0.0\n");
        Player steve = join("Steve");
        steve.setOp(false);
        steve.addPermission("chunkmanager.radius.vip");
        // The tier permission raises Steve above the default 3.
        assertEquals(5, plugin.getPlayerRadius(steve));
        // An explicit radius takes precedence over the tier.
        plugin.setPlayerRadius(steve, 4);
        assertEquals(4, plugin.getPlayerRadius(steve));
        server.removePlayer(steve);
        steve = join("Steve");
        steve.setOp(false);
        // The rejoined Steve has neither the override nor the tier permission.
        assertEquals(3, plugin.getPlayerRadius(steve), "quit forgot it");
        plugin.getMemoryManager().checkMemoryStatus();
        // Low memory lowers his radius to 2.
        assertEquals(2, plugin.getPlayerRadius(steve), "low memory");
        steve.moveTo(new Location(w(), 200, 64, 200));
        // Block 200,200 is chunk 12,12, and radius 2 reaches 14,14 but not 15,15.
        waitFor(() -> w().isChunkLoaded(14, 14));
        assertFalse(w().isChunkLoaded(15, 15));
    }

    @Test
    void cacheSizeAndExpiry() throws Exception {
        // The cache holds 10 entries, each for 1000 ms.
        boot(QUIET + "max-cache-size: 10\ncache-expiration-time: 1000\n");
        var chunks = IntStream.range(0, 12).mapToObj(i -> w().getChunkAt(50 + i, 50)).toList();
        chunks.forEach(w()::unloadChunk);
        var cache = plugin.getChunkCache();
        // Twelve chunks passing through a cache of ten push out the two oldest.
        assertFalse(cache.isCached(chunks.get(0)) || cache.isCached(chunks.get(1)));
        assertTrue(cache.isCached(chunks.get(2)) && cache.isCached(chunks.get(11)));
        Thread.sleep(1100);
        // After waiting past the expiry and ticking, even the newest entry is gone.
        tick(600);
        assertFalse(cache.isCached(chunks.get(11)));
    }

    @Test
    void heatDecaysExceptNearPlayers() {
        // Heat halves every 250 ms.
        boot(QUIET + "smart-unloading:\n  heat-decay-interval: 250\n  heat-decay-rate: 0.5\n");
        at(100, 100);
        hot(49);
        tick(40);
        // Decay cuts the kept set from 49 to 9 within 40 ticks.
        has(run("chunkstatus"), "kept loaded: 9", "Hot: 9,");
    }
}
