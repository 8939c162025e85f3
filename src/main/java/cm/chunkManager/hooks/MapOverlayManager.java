/*
 * Connects the chunk cost tracker to the Dynmap and BlueMap bridges. Enabling creates whichever
 * bridges are missing, and disabling shuts them down and drops them. refresh pulls the top chunks
 * from the tracker and passes that same list to each bridge that reports itself available.
 */
package cm.chunkManager.hooks;

import cm.chunkManager.components.ChunkCostTracker;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Glue between {@link ChunkCostTracker} and the present map hooks
 * (Dynmap and BlueMap).
 */
public class MapOverlayManager {

    private final JavaPlugin plugin;
    private final ChunkCostTracker costTracker;
    private DynmapBridge  dynmap;
    private BluemapBridge bluemap;
    private boolean enabled;
    private int topCount;

    public MapOverlayManager(JavaPlugin plugin, ChunkCostTracker costTracker,
                             boolean enabled, int topCount) {
        this.plugin      = plugin;
        this.costTracker = costTracker;
        this.enabled     = enabled;
        // Values of 0 or below become 1, so getTopChunks is never asked for a negative count.
        this.topCount    = Math.max(1, topCount);
        if (enabled) start();
    }

    public void start() {
        // Bridges that already exist are kept, so calling start again does not repeat their setup.
        if (dynmap == null)  dynmap  = new DynmapBridge(plugin);
        if (bluemap == null) bluemap = new BluemapBridge(plugin);
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) start(); else shutdown();
    }

    public void setTopCount(int topCount) {
        this.topCount = Math.max(1, topCount);
    }

    public boolean isEnabled() { return enabled; }
    public boolean isAnyAvailable() {
        return (dynmap != null && dynmap.isAvailable()) || (bluemap != null && bluemap.isAvailable());
    }

    /** Pulls fresh top-N from the tracker and refreshes every available bridge. */
    public void refresh() {
        if (!enabled || costTracker == null || !costTracker.isEnabled()) return;
        List<ChunkCostTracker.ChunkCost> top = costTracker.getTopChunks(topCount);
        // An empty ranking returns early and leaves the markers from the last refresh on the maps.
        if (top.isEmpty()) return;
        if (dynmap  != null && dynmap.isAvailable())  dynmap.refresh(top);
        if (bluemap != null && bluemap.isAvailable()) bluemap.refresh(top);
    }

    public void shutdown() {
        // Setting the bridges to null makes the next start build fresh ones, which looks up both
        // plugins again.
        if (dynmap  != null) { dynmap.shutdown();  dynmap  = null; }
        if (bluemap != null) { bluemap.shutdown(); bluemap = null; }
    }
}
