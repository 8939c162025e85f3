// Stand-in for WorldEdit 7's World (only its name).
package com.sk89q.worldedit.world;

public interface World {
    String getName();
}
