// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class HumanEntity extends Entity {
    public HumanEntity(UUID uuid, Location at) {
        super(EntityType.PLAYER, uuid, at);
    }
}
