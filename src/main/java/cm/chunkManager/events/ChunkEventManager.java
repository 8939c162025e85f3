/*
 * Passes chunk events, inside this process, to callbacks registered per event type. Each load
 * fires two events in a fixed order. A listener that throws is logged, and the rest still run.
 */
package cm.chunkManager.events;

import cm.chunkManager.ChunkManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;

/** The plug-in's own chunk events, for its components and other plug-ins. */
public class ChunkEventManager {

    /**
     * For any one load, PRE_LOAD and CACHE_HIT exclude each other, and whichever fires comes
     * before LOAD.
     */
    public enum ChunkEventType { PRE_LOAD, CACHE_HIT, LOAD, UNLOAD, OPTIMIZATION_START }

    public static class ChunkEvent {
        public final ChunkEventType type;
        public final Chunk chunk;
        public final boolean newChunk;
        public final Player player;

        public ChunkEvent(ChunkEventType type, Chunk chunk, boolean newChunk, Player player) {
            this.type = type;
            this.chunk = chunk;
            this.newChunk = newChunk;
            this.player = player;
        }
    }

    /**
     * UNLOAD event that also carries why the chunk went; it is never new and has no player.
     */
    public static class ChunkUnloadEvent extends ChunkEvent {
        public enum UnloadReason { AUTOMATIC, MANUAL }

        public final UnloadReason reason;

        public ChunkUnloadEvent(Chunk chunk, UnloadReason reason) {
            super(ChunkEventType.UNLOAD, chunk, false, null);
            this.reason = reason;
        }
    }

    private final ChunkManager plugin;
    /**
     * Lists are copy-on-write, so registering a listener while an event is being fired does not
     * disturb the loop in progress.
     */
    private final Map<ChunkEventType, List<Consumer<ChunkEvent>>> listeners = new ConcurrentHashMap<>();

    public ChunkEventManager(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public void registerListener(ChunkEventType type, Consumer<ChunkEvent> listener) {
        // The same listener registered twice is called twice.
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void fireLoadEvent(Chunk chunk, boolean isNew, Player player) {
        // Cache state is read when the event fires: CACHE_HIT if the chunk cache holds the chunk,
        // PRE_LOAD otherwise.
        boolean cached = plugin.getChunkCache().isCached(chunk);
        fire(new ChunkEvent(cached ? ChunkEventType.CACHE_HIT : ChunkEventType.PRE_LOAD, chunk, isNew, player));
        fire(new ChunkEvent(ChunkEventType.LOAD, chunk, isNew, player));
    }

    public void fireUnloadEvent(Chunk chunk, ChunkUnloadEvent.UnloadReason reason) {
        fire(new ChunkUnloadEvent(chunk, reason));
    }

    public void fireOptimizationStart() {
        // Has no chunk and no player, so listeners for this type must accept a null chunk.
        fire(new ChunkEvent(ChunkEventType.OPTIMIZATION_START, null, false, null));
    }

    private void fire(ChunkEvent event) {
        // A type with no listeners falls back to an empty list.
        for (Consumer<ChunkEvent> listener : listeners.getOrDefault(event.type, List.of())) {
            try {
                listener.accept(event);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Chunk event listener failed on " + event.type, e);
            }
        }
    }
}
