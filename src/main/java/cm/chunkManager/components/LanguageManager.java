/*
 * Loads every messages_<code>.yml in the data folder's lang directory into a map keyed by
 * lower-case code and answers lookups from the current language. The English file is copied from
 * the plugin jar when it is missing. The current language falls back to English when the
 * configured code has no file. A lookup returns the key itself when the message is missing;
 * otherwise it replaces {name} placeholders and then translates & colour codes.
 */
package cm.chunkManager.components;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Messages from lang/messages_&lt;code&gt;.yml in the data folder.
 */
public class LanguageManager {

    private static final String DEFAULT_LANGUAGE = "en";

    private final JavaPlugin plugin;
    private final Map<String, YamlConfiguration> languages = new ConcurrentHashMap<>();
    private String currentLanguage = DEFAULT_LANGUAGE;

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reloadLanguages();
    }

    public void reloadLanguages() {
        if (!new File(plugin.getDataFolder(), "lang/messages_en.yml").exists()) {
            // false keeps any existing file; this line only runs when the file is missing anyway.
            plugin.saveResource("lang/messages_en.yml", false);
        }
        languages.clear();
        File[] files = new File(plugin.getDataFolder(), "lang").listFiles((dir, name) -> name.startsWith("messages_") && name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // Strips the prefix and the suffix: messages_DE.yml yields DE, which is stored as
                // de.
                String code = file.getName().substring("messages_".length(), file.getName().length() - ".yml".length());
                languages.put(code.toLowerCase(), YamlConfiguration.loadConfiguration(file));
            }
        }
        setLanguage(plugin.getConfig().getString("language", DEFAULT_LANGUAGE));
    }

    public void setLanguage(String code) {
        // Matching ignores case; a null or unknown code selects en.
        currentLanguage = code != null && languages.containsKey(code.toLowerCase()) ? code.toLowerCase() : DEFAULT_LANGUAGE;
    }

    public Map<String, String> getAvailableLanguages() {
        Map<String, String> available = new TreeMap<>();
        // Each file's language-name supplies the display name, falling back to the code; TreeMap
        // sorts the result by code.
        languages.forEach((code, messages) -> available.put(code, messages.getString("language-name", code)));
        return available;
    }

    public String getCurrentLanguageName() {
        return getAvailableLanguages().getOrDefault(currentLanguage, currentLanguage);
    }

    public String getMessage(String key) {
        return getMessage(key, Map.of());
    }

    public String getMessage(String key, Map<String, String> placeholders) {
        YamlConfiguration messages = languages.get(currentLanguage);
        String message = messages == null ? null : messages.getString(key);
        // Returning the key keeps a missing message visible instead of failing.
        if (message == null) return key;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        // Colour codes are translated after substitution, so & inside placeholder values is
        // translated too. Example: &aDone {done}/{total} with 12 and 25 becomes §aDone 12/25.
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
