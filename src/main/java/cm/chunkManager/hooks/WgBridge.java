/*
 * Finds the chunks covered by a world's WorldGuard regions purely through reflection: call invokes
 * instance methods found by name and argument count, and axis reads vector coordinates.
 * getRegionChunks walks from the WorldGuard instance to the world's region manager, filters the
 * regions and expands each bounding box into chunk keys. Any exception or error is logged, and the
 * chunks gathered up to that point are returned.
 */
package cm.chunkManager.hooks;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** WorldGuard 7 regions, reached through reflection. */
public final class WgBridge {

    private WgBridge() {
    }

    public static boolean isAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled("WorldGuard");
    }

    /** Packed keys {@code (cx << 32) | (cz & 0xffffffffL)} of the chunks under the world's regions. */
    public static Set<Long> getRegionChunks(World world, List<String> whitelist) {
        if (!isAvailable()) return Collections.emptySet();
        Set<Long> chunks = new HashSet<>();
        try {
            Object wg = Class.forName("com.sk89q.worldguard.WorldGuard").getMethod("getInstance").invoke(null);
            Object container = call(call(wg, "getPlatform"), "getRegionContainer");
            Object weWorld = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter").getMethod("adapt", World.class).invoke(null, world);
            Object manager = call(container, "get", weWorld);
            if (manager == null) return chunks;
            for (Object region : ((Map<?, ?>) call(manager, "getRegions")).values()) {
                String id = (String) call(region, "getId");
                // The global region never counts. A null or empty whitelist admits every other
                // region; otherwise the id must equal an entry, ignoring case.
                if ("__global__".equalsIgnoreCase(id)
                        || (whitelist != null && !whitelist.isEmpty() && whitelist.stream().noneMatch(id::equalsIgnoreCase))) continue;
                Object min = call(region, "getMinimumPoint");
                Object max = call(region, "getMaximumPoint");
                if (min == null || max == null) continue;
                // Shifting right by 4 floors to chunk coordinates, negatives included: x from -17
                // to 15 gives chunks -2 through 0.
                for (int cx = axis(min, "x") >> 4; cx <= axis(max, "x") >> 4; cx++) {
                    for (int cz = axis(min, "z") >> 4; cz <= axis(max, "z") >> 4; cz++) {
                        // Masking cz to its low 32 bits stops a negative value's sign extension
                        // from overwriting cx in the high half.
                        chunks.add(((long) cx << 32) | (cz & 0xffffffffL));
                    }
                }
            }
        } catch (Throwable t) {
            Bukkit.getLogger().warning("WorldGuard region lookup failed: " + t);
        }
        return chunks;
    }

    /**
     * Argument types are not checked, so among overloads of equal arity the first in getMethods
     * order is invoked.
     */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }

    private static int axis(Object vector, String axis) throws ReflectiveOperationException {
        try {
            return (Integer) vector.getClass().getMethod(axis).invoke(vector);
        } catch (NoSuchMethodException e) {
            return (Integer) vector.getClass().getMethod("get" + axis.toUpperCase()).invoke(vector);
        }
    }
}
