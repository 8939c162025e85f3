/*
 * Declares the operations ChunkManager offers to other plug-ins: reading and changing the loading
 * radius, maintenance mode and per-player radii, reading performance figures and world statistics,
 * and triggering chunk optimization, garbage collection and a configuration reload.
 */
package cm.chunkManager.api;

import cm.chunkManager.components.PerformanceMonitor;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * What other plug-ins may call on ChunkManager, reached through the plug-in instance.
 */
public interface ChunkManagerAPI {

    int getCurrentRadius();

    boolean isMaintenanceMode();

    void setMaintenanceMode(boolean enabled);

    void setPlayerRadius(Player player, int radius);

    int getPlayerRadius(Player player);

    /**
     * Statistics come back as a CompletableFuture, so callers join it or attach a callback instead
     * of reading a value directly.
     */
    CompletableFuture<PerformanceMonitor.WorldStatistics> getWorldStatistics(World world);

    Map<String, String> getPerformanceInfo();

    void forceChunkOptimization();

    void forceGarbageCollection();

    void reloadConfiguration();

    int getLoadedChunksCount();

    int getQueuedChunksCount();

    double getAverageTickTime();

    double getMemoryUsagePercentage();

    boolean isWorldBlacklisted(World world);

    boolean isBedrockPlayer(Player player);

    double getCurrentTps();
}
