// Stand-in for BlueMap's MarkerSet: label and markers by id, in the order put.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarkerSet {
    private String label;
    private final Map<String, ExtrudeMarker> markers = new LinkedHashMap<>();

    public String getLabel() { return label; }
    public Map<String, ExtrudeMarker> getMarkers() { return markers; }
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final MarkerSet set = new MarkerSet();

        public Builder label(String label) { set.label = label; return this; }
        /**
         * This method and defaultHidden drop their flags, while BlueMap's builder keeps them.
         */
        public Builder toggleable(Boolean toggleable) { return this; }
        public Builder defaultHidden(Boolean defaultHidden) { return this; }
        public MarkerSet build() { return set; }
    }
}
