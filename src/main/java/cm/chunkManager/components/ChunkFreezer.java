/*
 * Keeps a set of frozen chunk keys, mirrors it to frozen.yml under the key frozen, and asks the
 * server to force-load or release each chunk on that chunk's own thread. The constructor reloads
 * the saved list and applies force-loading again, so frozen chunks survive restarts. freeze and
 * unfreeze report whether the set actually changed and save only in that case. clear releases
 * every entry and saves once.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Frozen chunks stay force-loaded; the set lives in frozen.yml. */
public class ChunkFreezer {

    private final JavaPlugin plugin;
    private final File file;
    private final Set<String> frozen = ConcurrentHashMap.newKeySet();

    public ChunkFreezer(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "frozen.yml");
        // A missing file loads as an empty configuration, so the set starts empty.
        frozen.addAll(YamlConfiguration.loadConfiguration(file).getStringList("frozen"));
        frozen.forEach(key -> force(key, true));
    }

    public boolean freeze(String world, int x, int z) {
        return change(ChunkCache.key(world, x, z), true);
    }

    public boolean unfreeze(String world, int x, int z) {
        return change(ChunkCache.key(world, x, z), false);
    }

    public boolean isFrozen(String world, int x, int z) {
        return frozen.contains(ChunkCache.key(world, x, z));
    }

    public Set<String> getFrozenChunks() {
        // Returns a sorted copy, so callers can iterate or modify it without touching the live
        // set.
        return new TreeSet<>(frozen);
    }

    public int clear() {
        Set<String> keys = getFrozenChunks();
        // Works from a snapshot, so entries added meanwhile are neither removed nor released.
        frozen.removeAll(keys);
        keys.forEach(key -> force(key, false));
        save();
        return keys.size();
    }

    private boolean change(String key, boolean on) {
        // add returns false for a chunk that is already frozen and remove returns false for one
        // that is not; in either case nothing is forced or saved.
        if (on ? !frozen.add(key) : !frozen.remove(key)) return false;
        force(key, on);
        save();
        return true;
    }

    private void force(String key, boolean on) {
        String[] parts = key.split(";");
        // Entries that do not split into exactly three parts, or whose world is not loaded, are
        // skipped without a message and stay in the set.
        World world = parts.length == 3 ? Bukkit.getWorld(parts[0]) : null;
        if (world == null) return;
        try {
            int x = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);
            Scheduler.runAtChunk(plugin, world, x, z, () -> world.setChunkForceLoaded(x, z, on));
        } catch (NumberFormatException e) {
            // Only malformed coordinates are logged; the entry stays in the set and in the file.
            plugin.getLogger().warning("Bad frozen chunk entry: " + key);
        }
    }

    /**
     * synchronized so that two saves never write the file at the same time.
     */
    private synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("frozen", new ArrayList<>(getFrozenChunks()));
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save frozen.yml: " + e.getMessage());
        }
    }
}
