/*
 * Walks a square spiral outwards from the centre chunk, one position per dispatch, and schedules
 * each chunk's work on that chunk's own thread. There an already generated chunk counts as
 * skipped, and a new one is generated, then unloaded and saved. A global timer calls tick every
 * tick; tick dispatches up to the configured chunks per tick only while server TPS is at or above
 * the threshold. The run finishes once generated plus skipped reaches the square's total. start
 * ignores calls while a task is active and resets the spiral state for each new run.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** Generates a square of chunks around a centre, spiralling outwards, a few chunks a tick. */
public class ChunkPreGen {

    private final ChunkManager plugin;
    private volatile AtomicInteger generated = new AtomicInteger();
    private volatile AtomicInteger skipped = new AtomicInteger();
    private volatile Scheduler.Handle task;
    private Player player;
    private World world;
    private int total, dispatched, ticks;
    private int x, z, dx, dz, segment, stepped, turns;

    public ChunkPreGen(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public synchronized void start(Player player, World world, int cx, int cz, int radius) {
        if (isActive()) return;
        this.player = player;
        this.world = world;
        // Counts the chunks in the square: radius 2 gives 5 * 5 = 25.
        total = (2 * radius + 1) * (2 * radius + 1);
        dispatched = ticks = stepped = turns = dz = 0;
        dx = segment = 1;
        x = cx;
        z = cz;
        // Each run gets fresh counters; tasks still pending from an earlier run keep updating the
        // old objects, so they cannot inflate the new run's progress.
        generated = new AtomicInteger();
        skipped = new AtomicInteger();
        player.sendMessage(message("pregen-started"));
        task = Scheduler.runGlobalTimer(plugin, this::tick, 1L, 1L);
    }

    private synchronized void tick() {
        if (!isActive()) return;
        ConfigurationManager config = plugin.getConfigManager();
        // Completion is measured by finished chunk tasks rather than by dispatched positions, so
        // the run ends only after the last scheduled chunk has been handled.
        if (generated.get() + skipped.get() >= total) {
            finish("pregen-done");
            return;
        }
        // While TPS is below the threshold nothing is dispatched this tick, but progress reporting
        // continues.
        if (plugin.getCurrentTps() >= config.getPreGenTpsThreshold()) {
            for (int i = 0; i < config.getPreGenChunksPerTick() && dispatched < total; i++) {
                dispatch();
            }
        }
        // ticks advances only while the action bar is enabled; progress shows on the first such
        // tick and on every 20th one after it.
        if (config.isPreGenActionbar() && ticks++ % 20 == 0) {
            player.sendActionBar(message("pregen-progress"));
        }
    }

    private void dispatch() {
        int cx = x;
        int cz = z;
        dispatched++;
        x += dx;
        z += dz;
        // After segment steps the direction turns a quarter and every second turn lengthens the
        // segment, which gives offsets 0,0 then 1,0, 1,1, 0,1, -1,1, -1,0, -1,-1, 0,-1, 1,-1; the
        // first (2r+1)² positions fill the square of radius r exactly.
        if (++stepped == segment) {
            stepped = 0;
            int turn = dx;
            dx = -dz;
            dz = turn;
            if (++turns % 2 == 0) segment++;
        }
        // These locals capture this run's world and counters for the task, because start may
        // replace the fields before the task runs.
        World w = world;
        AtomicInteger gen = generated;
        AtomicInteger skip = skipped;
        Scheduler.runAtChunk(plugin, w, cx, cz, () -> {
            if (w.isChunkGenerated(cx, cz)) {
                skip.incrementAndGet();
                return;
            }
            w.getChunkAt(cx, cz);
            // Passing true saves the newly generated chunk as it is unloaded.
            w.unloadChunk(cx, cz, true);
            gen.incrementAndGet();
        });
    }

    private String message(String key) {
        return plugin.getLanguageManager().getMessage(key, getProgress());
    }

    private void finish(String key) {
        Scheduler.Handle running = task;
        // task is cleared before the cancel so that isActive turns false at once and tick and stop
        // do nothing more.
        task = null;
        if (running != null) running.cancel();
        player.sendMessage(message(key));
    }

    public boolean isActive() {
        return task != null;
    }

    public synchronized void stop() {
        if (isActive()) finish("pregen-stopped");
    }

    /** Placeholders of pregen-progress: world, done, total, percent, generated, skipped. */
    public Map<String, String> getProgress() {
        int gen = generated.get();
        int skip = skipped.get();
        int done = gen + skip;
        Map<String, String> ph = new HashMap<>();
        ph.put("world", world == null ? "" : world.getName());
        ph.put("done", String.valueOf(done));
        ph.put("total", String.valueOf(total));
        // Long arithmetic keeps done * 100 from overflowing; 12 done of 25 gives 48.
        ph.put("percent", String.valueOf(total == 0 ? 0 : done * 100L / total));
        ph.put("generated", String.valueOf(gen));
        ph.put("skipped", String.valueOf(skip));
        return ph;
    }

    public void shutdown() {
        stop();
    }
}
