// Stand-in for BlueMap's BlueMapMap: its marker sets.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlueMapMap {
    private final String id;
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    BlueMapMap(String id) { this.id = id; }

    public String getId() { return id; }
    public Map<String, MarkerSet> getMarkerSets() { return markerSets; }
}
