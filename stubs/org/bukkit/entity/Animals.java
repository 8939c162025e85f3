// Stand-in for the Bukkit API (org.bukkit.entity.Animals).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class Animals extends Entity {
    public Animals(EntityType type, Location at) {
        super(type, UUID.randomUUID(), at);
    }
}
