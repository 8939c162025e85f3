/*
 * Draws the cost tracker's top chunks on BlueMap maps, calling BlueMap only through reflection.
 * The constructor registers onEnable and onDisable callbacks with BlueMapAPI; the enable callback
 * stores the API in apiRef and replays any snapshot saved in pendingTop, and the disable callback
 * clears it. refresh either saves the list as pending when no API is held, or removes the previous
 * marker set from all maps and builds one new set per world. That set holds one extruded rectangle
 * per chunk and is put on every map of that world. clear, which shutdown also uses, removes the
 * set id from every map.
 */
package cm.chunkManager.hooks;

import cm.chunkManager.components.ChunkCostTracker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * BlueMap hot-chunk overlay, accessed through reflection.
 *
 * <p>When BlueMap is present, this bridge:
 *  1. Takes the cost tracker's top-N chunks
 *  2. Builds a {@code MarkerSet} per world and puts it under
 *     "chunkmanager.hotchunks" on every map of that world.
 *  3. Each marker is a 16x16 rectangle over the chunk, extruded 64 blocks up
 *     from the world's minimum height and coloured by cost (green → red).
 */
public class BluemapBridge {

    private static final String SET_ID = "chunkmanager.hotchunks";

    private final JavaPlugin plugin;
    /**
     * Holds the BlueMapAPI instance between the enable and disable callbacks, and null otherwise;
     * the callbacks and refresh may run on different threads.
     */
    private final AtomicReference<Object> apiRef = new AtomicReference<>();
    private volatile boolean available;
    // latest snapshot to push as soon as API becomes ready
    private List<ChunkCostTracker.ChunkCost> pendingTop;

    public BluemapBridge(JavaPlugin plugin) {
        this.plugin = plugin;
        init();
    }

    private void init() {
        try {
            Plugin bluemap = Bukkit.getPluginManager().getPlugin("BlueMap");
            // Without the BlueMap plugin, no callback is registered and the API stays null, so
            // refresh only stores its list as pending.
            if (bluemap == null) return;

            Class<?> apiClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            // BlueMapAPI.onEnable(Consumer<BlueMapAPI>) static method
            Method onEnable = apiClass.getMethod("onEnable", Consumer.class);
            // Runs when BlueMap's API becomes ready, and pushes the latest snapshot saved before
            // that point, once.
            Consumer<Object> enableCb = api -> {
                apiRef.set(api);
                available = true;
                plugin.getLogger().info("BlueMap hot-chunk overlay ready.");
                if (pendingTop != null) {
                    refresh(pendingTop);
                    pendingTop = null;
                }
            };
            // onEnable is static, so it is invoked with a null receiver.
            onEnable.invoke(null, enableCb);

            Method onDisable = apiClass.getMethod("onDisable", Consumer.class);
            Consumer<Object> disableCb = api -> {
                available = false;
                apiRef.set(null);
            };
            onDisable.invoke(null, disableCb);
        } catch (Throwable t) {
            plugin.getLogger().warning("BlueMap hook disabled: " + t.getMessage());
            available = false;
        }
    }

    public boolean isAvailable() {
        return available && apiRef.get() != null;
    }

    /** Push the current top-N to BlueMap. Builds a "Hot Chunks" marker set per world and puts it on each map. */
    @SuppressWarnings("unchecked")
    public void refresh(List<ChunkCostTracker.ChunkCost> top) {
        Object api = apiRef.get();
        // Only the most recent list is kept; each earlier pending list is replaced.
        if (api == null) {
            pendingTop = top;
            return;
        }
        // The old set is removed first, so a world that has no hot chunks in this list ends up
        // with no set on its maps.
        clear();
        try {
            Class<?> shapeClass = Class.forName("de.bluecolored.bluemap.api.math.Shape");
            Class<?> colorClass = Class.forName("de.bluecolored.bluemap.api.math.Color");
            Class<?> markerSetClass = Class.forName("de.bluecolored.bluemap.api.markers.MarkerSet");
            Class<?> extrudeClass = Class.forName("de.bluecolored.bluemap.api.markers.ExtrudeMarker");

            Method shapeCreateRect = shapeClass.getMethod("createRect", double.class, double.class, double.class, double.class);
            Method msBuilder = markerSetClass.getMethod("builder");
            Method extrudeBuilder = extrudeClass.getMethod("builder");

            double max = 0.0;
            for (ChunkCostTracker.ChunkCost c : top) if (c.costScore > max) max = c.costScore;
            // An empty list or all-zero scores would give max 0; using 1 keeps the ratio finite,
            // so a score of 0 maps to pure green.
            if (max <= 0) max = 1.0;

            // group by world name
            Map<String, List<ChunkCostTracker.ChunkCost>> byWorld = new HashMap<>();
            for (ChunkCostTracker.ChunkCost c : top) byWorld.computeIfAbsent(c.worldName, k -> new ArrayList<>()).add(c);

            // getWorld takes the Bukkit World and returns an Optional; a result that is not an
            // Optional, or an empty one, skips the world.
            Method getWorld = api.getClass().getMethod("getWorld", Object.class);

            for (Map.Entry<String, List<ChunkCostTracker.ChunkCost>> e : byWorld.entrySet()) {
                World w = Bukkit.getWorld(e.getKey());
                if (w == null) continue;
                Object bmWorldOpt = getWorld.invoke(api, w);
                if (!(bmWorldOpt instanceof Optional)) continue;
                Object bmWorld = ((Optional<?>) bmWorldOpt).orElse(null);
                if (bmWorld == null) continue;

                Object msb = msBuilder.invoke(null);
                // optional builder settings; failures are ignored
                Class<?> msbClass = msb.getClass();
                // tryCall and tryCallBool ignore builder options that the loaded API does not
                // offer.
                tryCall(msbClass, msb, "label", String.class, "Hot Chunks");
                tryCallBool(msbClass, msb, "toggleable", true);
                tryCallBool(msbClass, msb, "defaultHidden", false);

                Object markerSet = msbClass.getMethod("build").invoke(msb);
                Object markerMap = markerSetClass.getMethod("getMarkers").invoke(markerSet);

                // Marker ids restart at 0 for each world, so they are unique only within one
                // world's set, for example "chunkmanager.hotchunks.0".
                int i = 0;
                for (ChunkCostTracker.ChunkCost c : e.getValue()) {
                    // Chunk coordinates become block coordinates: chunk x=-2 gives bx=-32 and a
                    // rectangle from -32 to -16.
                    int bx = c.x << 4;
                    int bz = c.z << 4;
                    Object shape = shapeCreateRect.invoke(null,
                            (double) bx, (double) bz, (double) (bx + 16), (double) (bz + 16));

                    int rgb = colorFor(c.costScore / max);
                    // The fill and outline share one colour, with alpha 0.35 for the fill and 0.9
                    // for the outline.
                    Object fill = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                            .newInstance((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 0.35f);
                    Object line = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                            .newInstance((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 0.9f);

                    Object mb = extrudeBuilder.invoke(null);
                    Class<?> mbClass = mb.getClass();
                    tryCall(mbClass, mb, "label", String.class, "Cost " + (int) c.costScore);
                    // The marker spans 64 blocks up from the world floor; a minimum height of -64
                    // gives -64 to 0.
                    mbClass.getMethod("shape", shapeClass, float.class, float.class).invoke(mb, shape,
                            (float) w.getMinHeight(), (float) (w.getMinHeight() + 64));
                    mbClass.getMethod("fillColor", colorClass).invoke(mb, fill);
                    mbClass.getMethod("lineColor", colorClass).invoke(mb, line);
                    tryCallBool(mbClass, mb, "depthTestEnabled", false);

                    Object marker = mbClass.getMethod("build").invoke(mb);
                    markerMap.getClass().getMethod("put", Object.class, Object.class)
                            .invoke(markerMap, SET_ID + "." + i++, marker);
                }

                // attach the set to every map in this world
                Iterable<?> maps = (Iterable<?>) bmWorld.getClass().getMethod("getMaps").invoke(bmWorld);
                // The same MarkerSet object is put on every map of this world under SET_ID,
                // replacing any set stored there before.
                for (Object map : maps) {
                    Object sets = map.getClass().getMethod("getMarkerSets").invoke(map);
                    sets.getClass().getMethod("put", Object.class, Object.class).invoke(sets, SET_ID, markerSet);
                }
            }
        } catch (Throwable t) {
            // One failure stops the loop, so worlds not yet handled get no markers in this pass.
            plugin.getLogger().warning("BlueMap refresh failed: " + t.getMessage());
        }
    }

    /**
     * Any reflection failure is swallowed, so an option missing from the builder does not stop the
     * marker.
     */
    private void tryCall(Class<?> cls, Object instance, String name, Class<?> argType, Object arg) {
        try {
            cls.getMethod(name, argType).invoke(instance, arg);
        } catch (Throwable ignored) {}
    }

    private void tryCallBool(Class<?> cls, Object instance, String name, boolean value) {
        try {
            // getMethod matches exact parameter types, so the boxed Boolean signature is tried
            // first and the primitive boolean one is the fallback.
            cls.getMethod(name, Boolean.class).invoke(instance, value);
        } catch (Throwable t1) {
            try {
                cls.getMethod(name, boolean.class).invoke(instance, value);
            } catch (Throwable ignored) {}
        }
    }

    /** Clear the marker set from all BlueMap maps. */
    public void clear() {
        Object api = apiRef.get();
        // With no API, nothing is held on any map to remove.
        if (api == null) return;
        try {
            Iterable<?> worlds = (Iterable<?>) api.getClass().getMethod("getWorlds").invoke(api);
            for (Object w : worlds) {
                Iterable<?> maps = (Iterable<?>) w.getClass().getMethod("getMaps").invoke(w);
                for (Object map : maps) {
                    Object sets = map.getClass().getMethod("getMarkerSets").invoke(map);
                    // Every map of every BlueMap world loses the set with this id; any error ends
                    // the pass silently.
                    sets.getClass().getMethod("remove", Object.class).invoke(sets, SET_ID);
                }
            }
        } catch (Throwable ignored) {}
    }

    private int colorFor(double ratio) {
        // The ratio is clamped to [0, 1]; red rises to 255 while green falls from 200 and blue
        // stays 0, so 0.5 gives r=127, g=100, which is 0x7F6400.
        ratio = Math.max(0.0, Math.min(1.0, ratio));
        int r = (int) (255 * ratio);
        int g = (int) (200 * (1.0 - ratio));
        return (r << 16) | (g << 8);
    }

    public void shutdown() {
        clear();
    }
}
