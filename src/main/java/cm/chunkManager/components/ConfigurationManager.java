/*
 * Reads the plugin's YAML configuration into typed fields, keeping most numbers inside fixed
 * ranges, and writes selected settings back to disk. Construction saves the bundled default file
 * if none exists, fills absent keys with defaults through migrateConfig, then calls reload. reload
 * re-reads the file and runs each section loader in turn. Loaders clamp numeric values in memory
 * but leave out-of-range entries unchanged in the file. Save methods write one key and persist the
 * whole configuration, most of them also updating the matching field; getters return cached
 * fields, except getSafetyRadius, which reads the live configuration.
 */
package cm.chunkManager.components;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Configuration manager with migration and validation.
 */
public class ConfigurationManager {
    /**
     * Every read, reload and save goes through this plugin's getConfig, reloadConfig and
     * saveConfig.
     */
    private final JavaPlugin plugin;

    // General
    private int cacheExpirationTime;
    /**
     * Held between 1 and 20 by loadGeneralConfig, but saveMaxChunksToLoad can store any value
     * until the next reload.
     */
    private int maxChunksToLoad;
    /**
     * Runtime radius that setDynamicRadius may change freely; reload and saveRadius reset it,
     * together with defaultRadius, to the configured chunk-loading-radius.
     */
    private int dynamicRadius;
    private int maxCacheSize;
    private boolean dynamicRadiusEnabled;
    private double highTickThreshold;
    private double highMemoryThreshold;
    private double lowTickThreshold;
    private double lowMemoryThreshold;
    private boolean maintenanceModeEnabled;
    private int maintenanceModeRadius;
    private double maintenanceModeTickTimeThreshold;
    private double maintenanceModeMemoryThreshold;
    /**
     * Stays at the configured radius when setDynamicRadius changes dynamicRadius; only reload and
     * saveRadius update it.
     */
    private int defaultRadius;
    private List<String> worldBlacklist;
    private boolean broadcastMaintenanceChanges;
    /**
     * Parsed from logging-level and also applied to the plugin logger each time the general
     * section loads.
     */
    private Level logLevel;
    private String language;

    // Permission radius
    private boolean permissionRadiusEnabled;
    /**
     * Permission-name keys paired with radii, ordered from largest radius to smallest; a new list
     * is built on every reload.
     */
    private List<Map.Entry<String, Integer>> permissionRadiusTiers;

    // Scheduled optimization
    private boolean scheduledOptEnabled;
    /**
     * Raw strings from the file; they are neither parsed nor checked here.
     */
    private List<String> scheduledOptTimes;
    private int scheduledOptTarget;
    private boolean scheduledOptLog;

    // WorldGuard
    private boolean wgKeepRegionsLoaded;
    private boolean wgCheckOnUnload;
    private List<String> wgRegionWhitelist;
    private int wgScanInterval;

    // Pre-generation
    private int preGenChunksPerTick;
    private double preGenTpsThreshold;
    private boolean preGenActionbar;

    // Feature toggles
    private boolean entityLimiterEnabled;
    private int entityLimitTotal;
    private int entityLimitHostile;
    private int entityLimitPassive;
    private int entityLimitItems;
    private boolean tpsThrottleEnabled;
    private double tpsThrottleMin;
    private double tpsThrottleTarget;
    private boolean loadPriorityEnabled;
    private boolean ticketSystemEnabled;
    private int ticketDefaultDuration;
    private boolean teleportPreloadEnabled;
    private int teleportPreloadRadius;
    private boolean portalPreloadEnabled;
    private int portalPreloadRadius;
    private boolean adaptiveLoadingEnabled;
    private int pingThresholdLow;
    private int pingThresholdMed;
    private int pingThresholdHigh;
    private boolean geyserAutoDetect;
    private int geyserRadiusReduction;
    private boolean chunkCostEnabled;
    private int chunkCostUpdateInterval;
    private boolean regionTickMonitorEnabled;
    private int regionTickUpdateInterval;
    private boolean mapOverlayEnabled;
    private int mapOverlayTopCount;
    private int mapOverlayRefreshInterval;

    /**
     * Order matters: saveDefaultConfig creates the file when absent, and migrateConfig adds
     * missing keys and saves them. reload then discards the in-memory copy and re-reads the file,
     * so keys added without saving would be lost.
     */
    public ConfigurationManager(JavaPlugin plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
        migrateConfig();
        reload();
    }

    /**
     * Re-reading the file drops any config.set call that was not saved. Every loader then
     * overwrites its fields, which also undoes setDynamicRadius and any unclamped value a save
     * method stored in a field.
     */
    public void reload() {
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        // Each loader writes only its own fields, so the order of these calls does not change any
        // stored value.
        loadGeneralConfig(config);
        loadMaintenanceConfig(config);
        loadDynamicRadiusConfig(config);
        loadPermissionRadiusConfig(config);
        loadScheduledOptConfig(config);
        loadWorldGuardConfig(config);
        loadPreGenConfig(config);
        loadFeatureConfig(config);
    }

    /**
     * Adds each listed key with its default only where the key is absent, leaving values the user
     * set untouched, and writes the file once at the end if anything was added. Some keys written
     * here, such as the chunk-processor, memory, gui and advanced-features ones, have no field in
     * this class and are only stored.
     */
    private void migrateConfig() {
        FileConfiguration config = plugin.getConfig();
        // The non-short-circuit |= runs every setIfMissing call, so each missing key is still
        // filled after changed has become true.
        boolean changed = false;
        // chunk-loading-radius is the key behind both dynamicRadius and defaultRadius.
        changed |= setIfMissing(config, "chunk-loading-radius", 3);
        changed |= setIfMissing(config, "max-chunks-to-load", 5);
        changed |= setIfMissing(config, "max-cache-size", 100);
        changed |= setIfMissing(config, "cache-expiration-time", 30000);
        changed |= setIfMissing(config, "dynamic-radius.enabled", true);
        changed |= setIfMissing(config, "dynamic-radius.high-tick-threshold", 50);
        changed |= setIfMissing(config, "dynamic-radius.high-memory-threshold", 75);
        changed |= setIfMissing(config, "dynamic-radius.low-tick-threshold", 40);
        changed |= setIfMissing(config, "dynamic-radius.low-memory-threshold", 60);
        changed |= setIfMissing(config, "maintenance.enabled", false);
        changed |= setIfMissing(config, "maintenance.radius", 2);
        changed |= setIfMissing(config, "maintenance.tick-time-threshold", 70.0);
        changed |= setIfMissing(config, "maintenance.memory-threshold", 80.0);
        changed |= setIfMissing(config, "maintenance.auto-maintenance", true);
        changed |= setIfMissing(config, "chunk-processor.core-threads", 0);
        changed |= setIfMissing(config, "chunk-processor.max-threads", 0);
        changed |= setIfMissing(config, "chunk-processor.queue-timeout", 3000);
        changed |= setIfMissing(config, "smart-unloading.enabled", true);
        changed |= setIfMissing(config, "smart-unloading.heat-decay-rate", 0.95);
        changed |= setIfMissing(config, "smart-unloading.heat-decay-interval", 5000);
        changed |= setIfMissing(config, "smart-unloading.cold-threshold", 1.0);
        changed |= setIfMissing(config, "smart-unloading.min-chunk-age", 30000);
        changed |= setIfMissing(config, "smart-unloading.visit-heat-increase", 10.0);
        changed |= setIfMissing(config, "smart-unloading.proximity-heat-bonus", 5.0);
        changed |= setIfMissing(config, "smart-unloading.safety-radius", 3);
        changed |= setIfMissing(config, "memory.gc-min-interval", 30000);
        changed |= setIfMissing(config, "memory.low-threshold", 0.85);
        changed |= setIfMissing(config, "memory.critical-threshold", 0.95);
        changed |= setIfMissing(config, "gui.enabled", true);
        changed |= setIfMissing(config, "gui.update-interval", 20);
        changed |= setIfMissing(config, "gui.cooldown", 300);
        changed |= setIfMissing(config, "performance.alert-on-critical", true);
        changed |= setIfMissing(config, "performance.export-metrics", false);
        changed |= setIfMissing(config, "performance.metrics-interval", 300);
        changed |= setIfMissing(config, "advanced-features.enabled", true);
        changed |= setIfMissing(config, "advanced-features.chunk-analyzer.cache-expiration", 300000);
        changed |= setIfMissing(config, "advanced-features.chunk-analyzer.complexity-threshold", 100);
        changed |= setIfMissing(config, "advanced-features.region-optimizer.region-size", 8);
        changed |= setIfMissing(config, "advanced-features.region-optimizer.activity-decay-rate", 0.9);
        changed |= setIfMissing(config, "advanced-features.region-optimizer.high-activity-threshold", 100);
        changed |= setIfMissing(config, "advanced-features.prefetcher.enabled", true);
        changed |= setIfMissing(config, "advanced-features.prefetcher.max-distance", 5);
        changed |= setIfMissing(config, "advanced-features.prefetcher.confidence-threshold", 0.7);
        changed |= setIfMissing(config, "advanced-features.prefetcher.worker-threads", 4);
        changed |= setIfMissing(config, "permission-radius.enabled", false);
        changed |= setIfMissing(config, "scheduled-optimization.enabled", false);
        changed |= setIfMissing(config, "scheduled-optimization.aggressive-target", 100);
        changed |= setIfMissing(config, "scheduled-optimization.log-results", true);
        changed |= setIfMissing(config, "worldguard.keep-regions-loaded", false);
        changed |= setIfMissing(config, "worldguard.check-on-unload", true);
        changed |= setIfMissing(config, "worldguard.scan-interval", 300);
        changed |= setIfMissing(config, "pre-generation.chunks-per-tick", 3);
        changed |= setIfMissing(config, "pre-generation.tps-threshold", 18.0);
        changed |= setIfMissing(config, "pre-generation.actionbar-updates", true);
        // Stored as text; loadGeneralConfig upper-cases it and parses it into a Level.
        changed |= setIfMissing(config, "logging-level", "INFO");
        changed |= setIfMissing(config, "language", "en");
        changed |= setIfMissing(config, "broadcast-maintenance-changes", false);
        changed |= setIfMissing(config, "entity-limiter.enabled", false);
        changed |= setIfMissing(config, "entity-limiter.total-limit", 100);
        changed |= setIfMissing(config, "entity-limiter.hostile-limit", 30);
        changed |= setIfMissing(config, "entity-limiter.passive-limit", 40);
        changed |= setIfMissing(config, "entity-limiter.item-limit", 50);
        changed |= setIfMissing(config, "entity-limiter.cull-cooldown", 5000);
        changed |= setIfMissing(config, "tps-throttle.enabled", true);
        changed |= setIfMissing(config, "tps-throttle.min-tps", 15.0);
        changed |= setIfMissing(config, "tps-throttle.target-tps", 19.0);
        changed |= setIfMissing(config, "load-priority.enabled", true);
        changed |= setIfMissing(config, "chunk-tickets.enabled", false);
        changed |= setIfMissing(config, "chunk-tickets.default-duration", 300);
        changed |= setIfMissing(config, "teleport-preload.enabled", true);
        changed |= setIfMissing(config, "teleport-preload.radius", 3);
        changed |= setIfMissing(config, "portal-preload.enabled", true);
        changed |= setIfMissing(config, "portal-preload.radius", 4);
        changed |= setIfMissing(config, "adaptive-loading.enabled", false);
        changed |= setIfMissing(config, "adaptive-loading.ping-threshold-low", 50);
        changed |= setIfMissing(config, "adaptive-loading.ping-threshold-med", 150);
        changed |= setIfMissing(config, "adaptive-loading.ping-threshold-high", 300);
        changed |= setIfMissing(config, "geyser.auto-detect", true);
        changed |= setIfMissing(config, "geyser.radius-reduction", 2);
        changed |= setIfMissing(config, "chunk-cost.enabled", true);
        changed |= setIfMissing(config, "chunk-cost.update-interval", 100);
        changed |= setIfMissing(config, "region-tick-monitor.enabled", true);
        changed |= setIfMissing(config, "region-tick-monitor.update-interval", 20);
        changed |= setIfMissing(config, "map-overlay.enabled", true);
        changed |= setIfMissing(config, "map-overlay.top-count", 20);
        changed |= setIfMissing(config, "map-overlay.refresh-interval", 600);

        // Saving only when a key was added keeps the file from being rewritten on every start when
        // nothing is new.
        if (changed) {
            plugin.saveConfig();
            plugin.getLogger().info("Config migrated with new default values.");
        }
    }

    /**
     * Returns true only when it wrote the default, which is how migrateConfig decides whether to
     * save. An existing key keeps its value even when its type differs from the default.
     */
    private boolean setIfMissing(FileConfiguration config, String key, Object defaultValue) {
        if (!config.contains(key)) {
            config.set(key, defaultValue);
            return true;
        }
        return false;
    }

    private void loadGeneralConfig(FileConfiguration config) {
        // Only a floor of 1000, with no upper bound: 500 becomes 1000 and 60000 is kept.
        this.cacheExpirationTime = Math.max(1000, config.getInt("cache-expiration-time", 30000));
        // Clamped to 1..20: 0 becomes 1, 50 becomes 20, and 5 is kept.
        this.maxChunksToLoad = Math.max(1, Math.min(20, config.getInt("max-chunks-to-load", 5)));
        // Clamped to 1..16; a configured radius of 32 is loaded as 16.
        this.dynamicRadius = Math.max(1, Math.min(16, config.getInt("chunk-loading-radius", 3)));
        // Copying here makes every reload reset the runtime radius back to the configured one.
        this.defaultRadius = this.dynamicRadius;
        this.maxCacheSize = Math.max(10, Math.min(1000, config.getInt("max-cache-size", 100)));
        this.worldBlacklist = config.getStringList("world-blacklist");
        this.broadcastMaintenanceChanges = config.getBoolean("broadcast-maintenance-changes", false);
        // Kept as written; it is not checked against any list of languages here.
        this.language = config.getString("language", "en");
        String logLevelStr = config.getString("logging-level", "INFO");
        try {
            // Locale.ROOT keeps upper-casing independent of the server locale. Level.parse accepts
            // standard level names such as WARNING or FINE and numeric values, and throws
            // IllegalArgumentException for anything else, which the catch turns into INFO.
            this.logLevel = Level.parse(logLevelStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            this.logLevel = Level.INFO;
            plugin.getLogger().warning("Invalid logging-level in config. Using INFO.");
        }
        // Applied on every reload, so a changed logging-level takes effect on the plugin logger as
        // soon as reload runs.
        plugin.getLogger().setLevel(this.logLevel);
    }

    private void loadMaintenanceConfig(FileConfiguration config) {
        this.maintenanceModeEnabled = config.getBoolean("maintenance.enabled", false);
        // Radius clamped to 1..8, so 12 becomes 8.
        this.maintenanceModeRadius = Math.max(1, Math.min(8, config.getInt("maintenance.radius", 2)));
        // Tick-time threshold stays within 50..200 and memory threshold within 50..95; for example
        // a tick time of 40.0 becomes 50.0, and a memory value of 99.0 becomes 95.0.
        this.maintenanceModeTickTimeThreshold = Math.max(50.0, Math.min(200.0, config.getDouble("maintenance.tick-time-threshold", 70.0)));
        this.maintenanceModeMemoryThreshold = Math.max(50.0, Math.min(95.0, config.getDouble("maintenance.memory-threshold", 80.0)));
    }

    private void loadDynamicRadiusConfig(FileConfiguration config) {
        this.dynamicRadiusEnabled = config.getBoolean("dynamic-radius.enabled", true);
        // Each threshold has its own range: high tick 30..100, high memory 50..95, low tick 20..80
        // and low memory 30..90. A configured high tick of 25 becomes 30.
        this.highTickThreshold = Math.max(30.0, Math.min(100.0, config.getDouble("dynamic-radius.high-tick-threshold", 50.0)));
        this.highMemoryThreshold = Math.max(50.0, Math.min(95.0, config.getDouble("dynamic-radius.high-memory-threshold", 75.0)));
        this.lowTickThreshold = Math.max(20.0, Math.min(80.0, config.getDouble("dynamic-radius.low-tick-threshold", 40.0)));
        this.lowMemoryThreshold = Math.max(30.0, Math.min(90.0, config.getDouble("dynamic-radius.low-memory-threshold", 60.0)));
    }

    private void loadPermissionRadiusConfig(FileConfiguration config) {
        this.permissionRadiusEnabled = config.getBoolean("permission-radius.enabled", false);
        // A fresh list on every load means an absent tiers section yields an empty list, not null
        // and not the tiers from a previous reload.
        this.permissionRadiusTiers = new ArrayList<>();

        ConfigurationSection tiers = config.getConfigurationSection("permission-radius.tiers");
        // For example, tiers vip: 8, default: 2 and member: 4 end up as vip=8, member=4,
        // default=2, whatever their order in the file; List.sort is stable, so equal radii keep
        // their file order.
        if (tiers != null) {
            // getKeys(false) lists only the direct children of tiers, so each tier is one key with
            // a number value. tiers.getInt gives 0 for a value that is not a number.
            for (String key : tiers.getKeys(false)) {
                permissionRadiusTiers.add(new AbstractMap.SimpleEntry<>(key, tiers.getInt(key)));
            }
            // Sort by radius descending
            permissionRadiusTiers.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        }
    }

    private void loadScheduledOptConfig(FileConfiguration config) {
        this.scheduledOptEnabled = config.getBoolean("scheduled-optimization.enabled", false);
        this.scheduledOptTimes = config.getStringList("scheduled-optimization.times");
        // Floor of 10 with no ceiling: 5 becomes 10, and 500 is kept.
        this.scheduledOptTarget = Math.max(10, config.getInt("scheduled-optimization.aggressive-target", 100));
        this.scheduledOptLog = config.getBoolean("scheduled-optimization.log-results", true);
    }

    private void loadWorldGuardConfig(FileConfiguration config) {
        this.wgKeepRegionsLoaded = config.getBoolean("worldguard.keep-regions-loaded", false);
        this.wgCheckOnUnload = config.getBoolean("worldguard.check-on-unload", true);
        this.wgRegionWhitelist = config.getStringList("worldguard.region-whitelist");
        // Scan interval has a floor of 60; the default 300 passes unchanged.
        this.wgScanInterval = Math.max(60, config.getInt("worldguard.scan-interval", 300));
    }

    private void loadPreGenConfig(FileConfiguration config) {
        // Chunks per tick stays within 1..20 and the TPS threshold within 10.0..20.0, so a
        // threshold of 25 becomes 20.0.
        this.preGenChunksPerTick = Math.max(1, Math.min(20, config.getInt("pre-generation.chunks-per-tick", 3)));
        this.preGenTpsThreshold = Math.max(10.0, Math.min(20.0, config.getDouble("pre-generation.tps-threshold", 18.0)));
        this.preGenActionbar = config.getBoolean("pre-generation.actionbar-updates", true);
    }

    private void loadFeatureConfig(FileConfiguration config) {
        this.entityLimiterEnabled = config.getBoolean("entity-limiter.enabled", false);
        // Each entity limit is only floored at 1, so 0 or a negative value becomes 1.
        this.entityLimitTotal = Math.max(1, config.getInt("entity-limiter.total-limit", 100));
        this.entityLimitHostile = Math.max(1, config.getInt("entity-limiter.hostile-limit", 30));
        this.entityLimitPassive = Math.max(1, config.getInt("entity-limiter.passive-limit", 40));
        this.entityLimitItems = Math.max(1, config.getInt("entity-limiter.item-limit", 50));
        this.tpsThrottleEnabled = config.getBoolean("tps-throttle.enabled", true);
        // Both TPS values are clamped to 1.0..20.0, each on its own.
        this.tpsThrottleMin = Math.max(1.0, Math.min(20.0, config.getDouble("tps-throttle.min-tps", 15.0)));
        this.tpsThrottleTarget = Math.max(1.0, Math.min(20.0, config.getDouble("tps-throttle.target-tps", 19.0)));
        this.loadPriorityEnabled = config.getBoolean("load-priority.enabled", true);
        this.ticketSystemEnabled = config.getBoolean("chunk-tickets.enabled", false);
        // Ticket duration floored at 1, with no upper bound.
        this.ticketDefaultDuration = Math.max(1, config.getInt("chunk-tickets.default-duration", 300));
        this.teleportPreloadEnabled = config.getBoolean("teleport-preload.enabled", true);
        // Preload radii stay within 1..10; the teleport default is 3 and the portal default is 4.
        this.teleportPreloadRadius = Math.max(1, Math.min(10, config.getInt("teleport-preload.radius", 3)));
        this.portalPreloadEnabled = config.getBoolean("portal-preload.enabled", true);
        this.portalPreloadRadius = Math.max(1, Math.min(10, config.getInt("portal-preload.radius", 4)));
        this.adaptiveLoadingEnabled = config.getBoolean("adaptive-loading.enabled", false);
        // Each ping threshold is only floored at 1; the low, med and high order comes from the
        // defaults 50, 150 and 300.
        this.pingThresholdLow = Math.max(1, config.getInt("adaptive-loading.ping-threshold-low", 50));
        this.pingThresholdMed = Math.max(1, config.getInt("adaptive-loading.ping-threshold-med", 150));
        this.pingThresholdHigh = Math.max(1, config.getInt("adaptive-loading.ping-threshold-high", 300));
        this.geyserAutoDetect = config.getBoolean("geyser.auto-detect", true);
        // Unlike the other radius settings here, the reduction may be 0; it is capped at 10.
        this.geyserRadiusReduction = Math.max(0, Math.min(10, config.getInt("geyser.radius-reduction", 2)));
        this.chunkCostEnabled = config.getBoolean("chunk-cost.enabled", true);
        this.chunkCostUpdateInterval = Math.max(1, config.getInt("chunk-cost.update-interval", 100));
        this.regionTickMonitorEnabled = config.getBoolean("region-tick-monitor.enabled", true);
        this.regionTickUpdateInterval = Math.max(1, config.getInt("region-tick-monitor.update-interval", 20));
        this.mapOverlayEnabled = config.getBoolean("map-overlay.enabled", true);
        // Top count stays within 1..200, and the refresh interval is floored at 20.
        this.mapOverlayTopCount = Math.max(1, Math.min(200, config.getInt("map-overlay.top-count", 20)));
        this.mapOverlayRefreshInterval = Math.max(20, config.getInt("map-overlay.refresh-interval", 600));
    }

    // Save methods
    public void saveMaintenanceMode(boolean enabled) {
        // Persists the flag only. maintenanceModeEnabled keeps its old value until the next
        // reload, so isMaintenanceModeEnabled does not show this call at once.
        FileConfiguration config = plugin.getConfig();
        config.set("maintenance.enabled", enabled);
        plugin.saveConfig();
    }
    public void saveAutoMaintenance(boolean enabled) {
        // Persists only. This class has no field or getter for auto-maintenance, so the value is
        // kept only in the configuration.
        FileConfiguration config = plugin.getConfig();
        config.set("maintenance.auto-maintenance", enabled);
        plugin.saveConfig();
    }
    /**
     * Writes the radius to the file and to both dynamicRadius and defaultRadius without clamping.
     * A value of 40 is stored as 40 and becomes 16 only after the next reload.
     */
    public void saveRadius(int radius) {
        FileConfiguration config = plugin.getConfig();
        config.set("chunk-loading-radius", radius);
        this.dynamicRadius = radius;
        this.defaultRadius = radius;
        plugin.saveConfig();
    }
    /**
     * Stored without the 1..20 clamp that reload applies.
     */
    public void saveMaxChunksToLoad(int max) {
        FileConfiguration config = plugin.getConfig();
        config.set("max-chunks-to-load", max);
        this.maxChunksToLoad = max;
        plugin.saveConfig();
    }
    /**
     * File and field change together, so the new flag is visible at once and survives a reload.
     */
    public void saveDynamicRadiusEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("dynamic-radius.enabled", enabled);
        this.dynamicRadiusEnabled = enabled;
        plugin.saveConfig();
    }
    /**
     * Persists only; getSafetyRadius reads the live configuration, so it returns the new value at
     * once even though no field holds it.
     */
    public void saveSafetyRadius(int radius) {
        FileConfiguration config = plugin.getConfig();
        config.set("smart-unloading.safety-radius", radius);
        plugin.saveConfig();
    }
    /**
     * Stored unclamped; a later reload limits it to 1..8.
     */
    public void saveMaintenanceRadius(int radius) {
        FileConfiguration config = plugin.getConfig();
        config.set("maintenance.radius", radius);
        this.maintenanceModeRadius = radius;
        plugin.saveConfig();
    }
    /**
     * Each toggle from here down follows the same pattern: set the key, mirror it into its field,
     * then save. saveConfig writes every in-memory key, including any earlier set call that was
     * not yet saved.
     */
    public void saveEntityLimiterEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("entity-limiter.enabled", enabled);
        this.entityLimiterEnabled = enabled;
        plugin.saveConfig();
    }
    public void saveTpsThrottleEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("tps-throttle.enabled", enabled);
        this.tpsThrottleEnabled = enabled;
        plugin.saveConfig();
    }
    public void saveLoadPriorityEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("load-priority.enabled", enabled);
        this.loadPriorityEnabled = enabled;
        plugin.saveConfig();
    }
    public void saveTicketSystemEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("chunk-tickets.enabled", enabled);
        this.ticketSystemEnabled = enabled;
        plugin.saveConfig();
    }
    public void saveTeleportPreloadEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("teleport-preload.enabled", enabled);
        this.teleportPreloadEnabled = enabled;
        plugin.saveConfig();
    }
    public void savePortalPreloadEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("portal-preload.enabled", enabled);
        this.portalPreloadEnabled = enabled;
        plugin.saveConfig();
    }
    public void saveAdaptiveLoadingEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("adaptive-loading.enabled", enabled);
        this.adaptiveLoadingEnabled = enabled;
        plugin.saveConfig();
    }
    public void saveGeyserAutoDetect(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("geyser.auto-detect", enabled);
        this.geyserAutoDetect = enabled;
        plugin.saveConfig();
    }
    public void saveChunkCostEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("chunk-cost.enabled", enabled);
        this.chunkCostEnabled = enabled;
        plugin.saveConfig();
    }

    // Getters
    public int getSafetyRadius() { return plugin.getConfig().getInt("smart-unloading.safety-radius", 3); }
    /**
     * At least 1000 after a reload.
     */
    public int getCacheExpirationTime() { return cacheExpirationTime; }
    public int getMaxChunksToLoad() { return maxChunksToLoad; }
    /**
     * Holds 1..16 after a reload, but setDynamicRadius and saveRadius can leave any value.
     */
    public int getDynamicRadius() { return dynamicRadius; }
    /**
     * Changes only the in-memory radius, with no range check. Nothing is saved and defaultRadius
     * is untouched; the next reload or saveRadius overwrites it.
     */
    public void setDynamicRadius(int radius) { this.dynamicRadius = radius; }
    public int getMaxCacheSize() { return maxCacheSize; }
    public boolean isDynamicRadiusEnabled() { return dynamicRadiusEnabled; }
    public double getHighTickThreshold() { return highTickThreshold; }
    public double getHighMemoryThreshold() { return highMemoryThreshold; }
    public double getLowTickThreshold() { return lowTickThreshold; }
    public double getLowMemoryThreshold() { return lowMemoryThreshold; }
    /**
     * Reflects the value from the last reload, not a later saveMaintenanceMode call.
     */
    public boolean isMaintenanceModeEnabled() { return maintenanceModeEnabled; }
    public int getMaintenanceModeRadius() { return maintenanceModeRadius; }
    public double getMaintenanceModeTickTimeThreshold() { return maintenanceModeTickTimeThreshold; }
    public double getMaintenanceModeMemoryThreshold() { return maintenanceModeMemoryThreshold; }
    public int getDefaultRadius() { return defaultRadius; }
    /**
     * Returns the list taken from the configuration on the last reload, not a copy made here.
     */
    public List<String> getWorldBlacklist() { return worldBlacklist; }
    public boolean shouldBroadcastMaintenanceChanges() { return broadcastMaintenanceChanges; }
    public String getLanguage() { return language; }

    public boolean isPermissionRadiusEnabled() { return permissionRadiusEnabled; }
    /**
     * Returns the internal list itself, so a caller's changes alter what later callers see until
     * the next reload builds a new list.
     */
    public List<Map.Entry<String, Integer>> getPermissionRadiusTiers() { return permissionRadiusTiers; }
    public boolean isScheduledOptEnabled() { return scheduledOptEnabled; }
    public List<String> getScheduledOptTimes() { return scheduledOptTimes; }
    /**
     * At least 10 after a reload.
     */
    public int getScheduledOptTarget() { return scheduledOptTarget; }
    public boolean isScheduledOptLog() { return scheduledOptLog; }
    public boolean isWgKeepRegionsLoaded() { return wgKeepRegionsLoaded; }
    public boolean isWgCheckOnUnload() { return wgCheckOnUnload; }
    public List<String> getWgRegionWhitelist() { return wgRegionWhitelist; }
    /**
     * At least 60 after a reload.
     */
    public int getWgScanInterval() { return wgScanInterval; }
    public int getPreGenChunksPerTick() { return preGenChunksPerTick; }
    public double getPreGenTpsThreshold() { return preGenTpsThreshold; }
    public boolean isPreGenActionbar() { return preGenActionbar; }
    public boolean isEntityLimiterEnabled() { return entityLimiterEnabled; }
    public int getEntityLimitTotal() { return entityLimitTotal; }
    public int getEntityLimitHostile() { return entityLimitHostile; }
    public int getEntityLimitPassive() { return entityLimitPassive; }
    public int getEntityLimitItems() { return entityLimitItems; }
    public boolean isTpsThrottleEnabled() { return tpsThrottleEnabled; }
    public double getTpsThrottleMin() { return tpsThrottleMin; }
    public double getTpsThrottleTarget() { return tpsThrottleTarget; }
    public boolean isLoadPriorityEnabled() { return loadPriorityEnabled; }
    public boolean isTicketSystemEnabled() { return ticketSystemEnabled; }
    public int getTicketDefaultDuration() { return ticketDefaultDuration; }
    public boolean isTeleportPreloadEnabled() { return teleportPreloadEnabled; }
    public int getTeleportPreloadRadius() { return teleportPreloadRadius; }
    public boolean isPortalPreloadEnabled() { return portalPreloadEnabled; }
    public int getPortalPreloadRadius() { return portalPreloadRadius; }
    public boolean isAdaptiveLoadingEnabled() { return adaptiveLoadingEnabled; }
    public int getPingThresholdLow() { return pingThresholdLow; }
    public int getPingThresholdMed() { return pingThresholdMed; }
    public int getPingThresholdHigh() { return pingThresholdHigh; }
    public boolean isGeyserAutoDetect() { return geyserAutoDetect; }
    /**
     * Within 0..10 after a reload.
     */
    public int getGeyserRadiusReduction() { return geyserRadiusReduction; }
    public boolean isChunkCostEnabled() { return chunkCostEnabled; }
    public int getChunkCostUpdateInterval() { return chunkCostUpdateInterval; }
    public boolean isRegionTickMonitorEnabled() { return regionTickMonitorEnabled; }
    public int getRegionTickUpdateInterval() { return regionTickUpdateInterval; }
    public boolean isMapOverlayEnabled() { return mapOverlayEnabled; }
    public int getMapOverlayTopCount() { return mapOverlayTopCount; }
    /**
     * At least 20 after a reload.
     */
    public int getMapOverlayRefreshInterval() { return mapOverlayRefreshInterval; }
}
