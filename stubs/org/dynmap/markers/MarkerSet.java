// Stand-in for Dynmap's MarkerSet: area markers by id, in the order made.
package org.dynmap.markers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps area markers by id; markup and persistence flags are ignored, unlike Dynmap.
 */
public class MarkerSet {
    private final String id;
    final Map<String, AreaMarker> areas = new LinkedHashMap<>();

    MarkerSet(String id) { this.id = id; }

    public Set<AreaMarker> getAreaMarkers() { return new LinkedHashSet<>(areas.values()); }
    public AreaMarker findAreaMarker(String id) { return areas.get(id); }

    public AreaMarker createAreaMarker(String id, String label, boolean markup, String world, double[] x, double[] z, boolean persistent) {
        return areas.containsKey(id) ? null : areas.computeIfAbsent(id, k -> new AreaMarker(this, id, label, world, x.clone(), z.clone()));
    }
}
