/*
 * Checks the plug-in's load control on a booted server: TPS-based throttling of the chunk queue
 * and its thread pool, entity culling on chunk load, preloading and tickets on teleport and portal
 * use, and radius cuts for high ping and Bedrock players. Results are read back from chunk state
 * and entity counts.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import cm.chunkManager.components.ChunkProcessor;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.components.TpsThrottler;

class LoadControlTest extends PluginTest {

    private static final String ADAPTIVE = "adaptive-loading:\n  enabled: true\nchunk-loading-radius: 6\n"
            + "dynamic-radius:\n  enabled: false\nmaintenance:\n  auto-maintenance: false\n";

    /**
     * Checks isChunkLoaded first because getChunkAt loads a chunk that is not loaded, which would
     * make the check change what it measures.
     */
    private boolean held(World w, int x, int z) {
        return w.isChunkLoaded(x, z) && w.getChunkAt(x, z).getPluginChunkTickets().contains(plugin);
    }

    /**
     * Entity.class matches everything in chunk (0, 0), the joined player included, so the totals
     * below count Steve.
     */
    private long count(World w, Class<?> type) {
        return Stream.of(w.getChunkAt(0, 0).getEntities()).filter(type::isInstance).count();
    }

    private void summon(World w, EntityType type, int n) {
        for (int i = 0; i < n; i++) w.spawnEntity(new Location(w, 4, 64, 4), type);
    }

    private void reload(World w) {
        w.unloadChunk(0, 0);
        w.getChunkAt(0, 0);
    }

    /**
     * Centres the player in chunk blockX >> 4 and counts loaded chunks in a row eastwards along z
     * = 0. For 1600 the player stands in chunk 100, and a radius of 6 shows as chunks 101 to 106
     * loaded.
     */
    private int radiusLoaded(Player p, int blockX) {
        World w = p.getWorld();
        p.moveTo(new Location(w, blockX + 8, 64, 8));
        tick(5);
        int r = 0;
        while (w.isChunkLoaded((blockX >> 4) + r + 1, 0)) r++;
        return r;
    }

    @Test
    void throttleFollowsTpsBetweenMinAndTarget() {
        boot();
        // The expected values fit a linear scale on TPS = 1000 / tick time between 15 and 19. At
        // 55 ms the TPS is 18.18, and (18.18 − 15) / 4 ≈ 0.80 of 10 gives 8. At 59 ms the result
        // is 4.9, so 5. At 40 and 52 ms the TPS reaches 19, which gives all 10, and 70 ms and
        // slower still get 1.
        List<Integer> got = Stream.of(40.0, 52.0, 55.0, 59.0, 70.0, 900.0).map(tickTime -> new TpsThrottler(plugin,
                new PerformanceMonitor(plugin) {
                    @Override
                    public double getAverageTickTime() {
                        return tickTime;
                    }
                }, 15, 19).throttle(10)).toList();
        assertEquals(List.of(10, 10, 8, 5, 1, 1), got);
    }

    @Test
    void queueIsDrainedAtTheThrottledRate() {
        boot("max-chunks-to-load: 4\n");
        World w = server.getWorld("world");
        for (int x = 0; x < 20; x++) plugin.getChunkCache().addToQueue(w.getChunkAt(x, 40));
        List<Integer> drained = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            int before = plugin.getChunkCache().getQueueSize();
            // Only the first tick lags 600 ms. That tick is still expected to drain the full 4,
            // with the rate falling to 1 by the third tick.
            server.setLag(i == 0 ? 600 : 0);
            tick(1);
            drained.add(before - plugin.getChunkCache().getQueueSize());
        }
        assertEquals(4, drained.get(0));
        assertEquals(1, drained.get(2));
    }

    @Test
    void processorGrowsToMaxThreadsBeforeQueueing() throws InterruptedException {
        boot();
        // Four tasks are expected to give three running threads and one queued task. So the pool
        // grows to 3 before queueing, unlike a ThreadPoolExecutor with an unbounded queue.
        ChunkProcessor processor = new ChunkProcessor(plugin, 1, 3);
        for (int x = 0; x < 4; x++) processor.submitLoadTask(server.getWorld("world").getChunkAt(x, 40));
        Thread.sleep(200);
        assertEquals(List.of(3, 1), List.of(processor.getActiveThreads(), processor.getQueueSize()));
        processor.shutdown();
    }

    @Test
    void entityLimiterCullsOnLoadSparesPlayersAndKeepsCooldown() {
        boot("entity-limiter:\n  enabled: true\n  hostile-limit: 2\n");
        World w = server.getWorld("world");
        join("Steve");
        summon(w, EntityType.ZOMBIE, 5);
        summon(w, EntityType.COW, 3);
        reload(w);
        // 6 is the 2 zombies kept under the limit, plus 3 cows and Steve. The second batch then
        // survives in full, 2 + 5 = 7, because the reload falls within the cooldown.
        assertEquals(List.of(2L, 3L, 6L), List.of(count(w, Monster.class), count(w, Animals.class), count(w, Entity.class)));
        summon(w, EntityType.ZOMBIE, 5);
        reload(w);
        assertEquals(7, count(w, Monster.class));
    }

    @Test
    void limitsApplyPerCategoryAndInTotal() {
        boot("entity-limiter:\n  enabled: true\n  hostile-limit: 3\n  passive-limit: 4\n  item-limit: 5\n  total-limit: 10\n");
        World w = server.getWorld("world");
        join("Steve");
        summon(w, EntityType.ZOMBIE, 5);
        summon(w, EntityType.COW, 6);
        summon(w, EntityType.ITEM, 7);
        summon(w, EntityType.VILLAGER, 1);
        reload(w);
        long m = count(w, Monster.class), a = count(w, Animals.class), i = count(w, Item.class);
        assertTrue(m <= 3 && a <= 4 && i <= 5, m + " " + a + " " + i);
        // The category caps alone would allow 3 + 4 + 5 = 12, so the total limit is what cuts the
        // sum to 10. The villager and Steve make 12 entities in all.
        assertEquals(10, m + a + i);
        assertEquals(12, count(w, Entity.class));
    }

    @Test
    void teleportPreloadsAndTicketsUntilDisable() {
        boot("teleport-preload:\n  radius: 5\nchunk-tickets:\n  enabled: true\n");
        World w = server.getWorld("world");
        // Block (800, 800) is chunk (50, 50). Radius 5 reaches corner (55, 45) but not (56, 50),
        // and the ticket blocks unloading until the plug-in is disabled.
        join("Steve").teleport(new Location(w, 800, 64, 800));
        waitFor(() -> held(w, 55, 45));
        assertFalse(w.isChunkLoaded(56, 50));
        tick(200);
        assertFalse(w.unloadChunk(55, 45));
        server.getPluginManager().disablePlugin(plugin);
        assertTrue(w.unloadChunk(55, 45));
    }

    @Test
    void ticketsExpireAfterTheirDuration() throws Exception {
        boot("chunk-tickets:\n  enabled: true\n  default-duration: 1\n");
        World w = server.getWorld("world");
        join("Steve").teleport(new Location(w, 800, 64, 800));
        waitFor(() -> held(w, 53, 53));
        Thread.sleep(1100);
        tick(200);
        assertTrue(w.isChunkLoaded(53, 53) && w.unloadChunk(53, 53));
    }

    @Test
    void portalPreloadsTheDestinationWithoutTicketsByDefault() {
        boot();
        World nether = server.getWorld("world_nether");
        join("Steve").enterPortal(new Location(nether, 40, 64, 40));
        // The destination is chunk (2, 2). Chunk (6, −2), four chunks off, is expected to load and
        // (7, 2), five off, is not, and no ticket is added.
        waitFor(() -> nether.isChunkLoaded(6, -2));
        assertFalse(nether.isChunkLoaded(7, 2) || held(nether, 6, -2));
    }

    @Test
    void adaptiveRadiusShrinksForHighPingAndBedrock() {
        boot(ADAPTIVE);
        Player steve = join("Steve"), alex = join("Alex");
        Player bedrock = server.addPlayer("Bob", new UUID(0, 7), steve.getLocation());
        steve.setPing(20);
        alex.setPing(400);
        bedrock.setPing(20);
        // Against the base radius of 6, Alex at 400 ms loses 3 and Bob at 20 ms loses 2 for being
        // Bedrock. The far-apart x spots keep each player's run of loaded chunks from touching
        // another's.
        assertEquals(List.of(6, 3, 4), List.of(radiusLoaded(steve, 1600), radiusLoaded(alex, 3200), radiusLoaded(bedrock, 4800)));
        assertTrue(plugin.isBedrockPlayer(bedrock));
        assertFalse(plugin.isBedrockPlayer(alex));
    }

    @Test
    void pingBandsWithGeyserAutoDetectOff() {
        boot(ADAPTIVE + "geyser:\n  auto-detect: false\n");
        Player p = join("Steve");
        Player bedrock = server.addPlayer("Bob", new UUID(0, 7), p.getLocation());
        List<Integer> got = new ArrayList<>();
        for (int ping : new int[] {50, 51, 150, 151, 300, 301, 20}) {
            p.setPing(ping);
            plugin.getAdaptiveLoader().updatePlayer(p);
            got.add(plugin.getAdaptiveLoader().getRadiusModifier(p));
        }
        bedrock.setPing(20);
        got.add(plugin.getAdaptiveLoader().getRadiusModifier(bedrock));
        // The 50/51, 150/151 and 300/301 pairs pin the band edges. The return to 0 at 20 ms shows
        // the modifier follows the current ping. With auto-detect off, Bob gets no Bedrock cut.
        assertEquals(List.of(0, -1, -1, -2, -2, -3, 0, 0), got);
    }
}
