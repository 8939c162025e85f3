/*
 * Accumulates named counters, each a call count plus a running sum, and named time series holding
 * the newest 60 timestamped values. It writes both as indented JSON to metrics.json in the
 * plugin's data folder, with names sorted. startExporting sets a global timer whose every run
 * hands export to an async task; shutdown cancels that timer and runs one last export on the
 * calling thread. export is synchronized, so that final write cannot overlap an async one.
 */
package cm.chunkManager.metrics;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/** Counters and time series of the advanced features, exported to metrics.json. */
public class MetricsCollector {

    private static final int MAX_POINTS = 60;

    private final ChunkManager plugin;
    /**
     * Each value is {count, total}. compute swaps in a new array rather than mutating the old one,
     * so export never reads a half-updated pair.
     */
    private final Map<String, long[]> counters = new ConcurrentHashMap<>();
    private final Map<String, Deque<double[]>> series = new ConcurrentHashMap<>();
    private volatile Scheduler.Handle exportTask;

    public MetricsCollector(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public void recordMetric(String name, long value) {
        // Two calls with 5 and then 3 leave count 2 and total 8.
        counters.compute(name, (k, c) -> c == null ? new long[]{1, value} : new long[]{c[0] + 1, c[1] + value});
    }

    public void recordTimeSeriesPoint(String name, double value) {
        Deque<double[]> points = series.computeIfAbsent(name, k -> new ConcurrentLinkedDeque<>());
        points.addLast(new double[]{System.currentTimeMillis(), value});
        while (points.size() > MAX_POINTS) points.pollFirst();
    }

    public Map<String, Object> getCurrentMetrics() {
        Map<String, Object> result = new HashMap<>();
        // Only counters appear here; the time series reach the file alone.
        counters.forEach((name, c) -> result.put(name, Map.of("count", c[0], "total", c[1])));
        return result;
    }

    public void startExporting(boolean enabled, int seconds) {
        if (!enabled) return;
        // Seconds become ticks at 20 per second, with a floor of one second: 0 or -5 give 20
        // ticks, and 30 gives 600.
        long period = Math.max(1, seconds) * 20L;
        exportTask = Scheduler.runGlobalTimer(plugin, () -> Scheduler.runAsync(plugin, this::export), period, period);
    }

    public void shutdown() {
        // A collector whose exporting was never started writes no file on shutdown.
        if (exportTask != null) {
            exportTask.cancel();
            exportTask = null;
            export();
        }
    }

    private synchronized void export() {
        StringBuilder json = new StringBuilder("{\n  \"timestamp\": ").append(System.currentTimeMillis()).append(",\n  \"metrics\": {");
        String sep = "\n    ";
        for (Map.Entry<String, long[]> e : new TreeMap<>(counters).entrySet()) {
            json.append(sep).append(quote(e.getKey())).append(": {\"count\": ").append(e.getValue()[0])
                    .append(", \"total\": ").append(e.getValue()[1]).append('}');
            sep = ",\n    ";
        }
        json.append("\n  },\n  \"timeSeries\": {");
        sep = "\n    ";
        for (Map.Entry<String, Deque<double[]>> e : new TreeMap<>(series).entrySet()) {
            json.append(sep).append(quote(e.getKey())).append(": [");
            String pointSep = "";
            for (double[] p : e.getValue()) {
                json.append(pointSep).append("{\"time\": ").append((long) p[0])
                        .append(", \"value\": ").append(Double.isFinite(p[1]) ? p[1] : 0).append('}');
                pointSep = ", ";
            }
            json.append(']');
            sep = ",\n    ";
        }
        json.append("\n  }\n}\n");
        try {
            File folder = plugin.getDataFolder();
            folder.mkdirs();
            Files.writeString(new File(folder, "metrics.json").toPath(), json);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write metrics.json: " + e.getMessage());
        }
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
