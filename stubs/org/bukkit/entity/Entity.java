// Stand-in for the Bukkit API (org.bukkit.entity.Entity): an entity kept by its stand-in world until removed.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.*;

public class Entity {
    private final EntityType type;
    private final UUID uuid;
    protected volatile Location location;
    private volatile boolean removed;

    public Entity(EntityType type, UUID uuid, Location at) {
        this.type = type;
        this.uuid = uuid;
        this.location = at;
    }

    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public UUID getUniqueId() { return uuid; }
    /**
     * Built from the type, ZOMBIE giving Zombie; Bukkit returns a player's own name instead.
     */
    public String getName() { return type.name().charAt(0) + type.name().substring(1).toLowerCase(); }
    public void remove() { removed = true; }
    public boolean isValid() { return !removed; }
    public Chunk getChunk() { return location.getChunk(); }
}
