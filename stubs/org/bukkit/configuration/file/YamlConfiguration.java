// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): YAML read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.*;
import java.util.*;
import java.util.logging.*;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.*;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            if (file.exists()) c.load(file);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    /**
     * A YAML syntax error propagates from here, where Bukkit catches it and logs it, returning an
     * empty configuration.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        c.read(new Yaml().load(reader));
        return c;
    }

    public YamlConfigurationOptions options() { return options; }
    public void loadFromString(String contents) { read(new Yaml().load(contents)); }

    private void read(Object yaml) {
        getKeys(false).forEach(k -> set(k, null));
        if (yaml instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
    }

    public String saveToString() {
        if (options.copyDefaults && defaults != null) {
            defaults.getValues(true).forEach((k, v) -> {
                if (!(v instanceof ConfigurationSection) && !isSet(k)) set(k, v);
            });
        }
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Map<String, Object> plain = plain(this);
        String body = plain.isEmpty() ? "" : new Yaml(o).dump(plain);
        return options.header == null ? body : "# " + options.header.replace("\n", "\n# ") + "\n" + body;
    }

    private static Map<String, Object> plain(ConfigurationSection s) {
        Map<String, Object> m = new LinkedHashMap<>();
        s.getValues(false).forEach((k, v) -> m.put(k, v instanceof ConfigurationSection c ? plain(c) : v));
        return m;
    }
}
