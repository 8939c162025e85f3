/*
 * Scales a chunk budget by server speed, deriving TPS from PerformanceMonitor's average tick time.
 */
package cm.chunkManager.components;

import org.bukkit.plugin.java.JavaPlugin;

public class TpsThrottler {

    private final PerformanceMonitor monitor;
    private final double minTps;
    private final double targetTps;

    public TpsThrottler(JavaPlugin plugin, PerformanceMonitor monitor, double minTps, double targetTps) {
        this.monitor = monitor;
        this.minTps = minTps;
        this.targetTps = targetTps;
    }

    /** max at or above target TPS, 1 at or below min TPS, scaled linearly between. */
    public int throttle(int max) {
        double tickTime = monitor.getAverageTickTime();
        // Ticks of 50 ms or less count as a full 20 TPS, and 62.5 ms gives 16.
        double tps = tickTime > 50 ? 1000 / tickTime : 20;
        if (tps >= targetTps) return max;
        if (tps <= minTps) return 1;
        // E.g. min 15, target 19, max 8 at 17 TPS gives 8*2/4 = 4; if min equals target, every TPS
        // takes an early return, so the span is never zero.
        return Math.max(1, (int) Math.round(max * (tps - minTps) / (targetTps - minTps)));
    }
}
