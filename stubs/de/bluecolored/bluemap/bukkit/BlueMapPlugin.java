// Stand-in for BlueMap's plug-in main class: the API over the server's worlds while enabled.
package de.bluecolored.bluemap.bukkit;

import de.bluecolored.bluemap.api.BlueMapAPI;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class BlueMapPlugin extends JavaPlugin {
    @Override
    public void onEnable() { BlueMapAPI.registerInstance(new BlueMapAPI(getServer().getWorlds().stream().map(World::getName).toList())); }

    @Override
    public void onDisable() { BlueMapAPI.unregisterInstance(); }
}
