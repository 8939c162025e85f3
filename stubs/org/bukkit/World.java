// Stand-in for the Paper API (org.bukkit.World): a small working world for tests and the example.
package org.bukkit;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.event.world.*;
import org.bukkit.plugin.Plugin;

public class World {
    private static final Set<Material> TILES = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL,
            Material.HOPPER, Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER, Material.SPAWNER,
            Material.DISPENSER, Material.DROPPER, Material.BEACON);
    private final Server server;
    private final String name;
    private final Map<Long, Chunk> loaded = new ConcurrentHashMap<>();
    private final Set<Long> generated = ConcurrentHashMap.newKeySet();
    private final Set<Long> forced = ConcurrentHashMap.newKeySet();
    private final Map<Long, Set<Plugin>> tickets = new ConcurrentHashMap<>();
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final Set<Entity> entities = ConcurrentHashMap.newKeySet();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }
    public String getName() { return name; }

    public Chunk getChunkAt(int x, int z) {
        long k = key(x, z);
        Chunk c = loaded.get(k);
        if (c != null) return c;
        c = new Chunk(this, x, z);
        Chunk old = loaded.putIfAbsent(k, c);
        if (old != null) return old;
        server.getPluginManager().callEvent(new ChunkLoadEvent(c, generated.add(k)));
        return c;
    }

    public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    public boolean isChunkLoaded(int x, int z) { return loaded.containsKey(key(x, z)); }
    public boolean isChunkGenerated(int x, int z) { return generated.contains(key(x, z)); }
    public Chunk[] getLoadedChunks() { return loaded.values().toArray(new Chunk[0]); }
    public boolean unloadChunk(int x, int z) { return unloadChunk(x, z, true); }
    public boolean unloadChunk(Chunk c) { return unloadChunk(c.getX(), c.getZ(), true); }

    public boolean unloadChunk(int x, int z, boolean save) {
        long k = key(x, z);
        Chunk c = loaded.get(k);
        if (c == null || forced.contains(k) || !getPluginChunkTickets(x, z).isEmpty()) return false;
        server.getPluginManager().callEvent(new ChunkUnloadEvent(c));
        return loaded.remove(k, c);
    }

    public void setChunkForceLoaded(int x, int z, boolean force) {
        if (force && forced.add(key(x, z))) getChunkAt(x, z);
        else if (!force) forced.remove(key(x, z));
    }

    public boolean isChunkForceLoaded(int x, int z) { return forced.contains(key(x, z)); }

    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        getChunkAt(x, z);
        return tickets.computeIfAbsent(key(x, z), k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> s = tickets.get(key(x, z));
        return s != null && s.remove(plugin);
    }

    Collection<Plugin> getPluginChunkTickets(int x, int z) { return List.copyOf(tickets.getOrDefault(key(x, z), Set.of())); }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    public List<Entity> getEntities() {
        entities.removeIf(e -> !e.isValid());
        List<Entity> list = new ArrayList<>(getPlayers());
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4)) list.add(e);
        }
        return list;
    }

    public Entity spawnEntity(Location at, EntityType type) {
        getChunkAt(at);
        Entity e = switch (type) {
            case ZOMBIE, SKELETON, CREEPER, SPIDER -> new Monster(type, at.clone());
            case COW, PIG, SHEEP, CHICKEN -> new Animals(type, at.clone());
            case ITEM -> new Item(at.clone());
            case VILLAGER -> new Entity(type, UUID.randomUUID(), at.clone());
            case PLAYER -> throw new IllegalArgumentException("Cannot spawn a player");
        };
        entities.add(e);
        return e;
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z, blocks); }

    BlockState[] getTileEntities(int cx, int cz) {
        List<BlockState> list = new ArrayList<>();
        blocks.forEach((k, m) -> {
            int x = (int) (k >> 38);
            int z = (int) (k << 26 >> 38);
            if (TILES.contains(m) && x >> 4 == cx && z >> 4 == cz) list.add(getBlockAt(x, (int) (k << 52 >> 52), z).getState());
        });
        return list.toArray(new BlockState[0]);
    }

    /**
     * Height limits and the spawn point are fixed here, where a real world takes them from its
     * dimension and saved data.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
}
