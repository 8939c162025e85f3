// Stand-in for WorldGuard 7's ProtectedRegion: lower-cased id and bounding points.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public abstract class ProtectedRegion {
    private final String id;
    private final BlockVector3 min, max;

    /**
     * Accepts any id; WorldGuard throws IllegalArgumentException for an invalid one.
     */
    ProtectedRegion(String id, BlockVector3 a, BlockVector3 b) {
        this.id = id.toLowerCase();
        min = BlockVector3.at(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
        max = BlockVector3.at(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
    }

    public String getId() { return id; }
    public BlockVector3 getMinimumPoint() { return min; }
    public BlockVector3 getMaximumPoint() { return max; }
}
