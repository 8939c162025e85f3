/*
 * Runs the chunk-management plugin: it builds the components, hooks server events, schedules
 * repeating tasks and routes admin commands to handlers. Player movement, teleports and chunk load
 * and unload events feed preloading, the keep-loaded cache and a per-tick load queue that hands
 * chunks to a thread-pooled processor. A performance monitor drives maintenance mode through a
 * callback and a periodic check, and both shrink or restore the shared dynamic radius in the
 * configuration manager. The fields maintenanceMode, autoMaintenanceActive and manualOverride form
 * one small state machine that commands, the API and automatic checks all update. Components
 * created only when advanced features are on are used only behind that flag.
 */
package cm.chunkManager;

import cm.chunkManager.api.ChunkManagerAPI;
import cm.chunkManager.components.ChunkAnalyzer;
import cm.chunkManager.components.ChunkCache;
import cm.chunkManager.components.ChunkCostTracker;
import cm.chunkManager.components.ChunkFreezer;
import cm.chunkManager.components.ChunkPreGen;
import cm.chunkManager.components.ChunkPrefetcher;
import cm.chunkManager.components.ChunkProcessor;
import cm.chunkManager.components.ChunkTicketManager;
import cm.chunkManager.components.ChunkVisualizer;
import cm.chunkManager.components.ConfigurationManager;
import cm.chunkManager.components.EntityLimiter;
import cm.chunkManager.components.LanguageManager;
import cm.chunkManager.components.LoadPriorityQueue;
import cm.chunkManager.components.OptScheduler;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.components.PlayerAdaptiveLoader;
import cm.chunkManager.components.PortalPreloader;
import cm.chunkManager.components.RegionOptimizer;
import cm.chunkManager.components.RegionTickMonitor;
import cm.chunkManager.components.SmartChunkUnloader;
import cm.chunkManager.components.TaskManager;
import cm.chunkManager.components.TeleportPreloader;
import cm.chunkManager.components.TpsThrottler;
import cm.chunkManager.components.WorldSettingsManager;
import cm.chunkManager.events.ChunkEventManager;
import cm.chunkManager.gui.GuiManager;
import cm.chunkManager.gui.TopChunksMenu;
import cm.chunkManager.hooks.MapOverlayManager;
import cm.chunkManager.hooks.WgBridge;
import cm.chunkManager.metrics.MetricsCollector;
import org.bstats.bukkit.Metrics;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.MemoryManager;
import cm.chunkManager.utils.Scheduler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as the plugin entry point, the event listener, the tab completer and the public API
 * implementation, so external callers and Bukkit share the same component instances.
 */
public class ChunkManager extends JavaPlugin implements Listener, TabCompleter, ChunkManagerAPI {

    /**
     * Owns the named repeating tasks started in startTasks; onDisable cancels all of them before
     * any component is torn down.
     */
    private TaskManager taskManager;
    /**
     * Not final: the chunkreload command replaces this with a new instance built from the reloaded
     * size and expiry values.
     */
    private ChunkCache chunkCache;
    private ConfigurationManager configManager;
    private PerformanceMonitor performanceMonitor;
    private MemoryManager memoryManager;
    private ChunkProcessor chunkProcessor;
    private SmartChunkUnloader smartUnloader;
    private LanguageManager languageManager;

    /**
     * The five fields from here through metricsCollector are assigned only when advanced features
     * are enabled and stay null otherwise, so every use of them sits behind
     * advancedFeaturesEnabled.
     */
    private ChunkAnalyzer chunkAnalyzer;
    private RegionOptimizer regionOptimizer;
    private ChunkPrefetcher chunkPrefetcher;
    private ChunkEventManager eventManager;
    private MetricsCollector metricsCollector;
    private GuiManager guiManager;
    private WorldSettingsManager worldSettingsManager;
    private ChunkFreezer chunkFreezer;
    private ChunkVisualizer chunkVisualizer;
    private OptScheduler optScheduler;
    private ChunkPreGen chunkPreGen;
    private TpsThrottler tpsThrottler;
    private EntityLimiter entityLimiter;
    private LoadPriorityQueue loadPriorityQueue;
    private ChunkTicketManager ticketManager;
    /**
     * Created only when advanced features are on and the prefetcher exists, so it can be null; the
     * teleport handler and quit handler check for null.
     */
    private TeleportPreloader teleportPreloader;
    private PortalPreloader portalPreloader;
    /**
     * Set to null in onDisable, which is why isBedrockPlayer and the move handler check it before
     * use.
     */
    private PlayerAdaptiveLoader adaptiveLoader;
    private ChunkCostTracker costTracker;
    private RegionTickMonitor regionTickMonitor;
    private MapOverlayManager mapOverlay;

    /**
     * Formats with at most two fraction digits and drops trailing zeros, so 19.456 prints as 19.46
     * and 20.0 as 20.
     */
    private final DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Per-player radius set through the API; it takes precedence over permission tiers and the
     * adaptive modifier but not over low-memory mode, and it is removed when the player quits.
     */
    private final Map<UUID, Integer> playerRadiusOverrides = new ConcurrentHashMap<>();
    /**
     * Millisecond timestamp of a player's last chunk-boundary crossing in a non-blacklisted world,
     * removed on quit.
     */
    private final Map<UUID, Long> lastPlayerActivity = new ConcurrentHashMap<>();

    /**
     * True while the reduced maintenance radius is in force.
     */
    private boolean maintenanceMode;
    /**
     * True only when maintenance was entered automatically; only then may a good performance
     * reading end it automatically.
     */
    private boolean autoMaintenanceActive;
    /**
     * When true, automatic performance checks neither enter nor leave maintenance mode; it starts
     * as the inverse of maintenance.auto-maintenance and is set by a manual disable or the auto
     * toggle.
     */
    private boolean manualOverride;
    /**
     * Read once from advanced-features.enabled at startup; it decides which components exist for
     * the whole run.
     */
    private boolean advancedFeaturesEnabled;

    @Override
    public void onEnable() {
        // Components must exist before events are registered and tasks start, because the handlers
        // and task bodies use them immediately.
        initializeComponents();
        getServer().getPluginManager().registerEvents(this, this);
        registerCommands();
        startTasks();
        // Runs after initializeComponents because it registers listeners on the event manager and
        // metrics collector built there.
        setupEventListeners();

        // The GUI manager is created last, so a cm or cmtop command arriving before this point
        // would find it null.
        guiManager = new GuiManager(this);
        getServer().getPluginManager().registerEvents(guiManager, this);

        // bStats plugin id (placeholder)
        int pluginId = 0;
        // Registers bStats metrics with the plugin id held in pluginId.
        new Metrics(this, pluginId);

        getLogger().info("ChunkManager v" + getDescription().getVersion() + " enabled");
        getLogger().info("Loaded " + languageManager.getAvailableLanguages().size() + " languages");
        getLogger().info("Advanced features: " + (advancedFeaturesEnabled ? "ENABLED" : "DISABLED"));
    }

    /**
     * Builds every component in dependency order: config and language first, since later
     * constructors read sizes, radii and thresholds from configManager.
     */
    private void initializeComponents() {
        taskManager = new TaskManager(this);
        configManager = new ConfigurationManager(this);
        languageManager = new LanguageManager(this);
        // Cache size and expiry are read from configuration here; a later chunkreload builds a
        // fresh cache with the reloaded values.
        chunkCache = new ChunkCache(this, configManager.getMaxCacheSize(), configManager.getCacheExpirationTime());
        performanceMonitor = new PerformanceMonitor(this);
        memoryManager = new MemoryManager(this);

        // Scales the processor pool with CPU count: 8 cores give 4 core and 8 max threads, while 2
        // cores give the floors of 2 and 4.
        int coreThreads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        int maxThreads = Math.max(4, Runtime.getRuntime().availableProcessors());
        chunkProcessor = new ChunkProcessor(this, coreThreads, maxThreads);

        smartUnloader = new SmartChunkUnloader(this, chunkProcessor);

        worldSettingsManager = new WorldSettingsManager(this);

        // Defaults to true when the key is missing, so advanced components are built unless
        // explicitly disabled.
        advancedFeaturesEnabled = getConfig().getBoolean("advanced-features.enabled", true);

        if (advancedFeaturesEnabled) {
            chunkAnalyzer = new ChunkAnalyzer(this);
            regionOptimizer = new RegionOptimizer(this);
            chunkPrefetcher = new ChunkPrefetcher(this);
            eventManager = new ChunkEventManager(this);
            metricsCollector = new MetricsCollector(this);

            // Exporting defaults to off, with an interval that defaults to 300 when the key is
            // missing.
            boolean exportMetrics = getConfig().getBoolean("performance.export-metrics", false);
            int metricsInterval = getConfig().getInt("performance.metrics-interval", 300);
            metricsCollector.startExporting(exportMetrics, metricsInterval);
        }

        // Restores maintenance state saved by saveMaintenanceMode on the previous run.
        maintenanceMode = configManager.isMaintenanceModeEnabled();
        // Auto-maintenance on in config means no manual override; a missing key defaults to auto
        // mode.
        manualOverride = !getConfig().getBoolean("maintenance.auto-maintenance", true);

        // When starting in maintenance, the dynamic radius is forced to the maintenance radius,
        // and the mode counts as automatic only if auto-maintenance is allowed, so a good
        // performance reading can end it.
        if (maintenanceMode) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            autoMaintenanceActive = !manualOverride;
        }

        // Status changes reported by the monitor go to handlePerformanceChange, which can toggle
        // maintenance or step the radius.
        performanceMonitor.setPerformanceHandler(this::handlePerformanceChange);

        chunkFreezer = new ChunkFreezer(this);
        chunkVisualizer = new ChunkVisualizer(this);
        optScheduler = new OptScheduler(this);
        chunkPreGen = new ChunkPreGen(this);
        // The throttler gets the performance monitor plus the configured minimum and target TPS,
        // and processChunkQueue uses it to scale the per-tick load budget.
        tpsThrottler = new TpsThrottler(this, performanceMonitor,
                configManager.getTpsThrottleMin(), configManager.getTpsThrottleTarget());
        entityLimiter = new EntityLimiter(this,
                configManager.getEntityLimitTotal(), configManager.getEntityLimitHostile(),
                configManager.getEntityLimitPassive(), configManager.getEntityLimitItems());
        // The limiter is always built; the enabled flag alone decides whether onChunkLoad enforces
        // it.
        entityLimiter.setEnabled(configManager.isEntityLimiterEnabled());
        loadPriorityQueue = new LoadPriorityQueue(this);
        ticketManager = new ChunkTicketManager(this);

        // Both preloaders need the prefetcher, so they exist only with advanced features; the
        // portal preloader listens to events itself and is registered here.
        if (advancedFeaturesEnabled && chunkPrefetcher != null) {
            teleportPreloader = new TeleportPreloader(this, chunkPrefetcher, configManager.getTeleportPreloadRadius());
            teleportPreloader.setEnabled(configManager.isTeleportPreloadEnabled());
            portalPreloader = new PortalPreloader(this, chunkPrefetcher, configManager.getPortalPreloadRadius());
            portalPreloader.setEnabled(configManager.isPortalPreloadEnabled());
            getServer().getPluginManager().registerEvents(portalPreloader, this);
        }

        // Ping thresholds and the Geyser radius reduction feed getRadiusModifier, which
        // getEffectiveRadius adds to the base radius.
        adaptiveLoader = new PlayerAdaptiveLoader(this,
                configManager.getPingThresholdLow(), configManager.getPingThresholdMed(),
                configManager.getPingThresholdHigh(), configManager.getGeyserRadiusReduction());
        adaptiveLoader.setEnabled(configManager.isAdaptiveLoadingEnabled());

        costTracker = new ChunkCostTracker(this);
        costTracker.setEnabled(configManager.isChunkCostEnabled());

        regionTickMonitor = new RegionTickMonitor(this);
        regionTickMonitor.setEnabled(configManager.isRegionTickMonitorEnabled());

        // The map overlay reads from the cost tracker, so it is built after costTracker.
        mapOverlay = new MapOverlayManager(this, costTracker,
                configManager.isMapOverlayEnabled(), configManager.getMapOverlayTopCount());

        // The region scan starts only when WorldGuard is present and keep-regions-loaded is set at
        // startup; the task also rechecks the setting on each run so a reload can pause it.
        if (WgBridge.isAvailable() && configManager.isWgKeepRegionsLoaded()) {
            startWgRegionScan();
        }
    }

    /**
     * Periodically requests every chunk inside whitelisted WorldGuard regions in each
     * non-blacklisted world so they load.
     */
    private void startWgRegionScan() {
        // Scales the configured interval by 20, the server's tick rate per second; a value of 30
        // gives 600 ticks.
        final int interval = configManager.getWgScanInterval() * 20;
        Scheduler.runGlobalTimer(this, () -> {
            if (!configManager.isWgKeepRegionsLoaded()) return;
            for (World world : Bukkit.getWorlds()) {
                if (isWorldBlacklisted(world)) continue;
                for (long packed : WgBridge.getRegionChunks(world, configManager.getWgRegionWhitelist())) {
                    // Each region chunk arrives packed in a long with the chunk X in the high 32
                    // bits and Z in the low 32; for example (3L << 32) | (-2 & 0xFFFFFFFFL)
                    // unpacks to cx 3 and cz -2, because the int cast keeps the low half with its
                    // sign.
                    int cx = (int) (packed >> 32);
                    int cz = (int) packed;
                    ChunkUtils.getChunkAtAsync(world, cx, cz, this);
                }
            }
        }, 200L, interval);
    }

    /**
     * Binds this class as executor and tab completer for every command name listed; getCommand
     * returns null for a name not declared in plugin.yml, which is skipped rather than failing.
     */
    private void registerCommands() {
        String[] commands = {"chunkstatus", "chunkreload", "optimizechunks", "chunkgc", "chunksummary", "maintenance", "chunklang", "chunkanalyze", "chunkregions", "chunkmetrics", "cm", "cmfreeze", "cmviz", "cmpregen", "cmtop", "cmrtps", "cmmap"};
        for (String cmdName : commands) {
            PluginCommand cmd = getCommand(cmdName);
            if (cmd != null) {
                cmd.setExecutor(this);
                cmd.setTabCompleter(this);
            }
        }
    }

    /**
     * Schedules the repeating work by name, with delay and period in ticks: the load queue and
     * tick timing run every tick, unloading and performance checks every 200 ticks, cache cleanup
     * every 600.
     */
    private void startTasks() {
        taskManager.startTask("chunkLoader", this::processChunkQueue, 1L, 1L);
        taskManager.startTask("smartUnloader", this::performSmartUnload, 200L, 200L);
        taskManager.startTask("cacheCleaner", () -> chunkCache.cleanExpiredCache(), 600L, 600L);
        taskManager.startTask("tickUpdater", () -> performanceMonitor.updateTickTime(), 1L, 1L);
        taskManager.startTask("performanceMonitor", this::monitorPerformance, 200L, 200L);

        // Memory status is checked off the main thread every 400 ticks; low-memory mode set there
        // halves the load budget and trims the preload radius.
        taskManager.startAsyncTask("memoryMonitor", () -> memoryManager.checkMemoryStatus(), 400L, 400L);

        // These three tasks call advanced-only components, so they are scheduled only when those
        // components were built.
        if (advancedFeaturesEnabled) {
            taskManager.startTask("regionDecay", () -> regionOptimizer.decayActivityScores(), 1200L, 1200L);
            taskManager.startTask("analyzerCleanup", () -> chunkAnalyzer.cleanExpiredCache(), 6000L, 6000L);
            taskManager.startTask("metricsUpdate", this::updateMetrics, 100L, 100L);
        }

        // Chunk cost tracker
        taskManager.startTask("costTracker", () -> costTracker.updateAll(),
                configManager.getChunkCostUpdateInterval(), configManager.getChunkCostUpdateInterval());

        // Region tick monitor
        if (configManager.isRegionTickMonitorEnabled()) {
            // Unlike the cost tracker and map overlay tasks, this one is scheduled only when the
            // monitor was enabled at startup, so enabling it later does not start sampling.
            taskManager.startTask("regionTickMonitor", () -> regionTickMonitor.tick(),
                    configManager.getRegionTickUpdateInterval(), configManager.getRegionTickUpdateInterval());
        }

        // Map overlay refresh
        taskManager.startTask("mapOverlay", () -> mapOverlay.refresh(),
                configManager.getMapOverlayRefreshInterval(), configManager.getMapOverlayRefreshInterval());

        // Ticket cleanup
        taskManager.startTask("ticketCleanup", () -> {
            // The null check keeps cleanup from failing if the task fires during teardown.
            if (ticketManager != null) ticketManager.cleanup();
        }, 200L, 200L);
    }

    /**
     * Tears down in a set order: tasks are cancelled first so no timer body runs against a
     * component that is being shut down.
     */
    @Override
    public void onDisable() {
        taskManager.cancelAllTasks();
        chunkCache.clearAll();
        memoryManager.cleanup();
        chunkProcessor.shutdown();
        smartUnloader.cleanup();

        if (chunkVisualizer != null) chunkVisualizer.shutdown();
        if (optScheduler != null) optScheduler.shutdown();
        if (chunkPreGen != null) chunkPreGen.shutdown();
        if (ticketManager != null) ticketManager.shutdown();
        if (costTracker != null) costTracker.cleanup();
        if (regionTickMonitor != null) regionTickMonitor.stop();
        if (mapOverlay != null) mapOverlay.shutdown();
        // Dropping the reference makes isBedrockPlayer and the move handler treat adaptive loading
        // as absent from here on.
        adaptiveLoader = null;
        if (guiManager != null) guiManager.shutdown();

        // Advanced components exist only when this flag is set, so they are shut down only under
        // it.
        if (advancedFeaturesEnabled) {
            regionOptimizer.cleanup();
            chunkPrefetcher.shutdown();
            chunkAnalyzer.clearCache();
            metricsCollector.shutdown();
        }

        getLogger().info("ChunkManager disabled");
    }

    /**
     * Routes every registered command; returning false only for an unknown name lets Bukkit print
     * the usage from plugin.yml.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String cmdName = command.getName().toLowerCase(Locale.ROOT);

        // chunklang is handled before the shared admin check, but it still requires the same
        // permission.
        if (cmdName.equals("chunklang")) {
            if (requireAdmin(sender)) {
                handleLanguageCommand(sender, args);
            }
            return true;
        }

        // Every other command needs chunkmanager.admin; a denied sender gets a message and true,
        // so no usage line is printed.
        if (!requireAdmin(sender)) {
            return true;
        }

        switch (cmdName) {
            case "chunkstatus" -> displayChunkInfo(sender);
            case "chunkreload" -> reloadConfigValues(sender);
            case "optimizechunks" -> optimizeChunks(sender);
            case "chunkgc" -> runChunkGC(sender);
            case "chunksummary" -> generateChunkSummary(sender);
            case "maintenance" -> handleMaintenanceCommand(sender, args);
            // With advanced features off, these three commands reply nothing and still return
            // true.
            case "chunkanalyze" -> {
                if (advancedFeaturesEnabled) analyzeChunks(sender, args);
            }
            case "chunkregions" -> {
                if (advancedFeaturesEnabled) displayRegionInfo(sender);
            }
            case "chunkmetrics" -> {
                if (advancedFeaturesEnabled) displayMetrics(sender);
            }
            // The menu is player-only, and console senders get the player-only-gui message.
            case "cm" -> {
                if (sender instanceof Player p) {
                    guiManager.openMainMenu(p);
                } else {
                    sender.sendMessage(languageManager.getMessage("player-only-gui"));
                }
            }
            case "cmfreeze" -> handleFreezeCommand(sender, args);
            case "cmviz" -> {
                if (sender instanceof Player p) {
                    // toggle returns the new state, which picks the enabled or disabled message.
                    boolean on = chunkVisualizer.toggle(p);
                    p.sendMessage(languageManager.getMessage(on ? "viz-enabled" : "viz-disabled"));
                } else {
                    sender.sendMessage(languageManager.getMessage("player-only"));
                }
            }
            case "cmpregen" -> handlePreGenCommand(sender, args);
            // Players get the GUI list; console gets the same top-ten ranking as chat text.
            case "cmtop" -> {
                if (sender instanceof Player p) {
                    guiManager.openMenu(p, new TopChunksMenu(this, p, guiManager));
                } else {
                    displayTopChunksConsole(sender);
                }
            }
            case "cmrtps" -> displayRegionTps(sender);
            case "cmmap" -> handleMapCommand(sender, args);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * With no argument, lists the current and available languages; with one, switches language and
     * persists the code under language in config.yml.
     */
    private void handleLanguageCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(languageManager.getMessage("current-lang", Collections.singletonMap("lang", languageManager.getCurrentLanguageName())));
            sender.sendMessage(languageManager.getMessage("available-langs"));
            languageManager.getAvailableLanguages().forEach((code, name) ->
                    sender.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + code + ChatColor.GRAY + " (" + name + ")")
            );
            sender.sendMessage(languageManager.getMessage("usage-lang"));
        } else {
            // The code is lowercased before lookup, so EN and en select the same entry; unknown
            // codes leave the current language unchanged.
            String langCode = args[0].toLowerCase();
            if (languageManager.getAvailableLanguages().containsKey(langCode)) {
                languageManager.setLanguage(langCode);
                getConfig().set("language", langCode);
                saveConfig();
                sender.sendMessage(languageManager.getMessage("lang-changed", Collections.singletonMap("lang", languageManager.getCurrentLanguageName())));
            } else {
                sender.sendMessage(languageManager.getMessage("invalid-lang", Collections.singletonMap("code", langCode)));
            }
        }
    }

    /**
     * Returns true when the sender holds chunkmanager.admin; otherwise it sends the no-permission
     * message and returns false, so callers just stop.
     */
    private boolean requireAdmin(CommandSender sender) {
        if (!sender.hasPermission("chunkmanager.admin")) {
            sender.sendMessage(ChatColor.RED + languageManager.getMessage("no-permission"));
            return false;
        }
        return true;
    }

    /**
     * Subcommands on and off are manual changes (autoMode false), so turning maintenance off here
     * also sets the manual override.
     */
    private void handleMaintenanceCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            showMaintenanceStatus(sender);
            return;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "on" -> setMaintenanceMode(true, sender, false);
            case "off" -> setMaintenanceMode(false, sender, false);
            case "status" -> showMaintenanceStatus(sender);
            case "auto" -> toggleAutoMaintenance(sender);
            default -> sender.sendMessage(languageManager.getMessage("usage-maintenance"));
        }
    }

    /**
     * add and remove act on the chunk the player stands in; list and clear work from console too.
     */
    private void handleFreezeCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(languageManager.getMessage("usage-freeze"));
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> {
                if (sender instanceof Player p) {
                    // Shifting block coordinates right by 4 floors them to chunk coordinates:
                    // block 31 is chunk 1 and block -1 is chunk -1.
                    int cx = p.getLocation().getBlockX() >> 4;
                    int cz = p.getLocation().getBlockZ() >> 4;
                    String world = p.getWorld().getName();
                    Map<String, String> ph = new HashMap<>();
                    ph.put("x", String.valueOf(cx));
                    ph.put("z", String.valueOf(cz));
                    ph.put("world", world);
                    // freeze returns false when the chunk is already frozen, which selects the
                    // already-frozen message.
                    if (chunkFreezer.freeze(world, cx, cz)) {
                        sender.sendMessage(languageManager.getMessage("chunk-frozen", ph));
                    } else {
                        sender.sendMessage(languageManager.getMessage("chunk-already-frozen", ph));
                    }
                } else {
                    sender.sendMessage(languageManager.getMessage("player-only"));
                }
            }
            case "remove" -> {
                if (sender instanceof Player p) {
                    int cx = p.getLocation().getBlockX() >> 4;
                    int cz = p.getLocation().getBlockZ() >> 4;
                    String world = p.getWorld().getName();
                    Map<String, String> ph = new HashMap<>();
                    ph.put("x", String.valueOf(cx));
                    ph.put("z", String.valueOf(cz));
                    ph.put("world", world);
                    if (chunkFreezer.unfreeze(world, cx, cz)) {
                        sender.sendMessage(languageManager.getMessage("chunk-unfrozen", ph));
                    } else {
                        sender.sendMessage(languageManager.getMessage("chunk-not-frozen", ph));
                    }
                } else {
                    sender.sendMessage(languageManager.getMessage("player-only"));
                }
            }
            case "list" -> {
                // Frozen keys are stored as world;x;z strings; "world;3;-5" is shown as world [3,
                // -5], and a key that does not split into three parts is skipped.
                Set<String> frozen = chunkFreezer.getFrozenChunks();
                if (frozen.isEmpty()) {
                    sender.sendMessage(languageManager.getMessage("frozen-list-empty"));
                } else {
                    sender.sendMessage(languageManager.getMessage("frozen-list-header", Collections.singletonMap("count", String.valueOf(frozen.size()))));
                    for (String key : frozen) {
                        String[] parts = key.split(";");
                        if (parts.length == 3) {
                            sender.sendMessage(ChatColor.GRAY + "  " + parts[0] + " [" + parts[1] + ", " + parts[2] + "]");
                        }
                    }
                }
            }
            case "clear" -> {
                // clear returns how many entries were removed, which fills the count placeholder.
                int count = chunkFreezer.clear();
                sender.sendMessage(languageManager.getMessage("frozen-cleared", Collections.singletonMap("count", String.valueOf(count))));
            }
            default -> sender.sendMessage(languageManager.getMessage("usage-freeze"));
        }
    }

    /**
     * Parses start, stop and status; start accepts either a world and radius, centered on that
     * world's spawn chunk, or a radius alone, centered on the player's chunk.
     */
    private void handlePreGenCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(languageManager.getMessage("usage-pregen"));
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> {
                // Only one pre-generation run may be active, so a second start is refused before
                // any argument is parsed.
                if (chunkPreGen.isActive()) {
                    sender.sendMessage(languageManager.getMessage("pregen-already-running"));
                    return;
                }
                if (args.length >= 3) {
                    World world = Bukkit.getWorld(args[1]);
                    if (world == null) {
                        sender.sendMessage(languageManager.getMessage("invalid-world", Collections.singletonMap("world", args[1])));
                        return;
                    }
                    int radius;
                    try {
                        radius = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage(languageManager.getMessage("invalid-radius", Collections.singletonMap("value", args[2])));
                        return;
                    }
                    // Radius must be between 1 and 500 inclusive; 0, negative values and 501 get
                    // the range message.
                    if (radius < 1 || radius > 500) {
                        sender.sendMessage(languageManager.getMessage("radius-range"));
                        return;
                    }
                    // The center is the spawn chunk: a spawn at block (100, -40) gives chunk (6,
                    // -3).
                    int cx = world.getSpawnLocation().getBlockX() >> 4;
                    int cz = world.getSpawnLocation().getBlockZ() >> 4;
                    // Even the world-and-radius form requires a player sender, which is passed to
                    // start; console gets player-only-pregen.
                    if (sender instanceof Player p) {
                        chunkPreGen.start(p, world, cx, cz, radius);
                    } else {
                        sender.sendMessage(languageManager.getMessage("player-only-pregen"));
                    }
                } else if (args.length == 2) {
                    if (sender instanceof Player p) {
                        int radius;
                        try {
                            radius = Integer.parseInt(args[1]);
                        } catch (NumberFormatException e) {
                            sender.sendMessage(languageManager.getMessage("invalid-radius", Collections.singletonMap("value", args[1])));
                            return;
                        }
                        if (radius < 1 || radius > 500) {
                            sender.sendMessage(languageManager.getMessage("radius-range"));
                            return;
                        }
                        int cx = p.getLocation().getBlockX() >> 4;
                        int cz = p.getLocation().getBlockZ() >> 4;
                        chunkPreGen.start(p, p.getWorld(), cx, cz, radius);
                    } else {
                        sender.sendMessage(languageManager.getMessage("console-pregen-usage"));
                    }
                } else {
                    sender.sendMessage(languageManager.getMessage("usage-pregen-start"));
                }
            }
            case "stop" -> {
                if (!chunkPreGen.isActive()) {
                    sender.sendMessage(languageManager.getMessage("pregen-not-running"));
                    return;
                }
                chunkPreGen.stop();
            }
            case "status" -> {
                if (!chunkPreGen.isActive()) {
                    sender.sendMessage(languageManager.getMessage("pregen-not-running"));
                    return;
                }
                // getProgress supplies the placeholder map for the progress line, and its skipped
                // entry fills the second line.
                Map<String, String> ph = chunkPreGen.getProgress();
                sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "PreGen Status " + ChatColor.GRAY + "---");
                sender.sendMessage(languageManager.getMessage("pregen-progress", ph));
                sender.sendMessage(languageManager.getMessage("skipped", Collections.singletonMap("count", ph.get("skipped"))));
                sender.sendMessage(ChatColor.GRAY + "---------------------------");
            }
            default -> sender.sendMessage(languageManager.getMessage("usage-pregen"));
        }
    }

    /**
     * Flips the manual override and saves the inverse as the auto-maintenance setting, so the
     * choice survives restarts through the read in initializeComponents.
     */
    private void toggleAutoMaintenance(CommandSender sender) {
        manualOverride = !manualOverride;
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("state", manualOverride ? "disabled" : "enabled");
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("auto-maintenance-toggle", placeholders));
        configManager.saveAutoMaintenance(!manualOverride);
    }

    /**
     * Applies a maintenance change: automatic calls are ignored under manual override; otherwise
     * it sets the dynamic radius, records whether the mode was entered automatically, notifies,
     * and saves the state.
     */
    private void setMaintenanceMode(boolean enable, CommandSender sender, boolean autoMode) {
        if (autoMode && manualOverride) return;

        // A request matching the current state only shows status and returns, so nothing is saved
        // and no broadcast is sent.
        if (maintenanceMode == enable && sender != null) {
            showMaintenanceStatus(sender);
            return;
        }

        maintenanceMode = enable;

        if (enable) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            // Records whether this entry was automatic; a manual enable leaves this false, so
            // adjustSettingsBasedOnPerformance and the EXCELLENT case will not end it.
            autoMaintenanceActive = autoMode;

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));

            if (sender != null) {
                sendColoredMessage(sender, languageManager.getMessage("maintenance-mode-enabled", placeholders));
            }
        } else {
            configManager.setDynamicRadius(configManager.getDefaultRadius());
            autoMaintenanceActive = false;

            // A manual disable turns on the override, which stops all automatic switching until
            // auto maintenance is toggled back on.
            if (!autoMode) {
                manualOverride = true;
            }

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));

            if (sender != null) {
                sendColoredMessage(sender, languageManager.getMessage("maintenance-mode-disabled", placeholders));
            }
        }

        // Persists the new state so initializeComponents restores it on the next start.
        configManager.saveMaintenanceMode(enable);
    }

    /**
     * Console output goes to the logger with color codes stripped; any other sender gets the
     * colored text and, if configured, the same text is broadcast server-wide.
     */
    private void sendColoredMessage(CommandSender sender, String message) {
        if (sender == Bukkit.getConsoleSender()) {
            getLogger().info(ChatColor.stripColor(message));
        } else {
            sender.sendMessage(message);

            if (configManager.shouldBroadcastMaintenanceChanges()) {
                Bukkit.getServer().broadcastMessage(message);
            }
        }
    }

    /**
     * The auto line reports the inverse of manualOverride: ENABLED means automatic switching is
     * allowed.
     */
    private void showMaintenanceStatus(CommandSender sender) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("status", maintenanceMode ? "ENABLED" : "DISABLED");
        placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
        placeholders.put("auto", manualOverride ? "DISABLED" : "ENABLED");

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Maintenance Status " + ChatColor.GRAY + "---");
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("maintenance-mode-status", placeholders));
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("auto-maintenance-status", placeholders));
        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Reloads config, languages and world settings, rebuilds the cache, refreshes the unloader,
     * then reapplies maintenance state on top of the reloaded values.
     */
    private void reloadConfigValues(CommandSender sender) {
        boolean previousMaintenanceMode = maintenanceMode;
        boolean previousManualOverride = manualOverride;

        configManager.reload();
        languageManager.reloadLanguages();
        worldSettingsManager.reload();
        // Replaces the cache object with one sized from the reloaded values; the command getter
        // and handlers read the field, so they use the new instance from here on.
        chunkCache = new ChunkCache(this, configManager.getMaxCacheSize(), configManager.getCacheExpirationTime());
        smartUnloader.reloadConfig();

        // When a manual override was active, the in-memory maintenance state and override win over
        // anything the reload brought in.
        if (previousManualOverride) {
            maintenanceMode = previousMaintenanceMode;
            manualOverride = previousManualOverride;
        }

        // Reloading may reset the dynamic radius, so maintenance mode reapplies its own radius
        // afterwards.
        if (maintenanceMode) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
        }

        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("config-reloaded"));
    }

    /**
     * Gathers performance, memory and heat-map data and prints a status block; TPS is derived from
     * the average tick time.
     */
    private void displayChunkInfo(CommandSender sender) {
        Map<String, String> info = performanceMonitor.getPerformanceInfo();
        MemoryManager.MemoryStats memStats = memoryManager.getMemoryStats();
        Map<String, Object> heatStats = smartUnloader.getHeatMapStats();
        double tickTime = performanceMonitor.getAverageTickTime();
        // Tick times up to 50 ms count as full speed; above that TPS is 1000 divided by the tick
        // time, so 80 ms gives 12.5.
        double tps = tickTime > 50 ? 1000 / tickTime : 20;

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "ChunkManager v" + getDescription().getVersion() + " Status " + ChatColor.GRAY + "---");

        // Color bands: 19 and above green, 17 to under 19 yellow, 15 to under 17 gold, below 15
        // red.
        ChatColor tpsColor = tps >= 19 ? ChatColor.GREEN : tps >= 17 ? ChatColor.YELLOW : tps >= 15 ? ChatColor.GOLD : ChatColor.RED;
        sender.sendMessage(ChatColor.AQUA + "Server TPS: " + tpsColor + df.format(tps) + "/20.0 " + ChatColor.GRAY + "(" + df.format(tickTime) + "ms tick)");

        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("chunks-in-queue", Collections.singletonMap("size", String.valueOf(chunkCache.getQueueSize()))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("chunks-kept-loaded", Collections.singletonMap("size", String.valueOf(chunkCache.getKeepLoadedSize()))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("online-players", Collections.singletonMap("count", info.get("online_players"))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("total-loaded-chunks", Collections.singletonMap("count", info.get("total_chunks"))));

        // Memory above 80 percent is red, above 60 yellow, otherwise green.
        ChatColor memColor = memStats.usagePercentage > 80 ? ChatColor.RED : memStats.usagePercentage > 60 ? ChatColor.YELLOW : ChatColor.GREEN;
        sender.sendMessage(ChatColor.AQUA + "Memory: " + memColor + df.format(memStats.usedMB) + "/" + df.format(memStats.maxMB) + " MB " + ChatColor.GRAY + "(" + df.format(memStats.usagePercentage) + "%)");

        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("dynamic-radius", Collections.singletonMap("radius", String.valueOf(configManager.getDynamicRadius()))));

        if (maintenanceMode) {
            sender.sendMessage(languageManager.getMessage("maintenance-active"));
        }

        sender.sendMessage(ChatColor.AQUA + "Heat Map: " + ChatColor.WHITE + "Hot: " + heatStats.get("hotChunks") + ", Cold: " + heatStats.get("coldChunks") + ", Total: " + heatStats.get("totalChunks"));
        sender.sendMessage(ChatColor.AQUA + "Processor Queue: " + ChatColor.WHITE + chunkProcessor.getQueueSize() + " (Active Threads: " + chunkProcessor.getActiveThreads() + ")");

        if (advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.getMessage("advanced-enabled"));
        }
        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Unloads cold chunks in every non-blacklisted world on an async task, then sends the totals
     * through Scheduler.runGlobal.
     */
    private void optimizeChunks(CommandSender sender) {
        if (advancedFeaturesEnabled) eventManager.fireOptimizationStart();
        sender.sendMessage(languageManager.getMessage("optimizing"));

        taskManager.runAsyncTask("optimize", () -> {
            int totalUnloaded = 0;
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) {
                    // Passes 50 to performSmartUnload for each world and sums the returned counts
                    // into the reported total.
                    totalUnloaded += smartUnloader.performSmartUnload(world, 50);
                }
            }

            PerformanceMonitor.PerformanceData perfData = performanceMonitor.getCurrentPerformance();

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("unloaded_chunks", String.valueOf(totalUnloaded));
            placeholders.put("memory_usage", df.format(perfData.memoryUsage));
            placeholders.put("average_tick_time", df.format(perfData.tickTime));

            // The reply is handed to the global scheduler instead of being sent from the async
            // task that built it.
            Scheduler.runGlobal(this, () -> {
                sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Optimization Results " + ChatColor.GRAY + "---");
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("unloaded-chunks", placeholders));
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("current-memory-usage", placeholders));
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("current-average-tick-time", placeholders));
                sender.sendMessage(ChatColor.GRAY + "---------------------------");
            });
        });
    }

    /**
     * The garbage collection runs through the performance monitor, which calls back with before,
     * after and freed values that fill the three messages.
     */
    private void runChunkGC(CommandSender sender) {
        sender.sendMessage(languageManager.getMessage("cleaning-memory"));

        performanceMonitor.runGarbageCollection(results -> {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("before_gc", df.format(results.get("before")));
            placeholders.put("after_gc", df.format(results.get("after")));
            placeholders.put("freed_memory", df.format(results.get("freed")));

            sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Memory Cleanup Results " + ChatColor.GRAY + "---");
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("memory-before-gc", placeholders));
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("memory-after-gc", placeholders));
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("freed-memory", placeholders));
            sender.sendMessage(ChatColor.GRAY + "---------------------------");
        });
    }

    /**
     * Runs in three hops: world statistics are gathered on the global scheduler, the text is built
     * on an async task, and the finished message is sent back through the global scheduler.
     */
    private void generateChunkSummary(CommandSender sender) {
        sender.sendMessage(languageManager.getMessage("generating-summary"));

        Scheduler.runGlobal(this, () -> {
            Map<World, PerformanceMonitor.WorldStatistics> worldStats = new HashMap<>();

            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) {
                    worldStats.put(world, performanceMonitor.gatherWorldStatistics(world));
                }
            }

            Scheduler.runAsync(this, () -> {
                StringBuilder summary = new StringBuilder();
                summary.append(ChatColor.GRAY).append("--- ").append(ChatColor.AQUA).append("World Analysis").append(ChatColor.GRAY).append(" ---\n");

                // Blacklisted worlds get a red notice instead of statistics, because no statistics
                // were gathered for them in the first hop.
                for (World world : Bukkit.getWorlds()) {
                    if (isWorldBlacklisted(world)) {
                        summary.append(ChatColor.RED).append("World '").append(world.getName()).append("' is blacklisted\n\n");
                        continue;
                    }

                    if (worldStats.containsKey(world)) {
                        appendWorldSummary(summary, world, worldStats.get(world));
                    }
                }

                summary.append(ChatColor.GRAY).append("---------------------------");

                Scheduler.runGlobal(this, () -> sender.sendMessage(summary.toString()));
            });
        });
    }

    /**
     * Appends one world's block: its name and loaded-chunk count, then four lines filled from the
     * statistics' placeholder map.
     */
    private void appendWorldSummary(StringBuilder summary, World world, PerformanceMonitor.WorldStatistics stats) {
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("world-name", Collections.singletonMap("world", world.getName()))).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("loaded-chunks", Collections.singletonMap("count", String.valueOf(world.getLoadedChunks().length)))).append("\n");

        Map<String, String> placeholders = stats.toPlaceholderMap();

        summary.append(ChatColor.AQUA).append(languageManager.getMessage("active-chunks", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-entities", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-tile-entities", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-players", placeholders)).append("\n\n");
    }

    /**
     * Only chunk-boundary crossings do work: moving from block X 15 to 16 changes chunk 0 to 1 and
     * triggers preloading, while moves within one chunk return early.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // The destination or its world can be missing, and both are needed for the chunk math and
        // the blacklist check.
        if (event.getTo() == null) return;
        if (event.getTo().getWorld() == null) return;

        int fromCX = event.getFrom().getBlockX() >> 4;
        int fromCZ = event.getFrom().getBlockZ() >> 4;
        int toCX = event.getTo().getBlockX() >> 4;
        int toCZ = event.getTo().getBlockZ() >> 4;

        if (fromCX == toCX && fromCZ == toCZ) return;

        Player player = event.getPlayer();
        World world = event.getTo().getWorld();

        if (!isWorldBlacklisted(world)) {
            preloadChunksAround(event.getTo(), player);
            // The activity time is recorded only for crossings in non-blacklisted worlds.
            lastPlayerActivity.put(player.getUniqueId(), System.currentTimeMillis());
            // The adaptive loader is refreshed on each crossing so its radius modifier tracks the
            // player's current state.
            if (adaptiveLoader != null && adaptiveLoader.isEnabled()) {
                adaptiveLoader.updatePlayer(player);
            }

            if (advancedFeaturesEnabled) {
                regionOptimizer.onPlayerMove(player, event.getFrom(), event.getTo());
                chunkPrefetcher.trackPlayerMovement(player);
                metricsCollector.recordMetric("player_movements", 1);
            }
        }
    }

    /**
     * Removes every per-player entry this class and its components keep, so the maps do not grow
     * with past players and a radius override lasts only until quit.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        playerRadiusOverrides.remove(player.getUniqueId());
        lastPlayerActivity.remove(player.getUniqueId());
        smartUnloader.onPlayerQuit(player);
        chunkVisualizer.remove(player.getUniqueId());
        if (adaptiveLoader != null) adaptiveLoader.onPlayerQuit(player.getUniqueId());
        if (teleportPreloader != null) teleportPreloader.onPlayerQuit(player.getUniqueId());

        if (advancedFeaturesEnabled) {
            regionOptimizer.onPlayerQuit(player);
            chunkPrefetcher.onPlayerQuit(player);
        }
    }

    /**
     * New chunks in non-blacklisted worlds are registered with the heat map and, when the limiter
     * is on, have entity caps enforced right away.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        if (!isWorldBlacklisted(chunk.getWorld())) {
            smartUnloader.onChunkLoad(chunk);
            if (entityLimiter != null && entityLimiter.isEnabled()) {
                entityLimiter.enforceLimit(chunk);
            }

            if (advancedFeaturesEnabled) {
                // Passes event.isNewChunk() to the event manager with null as the last argument.
                eventManager.fireLoadEvent(chunk, event.isNewChunk(), null);
                metricsCollector.recordMetric("chunks_loaded", 1);
            }
        }
    }

    /**
     * On unload, keep-loaded chunks are moved into the load queue that processChunkQueue drains,
     * and other chunks are cached once if not already cached.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk c = event.getChunk();
        if (isWorldBlacklisted(c.getWorld())) return;

        // A keep-loaded chunk leaves the keep-loaded set when it is queued, so it is re-queued
        // once per listing, not on every later unload.
        if (chunkCache.shouldKeepLoaded(c)) {
            chunkCache.removeFromKeepLoaded(c);
            chunkCache.addToQueue(c);
        } else if (!chunkCache.isCached(c)) {
            chunkCache.addToCache(c);
        }

        if (advancedFeaturesEnabled) {
            eventManager.fireUnloadEvent(c, ChunkEventManager.ChunkUnloadEvent.UnloadReason.AUTOMATIC);
            metricsCollector.recordMetric("chunks_unloaded", 1);
        }
    }

    /**
     * Requests every chunk in a square of side 2r+1 around the location, so a radius of 3 issues
     * 49 async requests, and each chunk that arrives is reported to the smart unloader as
     * accessed.
     */
    private void preloadChunksAround(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        int radius = getEffectiveRadius(player);
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int chunkX = centerX + x;
                int chunkZ = centerZ + z;

                ChunkUtils.getChunkAtAsync(world, chunkX, chunkZ, this)
                        .thenAccept(chunk -> {
                            smartUnloader.onChunkAccess(chunk);
                        });
            }
        }
    }

    /**
     * Resolves the player's radius in priority order: low-memory mode, then an API override, then
     * the first matching permission tier, then the dynamic radius; the adaptive modifier applies
     * to the last two and results are clamped to at least 1.
     */
    private int getEffectiveRadius(Player player) {
        if (memoryManager.isLowMemoryMode()) {
            // Low memory trims one chunk off the dynamic radius for everyone and bypasses
            // overrides; a dynamic radius of 1 stays 1 because of the clamp.
            return Math.max(1, configManager.getDynamicRadius() - 1);
        }

        Integer override = playerRadiusOverrides.get(player.getUniqueId());
        if (override != null) {
            // Overrides are returned as set, with no clamp or adaptive modifier.
            return override;
        }

        // Permission-based radius tiers
        if (configManager.isPermissionRadiusEnabled()) {
            // Tiers are checked in the order the config manager returns them and the first
            // permission the player holds wins, so order the list from the tier that should take
            // precedence.
            for (Map.Entry<String, Integer> tier : configManager.getPermissionRadiusTiers()) {
                if (player.hasPermission("chunkmanager.radius." + tier.getKey())) {
                    int permRadius = tier.getValue();
                    // Apply adaptive modifier on top of permission radius
                    if (adaptiveLoader != null && adaptiveLoader.isEnabled()) {
                        // With a tier of 4 and a modifier of -2 the radius is 2; a modifier of -5
                        // would give -1, which the clamp raises to 1.
                        permRadius = Math.max(1, permRadius + adaptiveLoader.getRadiusModifier(player));
                    }
                    return permRadius;
                }
            }
        }

        // Apply adaptive radius modifier (ping, Bedrock/Geyser)
        int radius = configManager.getDynamicRadius();
        if (adaptiveLoader != null && adaptiveLoader.isEnabled()) {
            // The same clamp as above applies to the dynamic radius: 2 plus a modifier of -3 still
            // yields 1.
            radius = Math.max(1, radius + adaptiveLoader.getRadiusModifier(player));
        }

        return radius;
    }

    /**
     * Runs every tick and hands queued chunks to the processor up to a per-tick budget, which is
     * halved in low-memory mode and then scaled by the TPS throttler.
     */
    private void processChunkQueue() {
        int chunksLoaded = 0;
        // Halving uses integer division with a floor of 1: a budget of 5 becomes 2, and 1 becomes
        // 0 and is raised back to 1.
        int maxChunks = memoryManager.isLowMemoryMode() ?
                Math.max(1, configManager.getMaxChunksToLoad() / 2) :
                configManager.getMaxChunksToLoad();

        // Apply TPS throttle
        if (tpsThrottler != null && configManager.isTpsThrottleEnabled()) {
            // The throttler receives the memory-adjusted budget and returns the budget actually
            // used this tick.
            maxChunks = tpsThrottler.throttle(maxChunks);
        }

        while (chunksLoaded < maxChunks && !chunkCache.isQueueEmpty()) {
            Chunk chunk = chunkCache.pollFromQueue();
            // Only non-null polls count against the budget.
            if (chunk != null) {
                chunkProcessor.submitLoadTask(chunk);
                chunksLoaded++;
            }
        }
    }

    /**
     * Runs every 200 ticks and passes 10 to performSmartUnload for each non-blacklisted world;
     * counts are logged at fine level only when something was unloaded.
     */
    private void performSmartUnload() {
        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                int unloaded = smartUnloader.performSmartUnload(world, 10);
                if (unloaded > 0) {
                    getLogger().fine("Smart unloaded " + unloaded + " cold chunks from " + world.getName());
                }
            }
        }
    }

    /**
     * Runs every 200 ticks; under manual override it skips both the analysis and the threshold
     * check, so the automatic state cannot change.
     */
    private void monitorPerformance() {
        if (manualOverride) return;

        performanceMonitor.analyzePerformance();
        adjustSettingsBasedOnPerformance();
    }

    /**
     * Callback from the performance monitor: CRITICAL enters automatic maintenance, POOR shrinks
     * the radius by one, and EXCELLENT ends automatic maintenance or grows the radius; other
     * statuses change nothing.
     */
    private void handlePerformanceChange(PerformanceMonitor.PerformanceStatus status) {
        if (manualOverride) return;

        switch (status) {
            case CRITICAL -> {
                if (!maintenanceMode) {
                    setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
                }
            }
            case POOR -> {
                // Radius stepping needs dynamic radius enabled and maintenance off, and stops at
                // 1: a radius of 2 goes to 1, and a radius of 1 stays 1.
                if (!maintenanceMode && configManager.isDynamicRadiusEnabled()) {
                    int currentRadius = configManager.getDynamicRadius();
                    if (currentRadius > 1) {
                        configManager.setDynamicRadius(currentRadius - 1);
                        getLogger().fine(languageManager.getMessage("radius-reduced", Collections.singletonMap("radius", String.valueOf(currentRadius - 1))));
                    }
                }
            }
            case EXCELLENT -> {
                // Only a maintenance mode entered automatically is ended here; a manually enabled
                // one falls through to the radius branch instead.
                if (maintenanceMode && autoMaintenanceActive) {
                    setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
                } else if (configManager.isDynamicRadiusEnabled()) {
                    int currentRadius = configManager.getDynamicRadius();
                    // Growth stops at 6: a radius of 5 becomes 6, and 6 stays 6.
                    if (currentRadius < 6) {
                        configManager.setDynamicRadius(currentRadius + 1);
                        getLogger().fine(languageManager.getMessage("radius-increased", Collections.singletonMap("radius", String.valueOf(currentRadius + 1))));
                    }
                }
            }
        }
    }

    /**
     * Threshold check with a dead band: entry needs tick time or memory above its threshold, exit
     * needs both below, and a reading equal to a threshold does neither.
     */
    private void adjustSettingsBasedOnPerformance() {
        PerformanceMonitor.PerformanceData data = performanceMonitor.getCurrentPerformance();

        if (maintenanceMode) {
            // A manually entered maintenance mode is never ended here.
            if (!autoMaintenanceActive) return;

            // With thresholds of 60 ms and 85 percent, readings of 55 ms and 80 percent end
            // automatic maintenance, while 60 ms exactly keeps it.
            if (data.tickTime < configManager.getMaintenanceModeTickTimeThreshold() &&
                    data.memoryPercentage < configManager.getMaintenanceModeMemoryThreshold()) {
                setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
            }
            return;
        }

        // Either metric alone is enough to enter maintenance: 70 ms tick time with 40 percent
        // memory triggers it.
        if (data.tickTime > configManager.getMaintenanceModeTickTimeThreshold() ||
                data.memoryPercentage > configManager.getMaintenanceModeMemoryThreshold()) {
            setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
        }
    }

    /**
     * A null world counts as blacklisted, so callers skip it; names match case-insensitively, so
     * World_Nether matches an entry world_nether.
     */
    @Override
    public boolean isWorldBlacklisted(World world) {
        if (world == null) return true;
        return configManager.getWorldBlacklist().stream()
                .anyMatch(blacklisted -> blacklisted.equalsIgnoreCase(world.getName()));
    }

    /**
     * Maps three chunk event types to metric counters: PRE_LOAD is counted as a cache miss,
     * CACHE_HIT as a hit and OPTIMIZATION_START as a run; displayMetrics reads these counts.
     */
    private void setupEventListeners() {
        if (!advancedFeaturesEnabled) return;

        eventManager.registerListener(
                ChunkEventManager.ChunkEventType.PRE_LOAD,
                event -> metricsCollector.recordMetric("cache_misses", 1)
        );

        eventManager.registerListener(
                ChunkEventManager.ChunkEventType.CACHE_HIT,
                event -> metricsCollector.recordMetric("cache_hits", 1)
        );

        eventManager.registerListener(
                ChunkEventManager.ChunkEventType.OPTIMIZATION_START,
                event -> metricsCollector.recordMetric("optimization_runs", 1)
        );
    }

    /**
     * MONITOR priority makes this run after handlers at other priorities, so it sees the final
     * destination.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (advancedFeaturesEnabled) {
            Location to = event.getTo();
            if (to != null && !isWorldBlacklisted(to.getWorld())) {
                // Prefetches a radius-3 area at the destination when advanced features are on and
                // the target world is not blacklisted.
                chunkPrefetcher.prefetchArea(to.getWorld(), to, 3);
            }
        }
        // Teleport preloader
        if (teleportPreloader != null && teleportPreloader.isEnabled()) {
            Location to = event.getTo();
            if (to != null) {
                teleportPreloader.onTeleport(event.getPlayer(), to);
            }
        }
    }

    /**
     * Runs every 100 ticks and records TPS, used memory, loaded chunks and online players as
     * time-series points plus tick time and memory percent as counters.
     */
    private void updateMetrics() {
        if (!advancedFeaturesEnabled) return;

        double tickTime = performanceMonitor.getAverageTickTime();
        // The manager returns a fraction, so 0.72 is recorded as 72 percent.
        double memoryUsage = memoryManager.getMemoryUsagePercentage() * 100;
        int loadedChunks = performanceMonitor.getTotalLoadedChunks();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();

        // Calculate TPS
        double tps = tickTime > 50 ? 1000 / tickTime : 20;

        // Calculate memory in MB
        Runtime runtime = Runtime.getRuntime();
        // Used memory is heap committed minus free, in MiB: 4096 committed and 1024 free gives
        // 3072.
        long usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);

        // Record to time series
        metricsCollector.recordTimeSeriesPoint("tps", tps);
        metricsCollector.recordTimeSeriesPoint("memory_mb", usedMemoryMB);
        metricsCollector.recordTimeSeriesPoint("loaded_chunks", loadedChunks);
        metricsCollector.recordTimeSeriesPoint("online_players", onlinePlayers);

        // Update counters
        metricsCollector.recordMetric("tick_time", (long) tickTime);
        // Both counters are truncated to whole numbers before recording, so 48.9 ms becomes 48.
        metricsCollector.recordMetric("memory_usage", (long) memoryUsage);
    }

    /**
     * With no argument, reports statistics for every non-blacklisted world; with a world name,
     * analyzes one chunk in that world.
     */
    private void analyzeChunks(CommandSender sender, String[] args) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.getMessage("advanced-disabled"));
            return;
        }

        if (args.length == 0) {
            // Header
            sender.sendMessage("");
            sender.sendMessage(ChatColor.DARK_GRAY + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            sender.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "  World Analysis Report");
            sender.sendMessage(ChatColor.DARK_GRAY + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

            // Gather data asynchronously
            taskManager.runAsyncTask("analyze", () -> {
                for (World world : Bukkit.getWorlds()) {
                    if (!isWorldBlacklisted(world)) {
                        Map<String, Object> stats = chunkAnalyzer.getWorldStatistics(world);

                        Scheduler.runGlobal(this, () -> {
                            sender.sendMessage("");
                            sender.sendMessage(ChatColor.GOLD + "  " + world.getName().toUpperCase());
                            sender.sendMessage(ChatColor.DARK_GRAY + "  ─────────────────────────");

                            // A status entry in the statistics replaces the detailed lines with
                            // that status text in red.
                            if (stats.containsKey("status")) {
                                sender.sendMessage(ChatColor.RED + "  " + stats.get("status"));
                            } else {
                                // Overview section
                                sender.sendMessage(ChatColor.GRAY + "  Chunks      " + ChatColor.WHITE + stats.get("totalChunks") +
                                        ChatColor.DARK_GRAY + "  |  " + ChatColor.GRAY + "Memory  " + ChatColor.WHITE + stats.get("totalMemoryUsageMB") + " MB");

                                sender.sendMessage(ChatColor.GRAY + "  Complexity  " + ChatColor.WHITE + df.format(stats.get("averageComplexity")) +
                                        ChatColor.DARK_GRAY + "  |  " + ChatColor.GRAY + "Impact  " + ChatColor.WHITE + df.format(stats.get("averagePerformanceImpact")) + "%");

                                sender.sendMessage("");

                                // Priority section
                                sender.sendMessage(ChatColor.GRAY + "  Priority    " + ChatColor.YELLOW + "High: " + stats.get("highPriorityChunks") +
                                        ChatColor.DARK_GRAY + "  |  " + ChatColor.RED + "Extreme: " + stats.get("extremeComplexityChunks"));

                                sender.sendMessage(ChatColor.GRAY + "  Features    " + ChatColor.GREEN + "Struct: " + stats.get("structureChunks") +
                                        ChatColor.DARK_GRAY + " | " + ChatColor.RED + "Redstone: " + stats.get("redstoneChunks") +
                                        ChatColor.DARK_GRAY + " | " + ChatColor.YELLOW + "Farms: " + stats.get("farmChunks"));

                                // Entities section
                                sender.sendMessage(ChatColor.GRAY + "  Entities    " + ChatColor.WHITE + "Mobs: " + stats.get("totalMobs") +
                                        ChatColor.DARK_GRAY + " (" + df.format(stats.get("averageMobsPerChunk")) + "/chunk)" +
                                        ChatColor.DARK_GRAY + "  |  " + ChatColor.GOLD + "Tiles: " + stats.get("totalTileEntities"));
                            }
                        });
                    }
                }

                // The closing rule is scheduled with a delay of 5, while the per-world blocks are
                // posted with none.
                Scheduler.runGlobalLater(this, () -> {
                    sender.sendMessage("");
                    sender.sendMessage(ChatColor.DARK_GRAY + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                }, 5L);
            });
        } else {
            World world = Bukkit.getWorld(args[0]);
            if (world != null) {
                // Players analyze the chunk at their own block coordinates applied to the named
                // world, even if they stand in another world; console uses block (0, 64, 0), which
                // is chunk (0, 0).
                Location loc = sender instanceof Player p ? p.getLocation() :
                        new Location(world, 0, 64, 0);

                int cx = loc.getBlockX() >> 4;
                int cz = loc.getBlockZ() >> 4;

                ChunkUtils.getChunkAtAsync(world, cx, cz, this).thenAccept(chunk -> {
                    // The analysis runs in the future's callback and the output goes through the
                    // global scheduler.
                    ChunkAnalyzer.ChunkAnalysisData data = chunkAnalyzer.analyzeChunkSync(chunk);

                    Scheduler.runGlobal(this, () -> {
                        sender.sendMessage("");
                        sender.sendMessage(ChatColor.DARK_GRAY + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                        sender.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "  Chunk Analysis " +
                                ChatColor.GRAY + "[" + chunk.getX() + ", " + chunk.getZ() + "]");
                        sender.sendMessage(ChatColor.DARK_GRAY + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                        sender.sendMessage("");

                        // Key metrics
                        sender.sendMessage(ChatColor.GRAY + "  Complexity   " + ChatColor.WHITE + data.complexity +
                                ChatColor.DARK_GRAY + " (" + data.getComplexityLevel() + ")");
                        sender.sendMessage(ChatColor.GRAY + "  Priority     " + ChatColor.WHITE + data.priority + "/100");
                        sender.sendMessage(ChatColor.GRAY + "  Impact       " + ChatColor.WHITE + df.format(data.performanceImpact) + "%");
                        // The estimated usage is divided by 1024 for the KB figure.
                        sender.sendMessage(ChatColor.GRAY + "  Memory       " + ChatColor.WHITE + (data.estimatedMemoryUsage / 1024) + " KB");
                        sender.sendMessage("");

                        // Features
                        sender.sendMessage(ChatColor.GRAY + "  Features");
                        sender.sendMessage(ChatColor.DARK_GRAY + "    Structures: " +
                                (data.hasPlayerStructures ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No") +
                                ChatColor.DARK_GRAY + "  Redstone: " +
                                (data.hasRedstone ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No") +
                                ChatColor.DARK_GRAY + "  Farms: " +
                                (data.hasFarmland ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
                        sender.sendMessage("");

                        // Entities
                        sender.sendMessage(ChatColor.GRAY + "  Entities");
                        sender.sendMessage(ChatColor.DARK_GRAY + "    Mobs: " + ChatColor.WHITE + data.mobCount +
                                ChatColor.DARK_GRAY + "  Passive: " + ChatColor.WHITE + data.passiveEntityCount +
                                ChatColor.DARK_GRAY + "  Items: " + ChatColor.WHITE + data.itemCount +
                                ChatColor.DARK_GRAY + "  Tiles: " + ChatColor.WHITE + data.tileEntityCount);
                        sender.sendMessage(ChatColor.DARK_GRAY + "    Density: " + ChatColor.WHITE +
                                df.format(data.entityDensity) + "/chunk");

                        // Block categories if available
                        if (!data.blockCategories.isEmpty()) {
                            sender.sendMessage("");
                            sender.sendMessage(ChatColor.GRAY + "  Block Types");
                            data.blockCategories.forEach((category, count) -> {
                                sender.sendMessage(ChatColor.DARK_GRAY + "    " + category + ": " +
                                        ChatColor.WHITE + count);
                            });
                        }

                        sender.sendMessage("");
                        sender.sendMessage(ChatColor.DARK_GRAY + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                    });
                });
            } else {
                sender.sendMessage(languageManager.getMessage("invalid-world", Collections.singletonMap("world", args[0])));
            }
        }
    }

    /**
     * Prints the region optimizer's totals for each non-blacklisted world.
     */
    private void displayRegionInfo(CommandSender sender) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.getMessage("advanced-disabled"));
            return;
        }

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Region Statistics " + ChatColor.GRAY + "---");

        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                Map<String, Object> stats = regionOptimizer.getRegionStatistics(world);

                sender.sendMessage(ChatColor.YELLOW + world.getName() + ":");
                sender.sendMessage(ChatColor.WHITE + "  Total Regions: " + stats.get("totalRegions"));
                sender.sendMessage(ChatColor.WHITE + "  Active Regions: " + stats.get("activeRegions"));
                sender.sendMessage(ChatColor.WHITE + "  Optimized Regions: " + stats.get("optimizedRegions"));
                sender.sendMessage(ChatColor.WHITE + "  High Activity: " + stats.get("highActivityRegions"));
            }
        }

        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Prints server, cache, prefetch and optimization figures; the cache and optimization sections
     * appear only once their counters exist in the collector.
     */
    private void displayMetrics(CommandSender sender) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.getMessage("advanced-disabled"));
            return;
        }

        Map<String, Object> metrics = metricsCollector.getCurrentMetrics();
        Map<String, Object> prefetchStats = chunkPrefetcher.getPrefetchStatistics();
        double tickTime = performanceMonitor.getAverageTickTime();
        double tps = tickTime > 50 ? 1000 / tickTime : 20;
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory() / (1024 * 1024);
        long totalMemory = runtime.totalMemory() / (1024 * 1024);
        long freeMemory = runtime.freeMemory() / (1024 * 1024);
        long usedMemory = totalMemory - freeMemory;

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Advanced Metrics " + ChatColor.GRAY + "---");

        sender.sendMessage(ChatColor.YELLOW + "Server Performance:");
        ChatColor tpsColor = tps >= 19 ? ChatColor.GREEN : tps >= 17 ? ChatColor.YELLOW : tps >= 15 ? ChatColor.GOLD : ChatColor.RED;
        sender.sendMessage(ChatColor.WHITE + "  TPS: " + tpsColor + df.format(tps) + "/20.0");
        sender.sendMessage(ChatColor.WHITE + "  Tick Time: " + df.format(tickTime) + "ms (target: 50ms)");
        // Memory here is used over the JVM maximum, unlike the status screen's own MemoryManager
        // figures: 3000 of 6000 MiB shows 50%.
        sender.sendMessage(ChatColor.WHITE + "  Memory: " + usedMemory + "/" + maxMemory + " MB (" +
                df.format((usedMemory / (double) maxMemory) * 100) + "%)");
        sender.sendMessage(ChatColor.YELLOW + "Cache Performance:");

        if (metrics.containsKey("cache_hits")) {
            Map<String, Object> cacheHits = (Map<String, Object>) metrics.get("cache_hits");
            Map<String, Object> cacheMisses = (Map<String, Object>) metrics.get("cache_misses");

            // The count entries are cast to long, and the misses map is read whenever hits exist.
            long hits = (long) cacheHits.get("count");
            long misses = (long) cacheMisses.get("count");
            // Hit rate is hits over hits plus misses: 30 hits and 10 misses give 75%, and no
            // samples give 0.
            double hitRate = (hits + misses) > 0 ? (hits / (double) (hits + misses)) * 100 : 0;

            sender.sendMessage(ChatColor.WHITE + "  Hits: " + hits + " | Misses: " + misses);
            sender.sendMessage(ChatColor.WHITE + "  Hit Rate: " + df.format(hitRate) + "%");
        } else {
            sender.sendMessage(ChatColor.GRAY + "  No cache data available yet");
        }

        sender.sendMessage(ChatColor.YELLOW + "Prefetch Statistics:");
        sender.sendMessage(ChatColor.WHITE + "  Total Prefetched: " + prefetchStats.get("totalPrefetched"));
        sender.sendMessage(ChatColor.WHITE + "  Cache Size: " + prefetchStats.get("cacheSize"));
        sender.sendMessage(ChatColor.WHITE + "  Tracked Players: " + prefetchStats.get("trackedPlayers"));

        // The prefetcher's confidence is a fraction and is scaled to a percent for display.
        sender.sendMessage(ChatColor.WHITE + "  Avg Confidence: " + df.format((Double) prefetchStats.get("averageConfidence") * 100) + "%");

        if (metrics.containsKey("optimization_runs")) {
            sender.sendMessage(ChatColor.YELLOW + "Optimization Stats:");
            Map<String, Object> optRuns = (Map<String, Object>) metrics.get("optimization_runs");
            sender.sendMessage(ChatColor.WHITE + "  Total Runs: " + optRuns.get("count"));
        }

        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Non-admins get no suggestions; returning null also leaves Bukkit's default completion for
     * any argument not handled below.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("chunkmanager.admin")) return null;

        String cmdName = command.getName().toLowerCase();

        if (cmdName.equals("maintenance") && args.length == 1) {
            return Arrays.asList("on", "off", "auto", "status");
        } else if (cmdName.equals("chunklang") && args.length == 1) {
            return new ArrayList<>(languageManager.getAvailableLanguages().keySet());
        } else if (cmdName.equals("chunkanalyze") && args.length == 1) {
            return Bukkit.getWorlds().stream()
                    .map(World::getName)
                    .collect(Collectors.toList());
        } else if (cmdName.equals("cmfreeze") && args.length == 1) {
            return Arrays.asList("add", "remove", "list", "clear");
        } else if (cmdName.equals("cmpregen")) {
            if (args.length == 1) {
                return Arrays.asList("start", "stop", "status");
            } else if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
                List<String> suggestions = new ArrayList<>(Bukkit.getWorlds().stream().map(World::getName).collect(Collectors.toList()));
                suggestions.addAll(Arrays.asList("5", "10", "25", "50"));
                return suggestions;
            }
        }

        return null;
    }

    // API Implementation
    @Override
    public int getCurrentRadius() {
        return configManager.getDynamicRadius();
    }

    @Override
    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    /**
     * API calls count as manual changes, so a disable through the API also sets the manual
     * override and stops automatic switching.
     */
    @Override
    public void setMaintenanceMode(boolean enabled) {
        setMaintenanceMode(enabled, Bukkit.getConsoleSender(), false);
    }

    /**
     * Stored without bounds checking; getEffectiveRadius returns it as is unless low-memory mode
     * is on.
     */
    @Override
    public void setPlayerRadius(Player player, int radius) {
        playerRadiusOverrides.put(player.getUniqueId(), radius);
    }

    /**
     * Goes through getEffectiveRadius, so low-memory mode, overrides, permission tiers and
     * adaptive modifiers all apply.
     */
    @Override
    public int getPlayerRadius(Player player) {
        return getEffectiveRadius(player);
    }

    /**
     * Gathers statistics on CompletableFuture's default async executor rather than the server
     * scheduler.
     */
    @Override
    public CompletableFuture<PerformanceMonitor.WorldStatistics> getWorldStatistics(World world) {
        return CompletableFuture.supplyAsync(() ->
                performanceMonitor.gatherWorldStatistics(world)
        );
    }

    @Override
    public Map<String, String> getPerformanceInfo() {
        return performanceMonitor.getPerformanceInfo();
    }

    /**
     * Synchronous counterpart of the optimizechunks command: it passes 100 per world instead of 50
     * and returns no count.
     */
    @Override
    public void forceChunkOptimization() {
        if (advancedFeaturesEnabled) eventManager.fireOptimizationStart();
        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                smartUnloader.performSmartUnload(world, 100);
            }
        }
    }

    @Override
    public void forceGarbageCollection() {
        memoryManager.forceGarbageCollection();
    }

    /**
     * Reloads only configuration and languages; unlike the chunkreload command it does not rebuild
     * the cache, refresh world settings or reapply maintenance state.
     */
    @Override
    public void reloadConfiguration() {
        configManager.reload();
        languageManager.reloadLanguages();
    }

    @Override
    public int getLoadedChunksCount() {
        return performanceMonitor.getTotalLoadedChunks();
    }

    @Override
    public int getQueuedChunksCount() {
        return chunkCache.getQueueSize();
    }

    @Override
    public double getAverageTickTime() {
        return performanceMonitor.getAverageTickTime();
    }

    /**
     * Converts the manager's fraction to a percent, so 0.5 is returned as 50.0.
     */
    @Override
    public double getMemoryUsagePercentage() {
        return memoryManager.getMemoryUsagePercentage() * 100;
    }

    public ConfigurationManager getConfigManager() {
        return configManager;
    }

    public PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }

    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    public ChunkCache getChunkCache() {
        return chunkCache;
    }

    public boolean isManualOverride() {
        return manualOverride;
    }

    public GuiManager getGuiManager() {
        return guiManager;
    }

    public RegionOptimizer getRegionOptimizer() {
        return regionOptimizer;
    }

    public ChunkAnalyzer getChunkAnalyzer() {
        return chunkAnalyzer;
    }

    public WorldSettingsManager getWorldSettingsManager() {
        return worldSettingsManager;
    }

    public ChunkFreezer getChunkFreezer() {
        return chunkFreezer;
    }

    public ChunkVisualizer getChunkVisualizer() {
        return chunkVisualizer;
    }

    public SmartChunkUnloader getSmartUnloader() {
        return smartUnloader;
    }

    public ChunkPreGen getChunkPreGen() {
        return chunkPreGen;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public TpsThrottler getTpsThrottler() {
        return tpsThrottler;
    }

    public EntityLimiter getEntityLimiter() {
        return entityLimiter;
    }

    public ChunkCostTracker getCostTracker() {
        return costTracker;
    }

    public RegionTickMonitor getRegionTickMonitor() {
        return regionTickMonitor;
    }

    public MapOverlayManager getMapOverlay() {
        return mapOverlay;
    }

    public PlayerAdaptiveLoader getAdaptiveLoader() {
        return adaptiveLoader;
    }

    public TeleportPreloader getTeleportPreloader() {
        return teleportPreloader;
    }

    public PortalPreloader getPortalPreloader() {
        return portalPreloader;
    }

    public LoadPriorityQueue getLoadPriorityQueue() {
        return loadPriorityQueue;
    }

    public ChunkTicketManager getTicketManager() {
        return ticketManager;
    }

    /**
     * Lists the ten regions with the highest average MSPT, colored red above 70, gold above 55,
     * yellow above 45 and green otherwise.
     */
    private void displayRegionTps(CommandSender sender) {
        if (regionTickMonitor == null || !regionTickMonitor.isEnabled()) {
            sender.sendMessage(ChatColor.YELLOW + "Region tick monitor is disabled.");
            return;
        }

        List<RegionTickMonitor.RegionStats> list = regionTickMonitor.getLaggiest(10);
        if (list.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + "No regions tracked yet.");
            return;
        }

        sender.sendMessage(ChatColor.AQUA + "Top " + list.size() + " regions by MSPT:");
        int i = 1;
        for (RegionTickMonitor.RegionStats s : list) {
            ChatColor color = s.avgMspt > 70 ? ChatColor.RED : s.avgMspt > 55 ? ChatColor.GOLD :
                    s.avgMspt > 45 ? ChatColor.YELLOW : ChatColor.GREEN;
            // The rank counter increments after each line, so entries are numbered from 1.
            sender.sendMessage(ChatColor.GRAY + " #" + i++ + " " + ChatColor.WHITE + s.worldName +
                    " r(" + s.regionX + "," + s.regionZ + ") " + color + df.format(s.avgMspt) + " ms " +
                    ChatColor.GRAY + "(tps " + df.format(s.getTps()) + ")");
        }
    }

    /**
     * With no argument shows whether the overlay is on and whether any map hook is available;
     * refresh, on and off act on the overlay directly.
     */
    private void handleMapCommand(CommandSender sender, String[] args) {
        if (mapOverlay == null) {
            sender.sendMessage(ChatColor.RED + "Map overlay not initialized.");
            return;
        }
        if (args.length == 0) {
            sender.sendMessage(ChatColor.AQUA + "Map overlay: " + (mapOverlay.isEnabled() ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"));
            sender.sendMessage(ChatColor.GRAY + "Hooks active: " + (mapOverlay.isAnyAvailable() ? ChatColor.GREEN + "yes" : ChatColor.YELLOW + "no"));
            sender.sendMessage(ChatColor.GRAY + "Usage: /cmmap <refresh|on|off>");
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "refresh" -> {
                mapOverlay.refresh();
                sender.sendMessage(ChatColor.GREEN + "Map overlay refreshed.");
            }
            case "on" -> {
                mapOverlay.setEnabled(true);
                sender.sendMessage(ChatColor.GREEN + "Map overlay enabled.");
            }
            case "off" -> {
                mapOverlay.setEnabled(false);
                sender.sendMessage(ChatColor.YELLOW + "Map overlay disabled.");
            }
            default -> sender.sendMessage(ChatColor.GRAY + "Usage: /cmmap <refresh|on|off>");
        }
    }

    /**
     * Console version of the top-chunks list: the ten most expensive chunks from the cost tracker,
     * with rank starting at 1; a disabled tracker and an empty list show the same empty message.
     */
    private void displayTopChunksConsole(CommandSender sender) {
        if (costTracker == null || !costTracker.isEnabled()) {
            sender.sendMessage(languageManager.getMessage("cmtop-empty"));
            return;
        }
        List<ChunkCostTracker.ChunkCost> top = costTracker.getTopChunks(10);
        if (top.isEmpty()) {
            sender.sendMessage(languageManager.getMessage("cmtop-empty"));
            return;
        }
        sender.sendMessage(languageManager.getMessage("cmtop-header", Collections.singletonMap("count", String.valueOf(top.size()))));
        for (int i = 0; i < top.size(); i++) {
            ChunkCostTracker.ChunkCost c = top.get(i);
            Map<String, String> ph = new HashMap<>();
            ph.put("rank", String.valueOf(i + 1));
            ph.put("world", c.worldName);
            ph.put("x", String.valueOf(c.x));
            ph.put("z", String.valueOf(c.z));
            ph.put("cost", df.format(c.costScore));
            ph.put("entities", String.valueOf(c.entityCount));
            ph.put("tiles", String.valueOf(c.tileEntityCount));
            sender.sendMessage(languageManager.getMessage("cmtop-entry", ph));
        }
    }

    /**
     * Returns false when the adaptive loader is absent, including after onDisable clears it.
     */
    @Override
    public boolean isBedrockPlayer(Player player) {
        return adaptiveLoader != null && adaptiveLoader.isBedrockPlayer(player);
    }

    /**
     * Same conversion as the status screen: 40 ms ticks report 20.0 and 100 ms ticks report 10.0.
     */
    @Override
    public double getCurrentTps() {
        double tickTime = performanceMonitor.getAverageTickTime();
        return tickTime > 50 ? 1000 / tickTime : 20;
    }
}
