/*
 * Watches JVM heap use against thresholds read from the plugin config. checkMemoryStatus turns a
 * low-memory flag on or off, logging only when it changes. It calls System.gc when use reaches the
 * critical threshold and the last forced collection is old enough. Usage is a fraction of the
 * maximum heap in the checks but a percentage in MemoryStats.
 */
package cm.chunkManager.utils;

import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class MemoryManager {

    private static final double MB = 1024 * 1024;

    private final JavaPlugin plugin;
    private volatile boolean lowMemoryMode;
    private volatile long lastGc;

    public static class MemoryStats {
        public final double usedMB;
        public final double maxMB;
        public final double usagePercentage;

        MemoryStats(double usedMB, double maxMB) {
            this.usedMB = usedMB;
            this.maxMB = maxMB;
            // A value from 0 to 100: 512 of 2048 MB gives 25.
            this.usagePercentage = usedMB / maxMB * 100;
        }
    }

    public MemoryManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void checkMemoryStatus() {
        FileConfiguration config = plugin.getConfig();
        double usage = getMemoryUsagePercentage();
        boolean low = usage >= config.getDouble("memory.low-threshold", 0.85);
        if (low != lowMemoryMode) {
            lowMemoryMode = low;
            // usage is a fraction, so 0.873 logs as 87%.
            plugin.getLogger().log(low ? Level.WARNING : Level.INFO, "Low-memory mode " + (low ? "on" : "off") + " (" + Math.round(usage * 100) + "% of heap used)");
        }
        if (usage >= config.getDouble("memory.critical-threshold", 0.95)
                && System.currentTimeMillis() - lastGc >= config.getLong("memory.gc-min-interval", 30000)) {
            forceGarbageCollection();
        }
    }

    public boolean isLowMemoryMode() {
        return lowMemoryMode;
    }

    public double getMemoryUsagePercentage() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / (double) runtime.maxMemory();
    }

    public MemoryStats getMemoryStats() {
        Runtime runtime = Runtime.getRuntime();
        return new MemoryStats((runtime.totalMemory() - runtime.freeMemory()) / MB, runtime.maxMemory() / MB);
    }

    public void forceGarbageCollection() {
        lastGc = System.currentTimeMillis();
        System.gc();
    }

    public void cleanup() {
        lowMemoryMode = false;
    }
}
