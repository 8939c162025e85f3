// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection): nested values under dotted paths.
package org.bukkit.configuration;

import java.util.*;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;
    protected ConfigurationSection() { }

    /**
     * Only keys set in this section are listed; Bukkit's section also lists its defaults' keys
     * when copyDefaults is on.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String k : getKeys(deep)) values.put(k, get(k));
        return values;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isSet(String path) { return get(path, null) != null; }
    /**
     * Each section keeps its own defaults, so a child section got from this one ignores the
     * parent's defaults, whereas Bukkit's child sections fall back to the root defaults under the
     * full path.
     */
    public Object get(String path) { return get(path, defaults == null ? null : defaults.get(path)); }

    public Object get(String path, Object def) {
        int i = path.indexOf('.');
        Object v = map.get(i < 0 ? path : path.substring(0, i));
        if (i < 0) return v == null ? def : v;
        return v instanceof ConfigurationSection s ? s.get(path.substring(i + 1), def) : def;
    }

    public void set(String path, Object value) {
        int i = path.indexOf('.');
        if (i >= 0) {
            String k = path.substring(0, i);
            if (!(map.get(k) instanceof ConfigurationSection) && value == null) return;
            ConfigurationSection s = map.get(k) instanceof ConfigurationSection c ? c : createSection(k);
            s.set(path.substring(i + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection s = createSection(path);
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
        } else {
            map.put(path, value);
        }
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new ConfigurationSection();
        defaults.set(path, value);
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? null : v.toString();
    }

    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) list.add(o.toString());
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public ConfigurationSection createSection(String path) {
        int i = path.lastIndexOf('.');
        if (i >= 0) return getOrCreate(path.substring(0, i)).createSection(path.substring(i + 1));
        ConfigurationSection s = new ConfigurationSection();
        map.put(path, s);
        return s;
    }

    private ConfigurationSection getOrCreate(String path) {
        return get(path, null) instanceof ConfigurationSection s ? s : createSection(path);
    }
}
