// Stand-in for the Bukkit API (org.bukkit.entity.Item): a dropped item.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class Item extends Entity {
    public Item(Location at) {
        super(EntityType.ITEM, UUID.randomUUID(), at);
    }
}
