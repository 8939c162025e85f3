/*
 * Gives the plugin one set of scheduling calls for both Bukkit-style servers and Folia, chosen by
 * whether Folia's RegionizedServer class exists. Each method returns a Handle whose cancel reaches
 * the underlying task. On Folia, delays and periods are raised to at least 1 tick and chunk tasks
 * go to the region scheduler. Elsewhere, chunk tasks fall back to the global methods, which run
 * them on the main thread.
 */
package cm.chunkManager.utils;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the Bukkit scheduler, or on Folia's global, region and async schedulers when on Folia.
 */
public final class Scheduler {

    /**
     * Decided once at class load; Class.forName also initialises the class when it is found.
     */
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    public interface Handle {
        void cancel();
    }

    private Scheduler() {
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public static Handle runGlobal(Plugin plugin, Runnable task) {
        if (FOLIA) {
            // The method reference binds to the task returned here, so Handle.cancel cancels
            // exactly this run; the CancelledState result is discarded.
            return Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run())::cancel;
        }
        return Bukkit.getScheduler().runTask(plugin, task)::cancel;
    }

    public static Handle runGlobalLater(Plugin plugin, Runnable task, long delay) {
        if (FOLIA) {
            return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1, delay))::cancel;
        }
        return Bukkit.getScheduler().runTaskLater(plugin, task, delay)::cancel;
    }

    public static Handle runGlobalTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), Math.max(1, delay), Math.max(1, period))::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
    }

    public static Handle runAsync(Plugin plugin, Runnable task) {
        if (FOLIA) {
            return Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run())::cancel;
        }
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, task)::cancel;
    }

    public static Handle runAtChunk(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        if (FOLIA) {
            return Bukkit.getRegionScheduler().run(plugin, world, chunkX, chunkZ, t -> task.run())::cancel;
        }
        // Outside Folia the world and chunk coordinates go unused, and the task simply runs
        // through runGlobal.
        return runGlobal(plugin, task);
    }

    public static Handle runAtChunkTimer(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task, long delay, long period) {
        if (FOLIA) {
            return Bukkit.getRegionScheduler().runAtFixedRate(plugin, world, chunkX, chunkZ, t -> task.run(), Math.max(1, delay), Math.max(1, period))::cancel;
        }
        return runGlobalTimer(plugin, task, delay, period);
    }
}
