// Stand-in for Dynmap's AreaMarker: label, world, corners and colours as given.
package org.dynmap.markers;

/**
 * Holds a marker's label, world and corners; style opacity and line weight are dropped, unlike
 * Dynmap.
 */
public class AreaMarker {
    private final MarkerSet set;
    private final String id, label, world;
    private final double[] x, z;
    private int fillColor, lineColor;

    AreaMarker(MarkerSet set, String id, String label, String world, double[] x, double[] z) {
        this.set = set;
        this.id = id;
        this.label = label;
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public String getMarkerID() { return id; }
    public String getLabel() { return label; }
    public String getWorld() { return world; }
    public double getCornerX(int n) { return x[n]; }
    public double getCornerZ(int n) { return z[n]; }
    public int getFillColor() { return fillColor; }
    public void deleteMarker() { set.areas.remove(id); }
    public void setFillStyle(double opacity, int color) { fillColor = color; }
    public void setLineStyle(int weight, double opacity, int color) { lineColor = color; }
}
