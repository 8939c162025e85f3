// Stand-in for the Bukkit API (org.bukkit.Location): a point in a stand-in world.
package org.bukkit;

public class Location implements Cloneable {
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Chunk getChunk() { return world.getChunkAt(this); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location clone() { return new Location(world, x, y, z); }
    /**
     * Gives the world name and x,y,z only; Bukkit's toString has a Location{world=...} form with
     * pitch and yaw.
     */
    public String toString() { return world.getName() + " " + x + "," + y + "," + z; }
}
