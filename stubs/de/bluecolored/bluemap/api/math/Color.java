// Stand-in for BlueMap's Color (0-255 channels, alpha 0-1); shown as #rrggbb.
package de.bluecolored.bluemap.api.math;

public record Color(int red, int green, int blue, float alpha) {
    @Override
    public String toString() { return String.format("#%06x", red << 16 | green << 8 | blue); }
}
