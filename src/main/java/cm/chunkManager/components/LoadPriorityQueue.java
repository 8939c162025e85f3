/*
 * An empty type whose constructor takes a plugin and keeps nothing.
 */
package cm.chunkManager.components;

import org.bukkit.plugin.java.JavaPlugin;

public class LoadPriorityQueue {

    public LoadPriorityQueue(JavaPlugin plugin) {
    }
}
