// Stand-in for WorldGuard 7's plug-in main class: a fresh platform (no regions) on enable.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    @Override
    public void onEnable() { WorldGuard.getInstance().setPlatform(new WorldGuardPlatform()); }
}
