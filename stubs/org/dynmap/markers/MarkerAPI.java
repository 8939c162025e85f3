// Stand-in for Dynmap's MarkerAPI: marker sets by id.
package org.dynmap.markers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps marker sets by id; creation ignores label, icons and persistence.
 */
public class MarkerAPI {
    private final Map<String, MarkerSet> sets = new ConcurrentHashMap<>();

    public MarkerSet getMarkerSet(String id) { return sets.get(id); }

    public MarkerSet createMarkerSet(String id, String label, Set<?> icons, boolean persistent) {
        return sets.containsKey(id) ? null : sets.computeIfAbsent(id, MarkerSet::new);
    }
}
