/*
 * A global timer checks the wall clock every 400 ticks (20 seconds at 20 TPS). When the current
 * minute matches a configured time that has not run yet, it starts a smart unload of every
 * non-blacklisted world off the main thread. lastRun remembers the minute already run, so further
 * checks within that minute start nothing. The timer is created in the constructor and stopped by
 * shutdown.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** Runs a smart unload at each HH:mm of scheduled-optimization.times. */
public class OptScheduler {

    /**
     * H accepts one- or two-digit hours, so 3:05 and 03:05 both parse.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm");

    private final ChunkManager plugin;
    private final Scheduler.Handle task;
    private volatile LocalTime lastRun;

    public OptScheduler(ChunkManager plugin) {
        this.plugin = plugin;
        this.task = Scheduler.runGlobalTimer(plugin, () -> check(LocalTime.now()), 20L, 400L);
    }

    /** Starts the optimization when now is a scheduled minute not yet run; true when started. */
    boolean check(LocalTime now) {
        ConfigurationManager config = plugin.getConfigManager();
        // Seconds are dropped so that any check within the scheduled minute matches.
        LocalTime minute = now.truncatedTo(ChronoUnit.MINUTES);
        // Invalid time strings parse to null and never match. Outside a scheduled minute lastRun
        // is reset, so the same time runs again the next day.
        if (!config.isScheduledOptEnabled() || config.getScheduledOptTimes().stream().noneMatch(t -> minute.equals(parse(t)))) {
            lastRun = null;
            return false;
        }
        if (minute.equals(lastRun)) return false;
        lastRun = minute;
        Scheduler.runAsync(plugin, this::optimize);
        return true;
    }

    private static LocalTime parse(String time) {
        try {
            return LocalTime.parse(time.trim(), TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private void optimize() {
        ConfigurationManager config = plugin.getConfigManager();
        int unloaded = 0;
        for (World world : Bukkit.getWorlds()) {
            if (!plugin.isWorldBlacklisted(world)) {
                // Adds up each world's unloaded count for the log line below.
                unloaded += plugin.getSmartUnloader().performSmartUnload(world, config.getScheduledOptTarget());
            }
        }
        if (config.isScheduledOptLog()) {
            plugin.getLogger().info("Scheduled optimization unloaded " + unloaded + " chunks");
        }
    }

    public void shutdown() {
        task.cancel();
    }
}
