/*
 * Tracks three independent collections of chunks: a size-bounded, access-ordered map from chunk
 * key to the time the key was added, a set of keys to keep loaded, and a FIFO queue of Chunk
 * objects. The world;x;z key built here is shared with the other components, and ChunkFreezer
 * splits it back apart on ';'. A timestamp counts as valid for expirationMs after it is added.
 */
package cm.chunkManager.components;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Chunk;
import org.bukkit.plugin.java.JavaPlugin;

/** Recently unloaded chunks (LRU with expiry), chunks to keep loaded, and chunks queued to load again. */
public class ChunkCache {

    private final long expirationMs;
    private final Map<String, Long> cache;
    private final Set<String> keepLoaded = ConcurrentHashMap.newKeySet();
    private final Queue<Chunk> queue = new ConcurrentLinkedQueue<>();

    public ChunkCache(JavaPlugin plugin, int maxSize, long expirationMs) {
        this.expirationMs = expirationMs;
        // Access order (true) makes each get in isCached count as a use, so removeEldestEntry
        // drops the least recently used key once the size exceeds maxSize; the stored timestamp
        // itself is not refreshed by a get.
        this.cache = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                return size() > maxSize;
            }
        });
    }

    static String key(Chunk chunk) {
        return key(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }

    static String key(String world, int x, int z) {
        return world + ";" + x + ";" + z;
    }

    public void addToCache(Chunk chunk) {
        cache.put(key(chunk), System.currentTimeMillis());
    }

    public boolean isCached(Chunk chunk) {
        Long time = cache.get(key(chunk));
        // Uses <= here and > in cleanExpiredCache, so an entry is either still valid or removable,
        // never both.
        return time != null && System.currentTimeMillis() - time <= expirationMs;
    }

    public void cleanExpiredCache() {
        long now = System.currentTimeMillis();
        // Iterating a view of a synchronizedMap needs a manual lock on the map itself; without it
        // a concurrent put could break the removal.
        synchronized (cache) {
            cache.values().removeIf(time -> now - time > expirationMs);
        }
    }

    public void addToKeepLoaded(Chunk chunk) {
        keepLoaded.add(key(chunk));
    }

    public boolean shouldKeepLoaded(Chunk chunk) {
        return keepLoaded.contains(key(chunk));
    }

    public void removeFromKeepLoaded(Chunk chunk) {
        keepLoaded.remove(key(chunk));
    }

    public int getKeepLoadedSize() {
        return keepLoaded.size();
    }

    public void addToQueue(Chunk chunk) {
        // contains walks the whole queue and relies on Chunk equality to skip a chunk that is
        // already queued.
        if (!queue.contains(chunk)) queue.add(chunk);
    }

    public Chunk pollFromQueue() {
        return queue.poll();
    }

    public boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    public int getQueueSize() {
        return queue.size();
    }

    public void clearAll() {
        cache.clear();
        keepLoaded.clear();
        queue.clear();
    }
}
