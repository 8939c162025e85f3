// Stand-in for Dynmap's plug-in main class: a marker API while enabled.
package org.dynmap.bukkit;

import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.markers.MarkerAPI;

public class DynmapPlugin extends JavaPlugin {
    private MarkerAPI markerApi;

    @Override
    public void onEnable() { markerApi = new MarkerAPI(); }

    @Override
    public void onDisable() { markerApi = null; }

    public MarkerAPI getMarkerAPI() { return markerApi; }
}
