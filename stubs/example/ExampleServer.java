// Stand-in server's main class: boots the stand-in Paper server with ChunkManager and reads console lines from stdin.
package example;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import de.bluecolored.bluemap.api.BlueMapAPI;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.dynmap.bukkit.DynmapPlugin;
import org.dynmap.markers.MarkerSet;

public final class ExampleServer {
    private static final String HELP = "Commands: <plug-in command>, tab <command...>, as <player> <command...>, "
            + "join <player> [ping] [bedrock], op|deop <player>, perm <player> <node>, move|tp|portal <player> <world> <x> <z>, "
            + "quit <player>, click <player> <slot> [right], summon <world> <type> <x> <z> [count], "
            + "setblock <world> <x> <y> <z> <material>, unload <world> <cx> <cz>, lag <ms>, look <player>, "
            + "region <world> <id> <x1> <z1> <x2> <z2>, markers, stop";
    private static Server server;

    public static void main(String[] args) throws Exception {
        server = new Server(new File("."));
        server.addWorld("world");
        server.addWorld("world_nether");
        server.setMessageListener((to, message) -> System.out.println("[to " + to + "] " + ChatColor.stripColor(message)));
        load(new PluginDescriptionFile("WorldGuard", "7.0.9", "com.sk89q.worldguard.bukkit.WorldGuardPlugin"));
        load(new PluginDescriptionFile("dynmap", "3.7", "org.dynmap.bukkit.DynmapPlugin"));
        load(new PluginDescriptionFile("BlueMap", "3.20", "de.bluecolored.bluemap.bukkit.BlueMapPlugin"));
        load(new PluginDescriptionFile(ExampleServer.class.getClassLoader().getResourceAsStream("plugin.yml")));
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add), "Console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Ready. " + HELP);
        while (true) {
            long start = System.currentTimeMillis();
            server.tick();
            String line = lines.poll();
            if (line != null && !line.isBlank()) {
                try {
                    run(line);
                } catch (RuntimeException e) {
                    System.out.println("Error: " + e + ". " + HELP);
                }
            }
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
    }

    private static void load(PluginDescriptionFile description) {
        server.getPluginManager().enablePlugin(server.loadPlugin(description));
    }

    private static void run(String line) {
        String[] a = line.strip().split(" +");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (a[0]) {
            case "tab" -> System.out.println("Completions: " + server.tabComplete(server.getConsoleSender(), rest));
            case "as" -> server.dispatchCommand(player(a[1]), rest.substring(rest.indexOf(' ') + 1));
            case "join" -> {
                Player p = server.getPlayer(a[1]);
                if (p == null) p = join(a[1], line.contains(" bedrock"));
                if (a.length > 2 && !a[2].equals("bedrock")) p.setPing(Integer.parseInt(a[2]));
            }
            case "op", "deop" -> player(a[1]).setOp(a[0].equals("op"));
            case "perm" -> player(a[1]).addPermission(a[2]);
            case "move" -> player(a[1]).moveTo(at(a[2], a[3], a[4]));
            case "tp" -> player(a[1]).teleport(at(a[2], a[3], a[4]));
            case "portal" -> player(a[1]).enterPortal(at(a[2], a[3], a[4]));
            case "quit" -> server.removePlayer(player(a[1]));
            case "click" -> player(a[1]).click(Integer.parseInt(a[2]), a.length > 3 && a[3].equals("right"));
            case "summon" -> {
                for (int i = a.length > 5 ? Integer.parseInt(a[5]) : 1; i > 0; i--) {
                    world(a[1]).spawnEntity(at(a[1], a[3], a[4]), EntityType.valueOf(a[2].toUpperCase()));
                }
            }
            case "setblock" -> world(a[1]).getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]))
                    .setType(Material.valueOf(a[5].toUpperCase()));
            case "unload" -> System.out.println("Unloaded: "
                    + world(a[1]).unloadChunk(Integer.parseInt(a[2]), Integer.parseInt(a[3])));
            case "lag" -> server.setLag(Long.parseLong(a[1]));
            case "look" -> look(player(a[1]));
            case "region" -> {
                World w = world(a[1]);
                WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(w)).addRegion(new ProtectedCuboidRegion(a[2],
                        BlockVector3.at(Integer.parseInt(a[3]), w.getMinHeight(), Integer.parseInt(a[4])),
                        BlockVector3.at(Integer.parseInt(a[5]), w.getMaxHeight() - 1, Integer.parseInt(a[6]))));
                System.out.println("Region " + a[2] + " added in " + a[1]);
            }
            case "markers" -> markers();
            case "stop" -> {
                server.shutdown();
                System.exit(0);
            }
            default -> {
                if (server.getPluginCommand(a[0]) != null) server.dispatchCommand(server.getConsoleSender(), line);
                else System.out.println(HELP);
            }
        }
    }

    private static Player player(String name) {
        Player p = server.getPlayer(name);
        return p != null ? p : join(name, false);
    }

    private static Player join(String name, boolean bedrock) {
        UUID id = bedrock ? new UUID(0, name.hashCode() & 0xffffffffL) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        return server.addPlayer(name, id, new Location(server.getWorld("world"), 8, 64, 8));
    }

    private static World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private static Location at(String w, String x, String z) {
        return new Location(world(w), Double.parseDouble(x), 64, Double.parseDouble(z));
    }

    private static void look(Player p) {
        StringBuilder s = new StringBuilder(p.getName() + " at " + p.getLocation() + ", particles " + p.getParticleCount());
        Inventory inv = p.getOpenInventory().getTopInventory();
        s.append(", open: ").append(ChatColor.stripColor(inv.getTitle()));
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) continue;
            String name = item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : item.getType().name();
            s.append("\n  ").append(i).append(": ").append(ChatColor.stripColor(name));
        }
        System.out.println(s);
    }

    private static void markers() {
        MarkerSet set = ((DynmapPlugin) server.getPluginManager().getPlugin("dynmap")).getMarkerAPI().getMarkerSet("chunkmanager.hotchunks");
        if (set != null) set.getAreaMarkers().forEach(m -> System.out.printf("dynmap %s '%s' %s x %.0f..%.0f z %.0f..%.0f #%06x%n", m.getMarkerID(),
                m.getLabel(), m.getWorld(), m.getCornerX(0), m.getCornerX(2), m.getCornerZ(0), m.getCornerZ(2), m.getFillColor()));
        BlueMapAPI.getInstance().ifPresent(api -> api.getWorlds().forEach(w -> w.getMaps().forEach(map -> map.getMarkerSets().forEach((id, s) ->
                s.getMarkers().forEach((mid, m) -> System.out.printf("bluemap %s %s %s '%s' %s y %.0f..%.0f %s%n", map.getId(), id, mid,
                        m.getLabel(), m.getShape(), m.getShapeMinY(), m.getShapeMaxY(), m.getFillColor()))))));
    }
}
