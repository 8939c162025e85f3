/*
 * Base class for the plug-in tests. boot starts a server in a per-test temporary folder with two
 * worlds, the WorldGuard, dynmap and BlueMap plug-ins and ChunkManager, and sets the server and
 * plugin fields the helpers rely on, so it must be called first. Commands are dispatched as a
 * player or the console, and their replies are captured by ticking until output settles; the
 * server is shut down after each test.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Boots the stand-in server with the real plug-in, as the example does. */
public abstract class PluginTest {

    /**
     * A shutdown followed by another boot in the same test reuses this folder, which the freeze
     * test relies on to keep frozen chunks across a restart.
     */
    @TempDir
    protected File dir;
    protected Server server;
    protected ChunkManager plugin;

    protected void boot() {
        boot("");
    }

    protected void boot(String configYaml) {
        try {
            if (!configYaml.isEmpty()) {
                File config = new File(dir, "plugins/ChunkManager/config.yml");
                config.getParentFile().mkdirs();
                Files.writeString(config.toPath(), configYaml, StandardCharsets.UTF_8);
            }
            server = new Server(dir);
            server.addWorld("world");
            server.addWorld("world_nether");
            // The three dependency plug-ins are enabled before ChunkManager and after both worlds
            // exist, so all of them are already present when ChunkManager enables.
            for (PluginDescriptionFile description : List.of(
                    new PluginDescriptionFile("WorldGuard", "7.0.9", "com.sk89q.worldguard.bukkit.WorldGuardPlugin"),
                    new PluginDescriptionFile("dynmap", "3.7", "org.dynmap.bukkit.DynmapPlugin"),
                    new PluginDescriptionFile("BlueMap", "3.20", "de.bluecolored.bluemap.bukkit.BlueMapPlugin"),
                    new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml")))) {
                server.getPluginManager().enablePlugin(server.loadPlugin(description));
            }
            plugin = (ChunkManager) server.getPluginManager().getPlugin("ChunkManager");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterEach
    void shutdown() {
        if (server != null) server.shutdown();
    }

    protected Player join(String name) {
        // Name-based UUIDs give a name the same UUID across boots. The player spawns in the middle
        // of chunk (0, 0).
        return server.addPlayer(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)),
                new Location(server.getWorld("world"), 8, 64, 8));
    }

    protected List<String> console(String line) {
        return capture(server.getConsoleSender().getMessages(), () -> server.dispatchCommand(server.getConsoleSender(), line));
    }

    protected List<String> as(Player player, String line) {
        return capture(player.getMessages(), () -> server.dispatchCommand(player, line));
    }

    /**
     * Ticks in 5 ms steps until the message count has stayed the same for 20 rounds in a row, or
     * until 1000 rounds pass, so replies sent on later ticks are caught. Only lines added since
     * the start are returned, copied because subList is a view.
     */
    private List<String> capture(List<String> messages, Runnable action) {
        int start = messages.size();
        action.run();
        int seen = -1;
        for (int quiet = 0, i = 0; quiet < 20 && i < 1000; i++) {
            tick(1);
            sleep();
            quiet = messages.size() == seen ? quiet + 1 : 0;
            seen = messages.size();
        }
        return new ArrayList<>(messages.subList(start, messages.size()));
    }

    protected void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /**
     * Polls before each tick, for at most 1000 rounds of one tick and a 5 ms sleep, then fails the
     * test.
     */
    protected void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) return;
            tick(1);
            sleep();
        }
        fail("condition not met");
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
