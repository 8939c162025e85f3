/*
 * Bridges Scheduler.runAtChunk to a CompletableFuture: getChunkAt runs wherever runAtChunk sends
 * it (the chunk's region on Folia, the global scheduler otherwise), and the future completes there
 * with the chunk or exceptionally with whatever was thrown.
 */
package cm.chunkManager.utils;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class ChunkUtils {

    private ChunkUtils() {
    }

    /** Loads (or generates) the chunk on its own thread and completes with it. */
    public static CompletableFuture<Chunk> getChunkAtAsync(World world, int x, int z, Plugin plugin) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        Scheduler.runAtChunk(plugin, world, x, z, () -> {
            try {
                future.complete(world.getChunkAt(x, z));
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }
}
