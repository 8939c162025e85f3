/*
 * Reads the per-world section of the config into an in-memory map keyed by world name. The
 * constructor loads it once, and reload rebuilds it from whatever the plug-in's config holds at
 * that moment.
 */
package cm.chunkManager.components;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/** The optional per-world `world-settings` section. */
public class WorldSettingsManager {

    private final JavaPlugin plugin;
    /**
     * World name to that world's settings, flattened into dotted paths.
     */
    private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();

    public WorldSettingsManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Clearing first means worlds dropped from the config disappear; a missing section leaves
        // the map empty.
        settings.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("world-settings");
        if (section == null) return;
        for (String world : section.getKeys(false)) {
            ConfigurationSection worldSection = section.getConfigurationSection(world);
            // Entries under world-settings that are not sections are skipped. getValues(true) also
            // returns nested values, each under its full dotted path.
            if (worldSection != null) settings.put(world, worldSection.getValues(true));
        }
    }
}
