// Stand-in for WorldGuard 7's RegionManager: regions by id.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RegionManager {
    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    /**
     * Live writable map here; WorldGuard returns an unmodifiable snapshot.
     */
    public Map<String, ProtectedRegion> getRegions() { return regions; }
    public void addRegion(ProtectedRegion region) { regions.put(region.getId(), region); }
}
