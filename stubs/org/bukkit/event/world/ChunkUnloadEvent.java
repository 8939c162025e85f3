// Stand-in for the Bukkit API (org.bukkit.event.world.ChunkUnloadEvent).
package org.bukkit.event.world;

import org.bukkit.*;
import org.bukkit.event.Event;

public class ChunkUnloadEvent extends Event {
    private final Chunk chunk;

    public ChunkUnloadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() { return chunk; }
    public World getWorld() { return chunk.getWorld(); }
}
