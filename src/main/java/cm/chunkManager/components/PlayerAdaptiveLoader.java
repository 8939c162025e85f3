/*
 * Turns a player's ping, and whether the player is on Bedrock, into a chunk radius modifier of
 * zero or below, and caches it by UUID. getRadiusModifier serves the cached value and computes one
 * only on first use, so a new ping counts only after updatePlayer runs again. onPlayerQuit drops
 * the entry.
 */
package cm.chunkManager.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerAdaptiveLoader {

    private final JavaPlugin plugin;
    private final int pingLow;
    private final int pingMed;
    private final int pingHigh;
    private final int geyserReduction;
    /**
     * Last computed modifier per player, kept until updatePlayer replaces it or the player quits.
     */
    private final Map<UUID, Integer> modifiers = new ConcurrentHashMap<>();
    private volatile boolean enabled;

    public PlayerAdaptiveLoader(JavaPlugin plugin, int pingLow, int pingMed, int pingHigh, int geyserReduction) {
        this.plugin = plugin;
        this.pingLow = pingLow;
        this.pingMed = pingMed;
        this.pingHigh = pingHigh;
        this.geyserReduction = geyserReduction;
    }

    public int updatePlayer(Player player) {
        int ping = player.getPing();
        // Ping bands map to 0, -1, -2 or -3, and each bound is inclusive. With thresholds
        // 50/100/200, a ping of 150 gives -2 and a ping of 250 gives -3.
        int modifier = ping <= pingLow ? 0 : ping <= pingMed ? -1 : ping <= pingHigh ? -2 : -3;
        // Bedrock players get a further cut when auto-detect is on (default true); with a
        // reduction of 1, the 150 ms player above ends at -3.
        if (plugin.getConfig().getBoolean("geyser.auto-detect", true) && isBedrockPlayer(player)) {
            modifier -= geyserReduction;
        }
        modifiers.put(player.getUniqueId(), modifier);
        return modifier;
    }

    public int getRadiusModifier(Player player) {
        Integer modifier = modifiers.get(player.getUniqueId());
        // A miss computes and stores the modifier, so the first call for a player also fills the
        // map.
        return modifier != null ? modifier : updatePlayer(player);
    }

    /** Floodgate gives Bedrock players a UUID whose most significant bits are 0. */
    public boolean isBedrockPlayer(Player player) {
        return player.getUniqueId().getMostSignificantBits() == 0;
    }

    public void onPlayerQuit(UUID uuid) {
        modifiers.remove(uuid);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
