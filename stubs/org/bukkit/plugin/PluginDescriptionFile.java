// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): the parts of plugin.yml a server reads.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.*;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yml;

    /**
     * A missing name or main gives null here; Bukkit rejects such a plugin.yml.
     */
    public PluginDescriptionFile(InputStream in) {
        yml = new Yaml().load(in);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        yml = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() { return (String) yml.get("name"); }
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getMain() { return (String) yml.get("main"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
    }
}
