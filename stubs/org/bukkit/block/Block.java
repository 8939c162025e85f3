// Stand-in for the Bukkit API (org.bukkit.block.Block): a position in a world's sparse block store (AIR by default).
package org.bukkit.block;

import java.util.Map;
import org.bukkit.*;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private final Map<Long, Material> store;

    /**
     * Only a material is kept for each position; block data, light and the like are not stored,
     * unlike a real block.
     */
    public Block(World world, int x, int y, int z, Map<Long, Material> store) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.store = store;
    }

    private long key() { return ((long) x & 0x3ffffff) << 38 | ((long) z & 0x3ffffff) << 12 | (y & 0xfff); }
    public Material getType() { return store.getOrDefault(key(), Material.AIR); }

    public void setType(Material type) {
        if (type == Material.AIR) store.remove(key());
        else store.put(key(), type);
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public BlockState getState() { return new BlockState(this); }
}
