/*
 * Schedules repeating tasks under names through Scheduler and keeps their handles, so
 * cancelAllTasks can stop every named task at once.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Named tasks: a name started again replaces its old task.
 */
public class TaskManager {

    private final JavaPlugin plugin;
    /**
     * Name to current handle; one handle is kept per name.
     */
    private final Map<String, Scheduler.Handle> tasks = new ConcurrentHashMap<>();

    public TaskManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void startTask(String name, Runnable task, long delay, long period) {
        replace(name, Scheduler.runGlobalTimer(plugin, task, delay, period));
    }

    public void startAsyncTask(String name, Runnable task, long delay, long period) {
        // The timer fires on the global scheduler and each firing hands the task to an async
        // thread, so a run that takes longer than the period can overlap the next one.
        replace(name, Scheduler.runGlobalTimer(plugin, () -> Scheduler.runAsync(plugin, task), delay, period));
    }

    /**
     * One-off async run; the name is not recorded, so cancelAllTasks cannot stop it.
     */
    public void runAsyncTask(String name, Runnable task) {
        Scheduler.runAsync(plugin, task);
    }

    private void replace(String name, Scheduler.Handle handle) {
        // The new handle is stored before the old one is cancelled, so starting the same name
        // twice leaves a single timer.
        Scheduler.Handle old = tasks.put(name, handle);
        if (old != null) old.cancel();
    }

    public void cancelAllTasks() {
        tasks.values().forEach(Scheduler.Handle::cancel);
        tasks.clear();
    }
}
