/*
 * Shows the cost tracker's top chunks as area markers in Dynmap, calling Dynmap only through
 * reflection. The constructor looks up the marker API once, then reuses or creates the set with id
 * SET_ID; available is true only if a set was obtained. refresh first deletes the markers created
 * last time, whose ids are kept in activeMarkers, then adds one square area per chunk, coloured by
 * its score relative to the highest score in the list.
 */
package cm.chunkManager.hooks;

import cm.chunkManager.components.ChunkCostTracker;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Pushes the top-N costly chunks to Dynmap as area markers.
 * All Dynmap calls are routed through reflection.
 */
public class DynmapBridge {

    private static final String SET_ID = "chunkmanager.hotchunks";
    private final JavaPlugin plugin;

    private boolean available;
    private Object  markerApi;
    private Object  markerSet;
    private final Set<String> activeMarkers = new HashSet<>();

    public DynmapBridge(JavaPlugin plugin) {
        this.plugin = plugin;
        init();
    }

    private void init() {
        try {
            Plugin dynmap = Bukkit.getPluginManager().getPlugin("dynmap");
            // Dynmap must already be enabled when this bridge is built; otherwise available stays
            // false and this bridge never retries.
            if (dynmap == null || !dynmap.isEnabled()) return;

            Method getApi = dynmap.getClass().getMethod("getMarkerAPI");
            markerApi = getApi.invoke(dynmap);
            if (markerApi == null) return;

            Method getSet = markerApi.getClass().getMethod("getMarkerSet", String.class);
            Object existing = getSet.invoke(markerApi, SET_ID);
            // An existing set with this id is reused, so one set is shared across reloads.
            if (existing != null) {
                markerSet = existing;
            } else {
                Method create = markerApi.getClass().getMethod("createMarkerSet",
                        String.class, String.class, Set.class, boolean.class);
                markerSet = create.invoke(markerApi, SET_ID, "Hot Chunks", null, false);
            }
            available = markerSet != null;
            if (available) plugin.getLogger().info("Dynmap hot-chunk overlay ready.");
        } catch (Throwable t) {
            plugin.getLogger().warning("Dynmap hook disabled: " + t.getMessage());
            available = false;
        }
    }

    public boolean isAvailable() { return available; }

    /** Refresh the overlay from a fresh top-N list. */
    public void refresh(List<ChunkCostTracker.ChunkCost> top) {
        if (!available) return;
        try {
            // Clearing first lets ids start again at 0 without clashing with markers from the last
            // refresh.
            clear();
            double max = 0.0;
            for (ChunkCostTracker.ChunkCost c : top) if (c.costScore > max) max = c.costScore;
            // Guards the division below; an empty or all-zero list uses 1, so every ratio is 0.
            if (max <= 0) max = 1.0;

            Method createArea = markerSet.getClass().getMethod("createAreaMarker",
                    String.class, String.class, boolean.class, String.class,
                    double[].class, double[].class, boolean.class);

            int i = 0;
            for (ChunkCostTracker.ChunkCost c : top) {
                int bx = c.x << 4;
                int bz = c.z << 4;
                // The four corners trace the 16x16 chunk square in order; chunk (1, 2) gives x 16
                // to 32 and z 32 to 48.
                double[] xs = new double[]{bx, bx + 16, bx + 16, bx};
                double[] zs = new double[]{bz, bz, bz + 16, bz + 16};
                String id = SET_ID + "." + i++;
                String label = "Cost " + (int) c.costScore + " [" + c.x + "," + c.z + "]";
                // The world name from the tracker is passed as the marker's world; a null result
                // means no marker was made, so its id is not recorded.
                Object area = createArea.invoke(markerSet, id, label, false, c.worldName, xs, zs, false);
                if (area != null) {
                    int color = colorFor(c.costScore / max);
                    Method fillStyle = area.getClass().getMethod("setFillStyle", double.class, int.class);
                    fillStyle.invoke(area, 0.35, color);
                    Method lineStyle = area.getClass().getMethod("setLineStyle", int.class, double.class, int.class);
                    lineStyle.invoke(area, 1, 0.8, color);
                    activeMarkers.add(id);
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("Dynmap refresh failed: " + t.getMessage());
        }
    }

    public void clear() {
        if (!available) return;
        try {
            // If the lookup or a delete throws, the rest of this pass is skipped, but the id list
            // is still emptied below.
            Method getMarker = markerSet.getClass().getMethod("findAreaMarker", String.class);
            for (String id : activeMarkers) {
                Object m = getMarker.invoke(markerSet, id);
                if (m != null) {
                    m.getClass().getMethod("deleteMarker").invoke(m);
                }
            }
        } catch (Throwable ignored) {
        }
        activeMarkers.clear();
    }

    private int colorFor(double ratio) {
        // Same gradient as the BlueMap overlay: a ratio of 1 gives 0xFF0000 and 0 gives 0x00C800.
        ratio = Math.max(0.0, Math.min(1.0, ratio));
        int r = (int) (255 * ratio);
        int g = (int) (200 * (1.0 - ratio));
        return (r << 16) | (g << 8);
    }

    public void shutdown() {
        clear();
    }
}
