/*
 * Runs chunk reload requests on a private thread pool. submitLoadTask hands the pool a task that
 * asks ChunkUtils for the chunk and blocks until it arrives or the request's deadline passes.
 * getQueueSize and getActiveThreads report on the same executor, and shutdown stops it.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads queued chunks again; each request waits on a pool thread until its chunk is loaded on the chunk's own thread. */
public class ChunkProcessor {

    private final JavaPlugin plugin;
    private final ThreadPoolExecutor executor;

    public ChunkProcessor(JavaPlugin plugin, int coreThreads, int maxThreads) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        int core = config.getInt("chunk-processor.core-threads", 0);
        int max = config.getInt("chunk-processor.max-threads", 0);
        // A positive config value wins over the constructor argument, and max is raised to core if
        // smaller, e.g. core-threads 4 with max-threads 2 gives 4 and 4.
        core = core > 0 ? core : coreThreads;
        max = Math.max(core, max > 0 ? max : maxThreads);
        AtomicInteger count = new AtomicInteger();
        this.executor = new ThreadPoolExecutor(core, max, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>() {
            @Override
            public boolean offer(Runnable task) {
                // Refusing the offer until the pool is at its maximum makes ThreadPoolExecutor
                // start a new thread instead, so tasks queue only once all max threads exist; the
                // field is assigned before any task can be offered.
                return executor.getPoolSize() >= executor.getMaximumPoolSize() && super.offer(task);
            }
        }, runnable -> {
            Thread thread = new Thread(runnable, "ChunkManager-Processor-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        });
    }

    public void submitLoadTask(Chunk chunk) {
        // The deadline is fixed at submission, so time spent waiting in the queue counts against
        // the timeout, 3000 ms by default.
        long deadline = System.currentTimeMillis() + plugin.getConfig().getLong("chunk-processor.queue-timeout", 3000);
        executor.execute(() -> {
            long left = deadline - System.currentTimeMillis();
            // A task that starts after its deadline is dropped without a load.
            if (left <= 0) return;
            try {
                ChunkUtils.getChunkAtAsync(chunk.getWorld(), chunk.getX(), chunk.getZ(), plugin).get(left, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // shutdownNow interrupts waiting tasks, and the flag is restored so the thread can
                // stop.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Timeouts and load failures end here and are logged only at fine level.
                plugin.getLogger().fine("Chunk " + chunk.getX() + "," + chunk.getZ() + " not loaded again: " + e);
            }
        });
    }

    public int getQueueSize() {
        // Non-zero only once the pool has grown to its maximum, because of the offer rule above.
        return executor.getQueue().size();
    }

    public int getActiveThreads() {
        return executor.getActiveCount();
    }

    public void shutdown() {
        // Interrupts running tasks and discards queued ones without running them.
        executor.shutdownNow();
    }
}
