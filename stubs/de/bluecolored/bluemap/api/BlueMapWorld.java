// Stand-in for BlueMap's BlueMapWorld: one map, named like the world.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;

public class BlueMapWorld {
    private final List<BlueMapMap> maps;

    BlueMapWorld(String id) { maps = List.of(new BlueMapMap(id)); }

    public Collection<BlueMapMap> getMaps() { return maps; }
}
