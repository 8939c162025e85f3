// Stand-in for BlueMap's ExtrudeMarker: label, shape extruded between two heights, colours.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public class ExtrudeMarker {
    private String label;
    private Shape shape;
    private float minY, maxY;
    private Color fillColor, lineColor;

    public String getLabel() { return label; }
    public Shape getShape() { return shape; }
    public float getShapeMinY() { return minY; }
    public float getShapeMaxY() { return maxY; }
    public Color getFillColor() { return fillColor; }
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final ExtrudeMarker m = new ExtrudeMarker();

        public Builder label(String label) { m.label = label; return this; }
        public Builder fillColor(Color color) { m.fillColor = color; return this; }
        public Builder lineColor(Color color) { m.lineColor = color; return this; }
        /**
         * Ignores the flag, while BlueMap's builder stores it on the marker.
         */
        public Builder depthTestEnabled(boolean enabled) { return this; }
        /**
         * Returns the same marker on every call, while BlueMap's build makes a new one.
         */
        public ExtrudeMarker build() { return m; }

        public Builder shape(Shape shape, float minY, float maxY) {
            m.shape = shape;
            m.minY = minY;
            m.maxY = maxY;
            return this;
        }
    }
}
