// Stand-in for BlueMap's Shape: corner points as {x, z}.
package de.bluecolored.bluemap.api.math;

import java.util.Arrays;

public class Shape {
    private final double[][] points;

    private Shape(double[]... points) { this.points = points; }

    public static Shape createRect(double x1, double z1, double x2, double z2) {
        return new Shape(new double[]{x1, z1}, new double[]{x2, z1}, new double[]{x2, z2}, new double[]{x1, z2});
    }

    @Override
    public String toString() { return Arrays.deepToString(points); }
}
