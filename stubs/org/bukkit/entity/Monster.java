// Stand-in for the Bukkit API (org.bukkit.entity.Monster).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class Monster extends Entity {
    public Monster(EntityType type, Location at) {
        super(type, UUID.randomUUID(), at);
    }
}
