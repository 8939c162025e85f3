// Stand-in for the Paper API (org.bukkit.Chunk): a 16x16 column of a stand-in world.
package org.bukkit;

import java.util.*;
import org.bukkit.block.*;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * A concrete class here, while Bukkit's Chunk is an interface that the server implements.
 */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    /**
     * Always reports true, while Bukkit's load returns false when loading fails.
     */
    public boolean load() {
        world.getChunkAt(x, z);
        return true;
    }

    public boolean unload() { return world.unloadChunk(x, z); }

    public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x
                && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
    }

    public BlockState[] getTileEntities() { return world.getTileEntities(x, z); }
    public Block getBlock(int relX, int y, int relZ) { return world.getBlockAt((x << 4) + relX, y, (z << 4) + relZ); }
    public boolean isForceLoaded() { return world.isChunkForceLoaded(x, z); }
    public boolean addPluginChunkTicket(Plugin plugin) { return world.addPluginChunkTicket(x, z, plugin); }
    public boolean removePluginChunkTicket(Plugin plugin) { return world.removePluginChunkTicket(x, z, plugin); }
    public Collection<Plugin> getPluginChunkTickets() { return world.getPluginChunkTickets(x, z); }
    public boolean equals(Object o) { return o instanceof Chunk c && c.world == world && c.x == x && c.z == z; }
    public int hashCode() { return Objects.hash(world.getName(), x, z); }
}
