// Stand-in for the Paper API (org.bukkit.Server): the whole stand-in server (worlds, players, plug-ins, scheduler, commands).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.*;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.logging.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;

public class Server {
    static {
        String key = "java.util.logging.SimpleFormatter.format";
        if (System.getProperty(key) == null) System.setProperty(key, "[%4$s] [%3$s] %5$s%6$s%n");
        for (Handler h : Logger.getLogger("").getHandlers()) h.setFormatter(new SimpleFormatter());
    }

    private final File root;
    private final Logger logger = Logger.getLogger("Server");
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager(plugins);
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final AtomicInteger taskIds = new AtomicInteger();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(8, r -> {
        Thread t = new Thread(r, "Server async");
        t.setDaemon(true);
        return t;
    });
    private final BukkitScheduler scheduler = new Tasks();
    private volatile long currentTick;
    private final double[] tickTimes = new double[20];
    private volatile long lag;
    private volatile BiConsumer<String, String> messageListener = (to, message) -> { };

    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
        File bstats = new File(root, "plugins/bStats/config.yml");
        bstats.getParentFile().mkdirs();
        try {
            if (bstats.createNewFile()) Files.writeString(bstats.toPath(), "enabled: false\nserverUuid: " + UUID.randomUUID() + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public World addWorld(String name) {
        World w = new World(this, name);
        worlds.add(w);
        return w;
    }

    public List<World> getWorlds() { return List.copyOf(worlds); }
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }

    public Player addPlayer(String name, UUID uuid, Location at) {
        Player p = new Player(name, uuid, at, (to, message) -> messageListener.accept(to, message));
        p.setOp(true);
        players.put(uuid, p);
        at.getChunk();
        return p;
    }

    public void removePlayer(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p, null));
        players.remove(p.getUniqueId());
    }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    /**
     * Bukkit tries an exact name first and then falls back to the closest online name that starts
     * with the text; this stub matches only the whole name, ignoring case.
     */
    public Player getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID id) { return players.get(id); }
    public void setMessageListener(BiConsumer<String, String> recipientAndMessage) { messageListener = recipientAndMessage; }

    public int broadcastMessage(String message) {
        players.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(owner, size, title); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public String getName() { return "Paper"; }
    public String getVersion() { return "stand-in (MC: 1.20.4)"; }
    /**
     * Fixed at true here, where the real server takes online mode from its settings.
     */
    public boolean getOnlineMode() { return true; }
    public Logger getLogger() { return logger; }
    /**
     * Paper also implements the region and async schedulers on a non-Folia server; all three
     * getters throw in this stub.
     */
    public GlobalRegionScheduler getGlobalRegionScheduler() { throw new UnsupportedOperationException("Not Folia"); }
    public RegionScheduler getRegionScheduler() { throw new UnsupportedOperationException("Not Folia"); }
    public AsyncScheduler getAsyncScheduler() { throw new UnsupportedOperationException("Not Folia"); }

    public JavaPlugin loadPlugin(PluginDescriptionFile description) {
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot load " + description.getMain(), e);
        }
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        plugins.add(plugin);
        description.getCommands().forEach((name, props) -> {
            Map<String, Object> p = props == null ? Map.of() : props;
            PluginCommand c = new PluginCommand(name, String.valueOf(p.getOrDefault("usage", "")), plugin);
            commands.put(name.toLowerCase(), c);
            if (p.get("aliases") instanceof List<?> aliases) aliases.forEach(a -> commands.putIfAbsent(a.toString().toLowerCase(), c));
        });
        return plugin;
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ");
        PluginCommand c = commands.get(parts[0].toLowerCase());
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // The executor is called directly, so the command's permission and whether its plugin is
        // enabled go unchecked, unlike Bukkit's PluginCommand, which tests both before running it.
        try {
            if (!c.getExecutor().onCommand(sender, c, parts[0], Arrays.copyOfRange(parts, 1, parts.length))
                    && !c.getUsage().isEmpty()) {
                sender.sendMessage(c.getUsage().replace("<command>", parts[0]));
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + c.getPlugin().getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        if (parts.length == 1) return commands.keySet().stream().filter(n -> n.startsWith(parts[0].toLowerCase())).sorted().toList();
        PluginCommand c = commands.get(parts[0].toLowerCase());
        if (c == null) return List.of();
        TabCompleter t = c.getTabCompleter();
        CommandExecutor e = c.getExecutor();
        if (t == null && e instanceof TabCompleter te) t = te;
        List<String> result = t == null ? null : t.onTabComplete(sender, c, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        if (result != null) return result;
        String last = parts[parts.length - 1].toLowerCase();
        return players.values().stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(last)).toList();
    }

    public void tick() {
        long begin = System.nanoTime(), now = ++currentTick;
        for (Task t : tasks.values()) {
            if (!t.sync || t.next > now) continue;
            if (t.period > 0) t.next = now + t.period;
            else tasks.remove(t.id);
            t.run();
        }
        try {
            Thread.sleep(lag);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        tickTimes[(int) (now % tickTimes.length)] = (System.nanoTime() - begin) / 1e6;
    }

    public void setLag(long ms) { lag = ms; }
    public double getAverageTickTime() { return Arrays.stream(tickTimes).filter(t -> t > 0).average().orElse(0); }

    public void shutdown() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        reversed.forEach(pluginManager::disablePlugin);
        pool.shutdownNow();
        tasks.clear();
    }

    private final class Task implements BukkitTask, Runnable {
        private final int id = taskIds.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private volatile long next;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            if (sync) next = currentTick + Math.max(1, delay);
            tasks.put(id, this);
            if (sync) return;
            future = period > 0 ? pool.scheduleAtFixedRate(this, delay * 50, period * 50, TimeUnit.MILLISECONDS)
                    : pool.schedule(() -> {
                        tasks.remove(id);
                        run();
                    }, delay * 50, TimeUnit.MILLISECONDS);
        }

        public void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable e) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", e);
            }
        }

        public int getTaskId() { return id; }
        public Plugin getOwner() { return owner; }
        public boolean isSync() { return sync; }
        public boolean isCancelled() { return cancelled; }

        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            if (future != null) future.cancel(false);
        }
    }

    private final class Tasks implements BukkitScheduler {
        public BukkitTask runTask(Plugin p, Runnable r) { return new Task(p, r, true, 0, 0); }
        public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return new Task(p, r, true, delay, 0); }

        public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) {
            return new Task(p, r, true, delay, Math.max(1, period));
        }

        public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return new Task(p, r, false, 0, 0); }
        public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return new Task(p, r, false, delay, 0); }

        public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) {
            return new Task(p, r, false, delay, Math.max(1, period));
        }

        public void cancelTask(int id) {
            Task t = tasks.get(id);
            if (t != null) t.cancel();
        }

        public void cancelTasks(Plugin plugin) {
            tasks.values().stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
        }
    }
}
