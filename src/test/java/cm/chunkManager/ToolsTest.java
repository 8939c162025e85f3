/*
 * Drives the freeze, border display, pre-generation and scheduled optimization features through
 * their commands, as a player or the console. It checks replies by substring, along with chunk
 * state, particle counts and log output. The schedule's private check method is called by
 * reflection so it can be fed chosen times.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.*;

import cm.chunkManager.components.OptScheduler;

import java.lang.reflect.Method;
import java.time.LocalTime;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ToolsTest extends PluginTest {

    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void freezeKeepsChunkThroughUnloadAndRestart() {
        boot();
        Player p = join("Ann");
        assertTrue(has(as(p, "cmfreeze add"), "[0, 0] in world frozen"));
        assertTrue(has(as(p, "cmfreeze add"), "already frozen"));
        assertFalse(server.getWorld("world").unloadChunk(0, 0));
        assertTrue(has(as(p, "cmfreeze list"), "world [0, 0]"));
        // Restarts the server on the same folder. After one tick, chunk (0, 0) is expected to be
        // force-loaded and listed as frozen again.
        server.shutdown();
        boot();
        tick(1);
        World w = server.getWorld("world");
        assertTrue(w.isChunkForceLoaded(0, 0) && plugin.getChunkFreezer().isFrozen("world", 0, 0));
        p = join("Ann");
        assertTrue(has(as(p, "cmfreeze remove"), "unfrozen"));
        assertTrue(has(as(p, "cmfreeze remove"), "is not frozen"));
        assertTrue(w.unloadChunk(0, 0));
        assertTrue(has(console("cmfreeze list"), "No chunks"));
        assertTrue(has(console("cmfreeze add"), "Only players") && has(console("cmfreeze"), "Usage") && has(console("cmfreeze x"), "Usage"));
        as(p, "cmfreeze add");
        // Block x 40 is chunk (2, 0), so clear is expected to unfreeze two chunks and drop the
        // force-load of the second.
        p.moveTo(new Location(w, 40, 64, 8));
        as(p, "cmfreeze add");
        assertTrue(has(console("cmfreeze clear"), "Unfroze 2"));
        tick(1);
        assertFalse(w.isChunkForceLoaded(2, 0));
    }

    @Test
    void vizShowsBordersUntilToggledOrQuit() {
        boot();
        Player p = join("Ann");
        assertTrue(has(console("cmviz"), "Only players"));
        assertTrue(has(as(p, "cmviz"), "shown"));
        int n = p.getParticleCount();
        assertTrue(n >= 68);
        // Moving to chunk (2, 2) should add particles within 20 ticks. Once the border is hidden,
        // and separately once the player quits, the count must stay fixed for 30 ticks.
        p.moveTo(new Location(p.getWorld(), 40, 64, 40));
        tick(20);
        assertTrue(p.getParticleCount() > n);
        assertTrue(has(as(p, "cmviz"), "hidden"));
        n = p.getParticleCount();
        tick(30);
        assertEquals(n, p.getParticleCount());
        as(p, "cmviz");
        server.removePlayer(p);
        n = p.getParticleCount();
        tick(30);
        assertEquals(n, p.getParticleCount());
    }

    @Test
    void pregenGeneratesSkipsAndUnloads() {
        boot();
        Player p = join("Ann");
        World n = server.getWorld("world_nether");
        // Chunk (1, 1) is generated beforehand, so of the 3 × 3 chunks around (0, 0), 8 are
        // generated and 1 skipped. Chunk (1, 1) stays loaded while (0, 0) is expected not to.
        n.getChunkAt(1, 1);
        List<String> out = as(p, "cmpregen start world_nether 1");
        assertTrue(has(out, "9 chunks in world_nether") && has(out, "8 generated, 1 skipped"));
        assertTrue(p.getLastActionBar().contains("/9"));
        assertTrue(n.isChunkGenerated(-1, -1) && n.isChunkGenerated(1, -1) && n.isChunkLoaded(1, 1));
        assertFalse(n.isChunkLoaded(0, 0) || n.isChunkGenerated(2, 0));
    }

    @Test
    void pregenStatusStopAndBadInput() {
        boot();
        Player p = join("Ann");
        World n = server.getWorld("world_nether");
        p.moveTo(new Location(n, 800, 64, 800));
        // At chunk (50, 50), radius 20 covers 41 × 41 = 1681 chunks. (70, 70) is on the outer
        // ring, so once replies settle the run is expected to be under way but unfinished. That is
        // why the next start reports it is already running.
        assertTrue(has(as(p, "cmpregen start 20"), "1681 chunks in world_nether"));
        assertTrue(n.isChunkGenerated(49, 49) && !n.isChunkGenerated(70, 70));
        assertTrue(has(as(p, "cmpregen start 5"), "already running"));
        List<String> out = as(p, "cmpregen status");
        assertTrue(has(out, "/1681") && has(out, "Skipped"));
        assertTrue(has(as(p, "cmpregen stop"), "stopped"));
        assertTrue(has(as(p, "cmpregen stop"), "No pre-generation"));
        assertTrue(has(console("cmpregen status"), "No pre-generation"));
        assertTrue(has(as(p, "cmpregen start x"), "Not a number: x"));
        assertTrue(has(as(p, "cmpregen start 501"), "between 1 and 500"));
        assertTrue(has(as(p, "cmpregen start mars 3"), "Unknown world: mars"));
        assertTrue(has(console("cmpregen start 3"), "runs around a player"));
        assertTrue(has(console("cmpregen start"), "Usage: /cmpregen start"));
        assertTrue(has(console("cmpregen"), "Usage"));
    }

    @Test
    void pregenSpiralsOutwardsAtChunksPerTick() {
        boot("pre-generation:\n  chunks-per-tick: 2\n");
        Player p = join("Ann");
        World n = server.getWorld("world_nether");
        // Dispatched directly rather than through as, whose capture would tick until the run
        // finished before the loop could watch it.
        server.dispatchCommand(p, "cmpregen start world_nether 2");
        int t = 0;
        for (int count = 0; count < 25; ) {
            tick(1);
            t++;
            int maxDone = -1, minTodo = 9;
            count = 0;
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                int ring = Math.max(Math.abs(x), Math.abs(z));
                if (n.isChunkGenerated(x, z)) { count++; maxDone = Math.max(maxDone, ring); }
                else minTodo = Math.min(minTodo, ring);
            }
            // Each tick the test checks three things. At most 2 chunks per tick may be done so
            // far. No chunk in a ring may be done while an inner ring has gaps; 9 and −1 are
            // sentinels beyond rings 0 to 2. All 25 chunks must finish within 19 ticks, where 13
            // is the least possible.
            assertTrue(count <= 2 * t && maxDone <= minTodo && t < 20);
        }
        waitFor(() -> has(p.getMessages(), "25 generated"));
    }

    @Test
    void pregenWaitsWhileTpsIsLow() {
        boot("pre-generation:\n  tps-threshold: 20.0\n");
        Player p = join("Ann");
        // The lagged ticks before the start make TPS low from the outset, and no chunk may be
        // generated through six more of them. The job then completes once ticks run without lag.
        slowTicks(3);
        server.dispatchCommand(p, "cmpregen start world_nether 1");
        slowTicks(6);
        assertFalse(server.getWorld("world_nether").isChunkGenerated(0, 0));
        waitFor(() -> has(p.getMessages(), "9 generated"));
    }

    private void slowTicks(int n) {
        server.setLag(100);
        tick(n);
        server.setLag(0);
    }

    @Test
    void scheduledOptimizationRunsAtListedMinuteAndLogs() {
        LocalTime now = LocalTime.now();
        // %tR formats a time as HH:mm. Listing this minute and the next keeps the test passing if
        // the clock rolls over before the scheduler checks.
        boot(String.format("scheduled-optimization:\n  enabled: true\n  times: ['%tR', '%tR']\n", now, now.plusMinutes(1)));
        StringBuilder log = new StringBuilder();
        // The filter appends each message and always returns true, since append never returns
        // null, so records are still logged.
        plugin.getLogger().setFilter(r -> log.append(r.getMessage()) != null);
        waitFor(() -> log.toString().contains("Scheduled optimization unloaded"));
    }

    @Test
    void scheduleMatchesEachListedMinuteOnce() throws Exception {
        boot("scheduled-optimization:\n  enabled: true\n  times: ['03:00', '7:30', 'bad']\n");
        OptScheduler s = new OptScheduler(plugin);
        Method check = OptScheduler.class.getDeclaredMethod("check", LocalTime.class);
        check.setAccessible(true);
        // Within 03:00 only the first check fires. 7:30:59 shows that a one-digit hour parses and
        // matches the whole minute. 03:00 fires again after another minute has, and 'bad' breaks
        // nothing. Disabling and reloading the config stops all matches.
        assertEquals(true, check.invoke(s, LocalTime.of(3, 0, 5)));
        assertEquals(false, check.invoke(s, LocalTime.of(3, 0, 50)));
        assertEquals(false, check.invoke(s, LocalTime.of(3, 1)));
        assertEquals(true, check.invoke(s, LocalTime.of(7, 30, 59)));
        assertEquals(true, check.invoke(s, LocalTime.of(3, 0)));
        plugin.getConfig().set("scheduled-optimization.enabled", false);
        plugin.saveConfig();
        plugin.getConfigManager().reload();
        assertEquals(false, check.invoke(s, LocalTime.of(7, 30)));
    }
}
