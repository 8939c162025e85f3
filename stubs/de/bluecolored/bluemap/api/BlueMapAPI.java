// Stand-in for BlueMap's BlueMapAPI: enable/disable listeners (kept per stand-in server), worlds by Bukkit world or id.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.World;

public class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE = new CopyOnWriteArrayList<>(), DISABLE = new CopyOnWriteArrayList<>();
    private static volatile BlueMapAPI instance;
    private static Object server;
    private final Map<String, BlueMapWorld> worlds;

    public BlueMapAPI(Collection<String> worldIds) {
        worlds = worldIds.stream().collect(Collectors.toMap(id -> id, BlueMapWorld::new));
    }

    public static Optional<BlueMapAPI> getInstance() { return Optional.ofNullable(instance); }

    public static synchronized void onEnable(Consumer<BlueMapAPI> listener) {
        sameServer();
        ENABLE.add(listener);
        if (instance != null) listener.accept(instance);
    }

    public static synchronized void onDisable(Consumer<BlueMapAPI> listener) {
        sameServer();
        DISABLE.add(listener);
    }

    /**
     * Resets the instance and the listeners when the Bukkit server changes; BlueMap's API has no
     * such reset.
     */
    private static void sameServer() {
        if (server == Bukkit.getServer()) return;
        server = Bukkit.getServer();
        instance = null;
        ENABLE.clear();
        DISABLE.clear();
    }

    /**
     * Overwrites any current instance; BlueMap's registerInstance returns false and keeps the
     * existing one.
     */
    public static synchronized void registerInstance(BlueMapAPI api) {
        sameServer();
        instance = api;
        ENABLE.forEach(l -> l.accept(api));
    }

    public static synchronized void unregisterInstance() {
        if (instance != null) DISABLE.forEach(l -> l.accept(instance));
        instance = null;
    }

    public Collection<BlueMapWorld> getWorlds() { return worlds.values(); }

    public Optional<BlueMapWorld> getWorld(Object world) {
        return Optional.ofNullable(worlds.get(world instanceof World w ? w.getName() : String.valueOf(world)));
    }
}
