/*
 * Checks the chunk cost tracker, region tick monitor, map overlays and WorldGuard region keeping
 * together with their commands, using the dynmap, BlueMap and WorldGuard instances loaded in the
 * test server. Tests build up cost by placing tile entities and spawning mobs, then read console
 * replies, map markers and chunk load state.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.hooks.WgBridge;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.markers.ExtrudeMarker;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.dynmap.bukkit.DynmapPlugin;
import org.dynmap.markers.AreaMarker;
import org.junit.jupiter.api.Test;

class HooksTest extends PluginTest {

    private World world;

    private void start(String yaml) {
        // Cost tracking updates every tick, so results show after a couple of ticks.
        boot("chunk-cost:\n  update-interval: 1\n" + yaml);
        world = server.getWorld("world");
    }

    private void fill(int cx, int cz, int chests, int hoppers) {
        world.getChunkAt(cx, cz);
        // Places chests, then hoppers, in a row along x from the chunk's corner at y 64; cx << 4
        // turns chunk -3 into block -48.
        for (int i = 0; i < chests + hoppers; i++) world.getBlockAt((cx << 4) + i, 64, cz << 4).setType(i < chests ? Material.CHEST : Material.HOPPER);
    }

    @Test
    void cmtopListsCostliestChunksFirst() {
        start("");
        fill(2, 2, 3, 1);
        fill(-3, 5, 0, 1);
        // Block -40,88 lies in chunk -3,5, the hopper's chunk.
        for (int i = 0; i < 2; i++) world.spawnEntity(new Location(world, -40, 64, 88), EntityType.ZOMBIE);
        tick(2);
        List<String> top = console("cmtop");
        assertTrue(top.get(0).contains("chunks by cost"), top.toString());
        // Console replies keep their colour codes; four tiles give cost 20, above one tile and two
        // mobs at 9.
        assertTrue(top.get(1).contains("#1 §fworld [2, 2] §ecost 20 §7(0 entities, 4 tiles)"), top.get(1));
        assertTrue(top.get(2).contains("#2 §fworld [-3, 5] §ecost 9 §7(2 entities, 1 tiles)"), top.get(2));
    }

    @Test
    void disabledTrackersSayEmptyAndDisabled() {
        boot("chunk-cost:\n  enabled: false\n  update-interval: 1\nregion-tick-monitor:\n  enabled: false\nmap-overlay:\n  enabled: false\n  refresh-interval: 1\n");
        world = server.getWorld("world");
        fill(1, 1, 2, 0);
        join("Steve");
        tick(5);
        // With cost tracking off, nothing is tracked despite the chests.
        assertTrue(console("cmtop").get(0).contains("No chunk costs tracked yet."));
        assertTrue(console("cmrtps").get(0).contains("Region tick monitor is disabled."));
        plugin.getCostTracker().setEnabled(true);
        // Enabling the tracker and the overlay fills dynmap without a manual refresh.
        console("cmmap on");
        waitFor(() -> dynmap().size() == 2);
        assertTrue(console("cmtop").get(1).contains("world [1, 1]"));
    }

    @Test
    void cmrtpsListsRegionsHoldingPlayers() {
        start("region-tick-monitor:\n  update-interval: 1\n");
        Player steve = join("Steve");
        // The expected r(-2,0) matches 512-block regions: floor(-600/512) = -2 and floor(40/512) =
        // 0.
        steve.teleport(new Location(world, -600, 64, 40));
        waitFor(() -> plugin.getRegionTickMonitor().getTrackedCount() == 1);
        List<String> lines = console("cmrtps");
        assertTrue(lines.get(0).contains("Top 1 regions by MSPT:"), lines.toString());
        assertTrue(lines.get(1).matches(".*#1 §fworld r\\(-2,0\\) .* ms §7\\(tps .*\\)"), lines.get(1));
    }

    @Test
    void cmmapPutsTopChunksOnBothMapsColouredByCost() {
        // Only the top two chunks are drawn, and the 100-tick refresh leaves the map empty until a
        // manual refresh.
        start("map-overlay:\n  top-count: 2\n  refresh-interval: 100\n");
        fill(1, 1, 2, 0);
        fill(-2, -1, 1, 0);
        // The zombie stands in chunk 4,4, so it adds nothing to the two marked chunks.
        world.spawnEntity(new Location(world, 72, 64, 72), EntityType.ZOMBIE);
        tick(2);
        String status = String.join("\n", console("cmmap"));
        assertTrue(status.contains("Map overlay: §aON") && status.contains("Hooks active: §ayes"), status);
        assertTrue(dynmap().isEmpty());
        console("cmmap refresh");
        // Markers are listed by rank: chunk 1,1 spans blocks 16 to 32 on both axes, and chunk
        // -2,-1 spans x -32 to -16 and z -16 to 0.
        assertEquals(List.of("Cost 10 [1,1] world 16.0,16.0..32.0,32.0 ff0000", "Cost 5 [-2,-1] world -32.0,-16.0..-16.0,0.0 7f6400"), dynmap());
        Map<String, ExtrudeMarker> blue = bluemap().getMarkers();
        assertEquals("[Cost 10, Cost 5]", blue.values().stream().map(ExtrudeMarker::getLabel).toList().toString());
        // BlueMap marker ids end in the rank counted from 0, so .1 is the second chunk.
        ExtrudeMarker second = blue.get("chunkmanager.hotchunks.1");
        assertEquals("[[-32.0, -16.0], [-16.0, -16.0], [-16.0, 0.0], [-32.0, 0.0]] #7f6400", second.getShape() + " " + second.getFillColor());
        // The extruded shape starts at y -64.
        assertEquals(-64f, second.getShapeMinY());

        // Turning the overlay off removes both the dynmap markers and the BlueMap marker set.
        console("cmmap off");
        assertTrue(dynmap().isEmpty());
        assertNull(bluemap());
        assertTrue(console("cmmap").get(0).contains("OFF"));
        console("cmmap on");
        // Turning it back on redraws without a manual refresh.
        waitFor(() -> dynmap().size() == 2 && bluemap() != null);
        assertTrue(console("cmmap x").get(0).contains("Usage: /cmmap <refresh|on|off>"));

        World overworld = world;
        world = server.getWorld("world_nether");
        // Two nether chunks of three chests each, cost 15 apiece, outrank both overworld chunks.
        fill(0, 0, 3, 0);
        fill(0, 1, 3, 0);
        tick(2);
        console("cmmap refresh");
        assertEquals(2, bluemap().getMarkers().size());
        world = overworld;
        // The overworld set is removed once none of its chunks is in the top list.
        assertNull(bluemap(), "left the top list");
    }

    private List<String> dynmap() {
        DynmapPlugin dynmap = (DynmapPlugin) server.getPluginManager().getPlugin("dynmap");
        // Reduces each area marker to its label, world, opposite corners and fill colour for
        // comparison.
        return dynmap.getMarkerAPI().getMarkerSet("chunkmanager.hotchunks").getAreaMarkers().stream().map(this::describe).collect(Collectors.toList());
    }

    private String describe(AreaMarker m) {
        return m.getLabel() + " " + m.getWorld() + " " + m.getCornerX(0) + "," + m.getCornerZ(0) + ".." + m.getCornerX(2) + ","
                + m.getCornerZ(2) + " " + Integer.toHexString(m.getFillColor());
    }

    private de.bluecolored.bluemap.api.markers.MarkerSet bluemap() {
        // Looks up the hot-chunk marker set on the first map of the current world, giving null
        // when that set is absent.
        return BlueMapAPI.getInstance().get().getWorld(world).get().getMaps().iterator().next().getMarkerSets().get("chunkmanager.hotchunks");
    }

    @Test
    void whitelistedRegionChunksAreLoadedAndKept() {
        // Only regions named Farm are kept, and an age of 0 with a safety radius of 0 lets
        // optimization unload anything else.
        start("worldguard:\n  keep-regions-loaded: true\n  region-whitelist: [Farm]\n"
                + "smart-unloading:\n  min-chunk-age: 0\n  safety-radius: 0\n");
        var regions = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        // farm covers x -20 to 10 and z -5 to 40, which is chunks -2..0 by -1..2, 12 chunks; other
        // covers chunks 6..7 by 6..7, 4 chunks.
        regions.addRegion(new ProtectedCuboidRegion("farm", BlockVector3.at(10, 0, 40), BlockVector3.at(-20, 90, -5)));
        regions.addRegion(new ProtectedCuboidRegion("other", BlockVector3.at(100, 0, 100), BlockVector3.at(120, 90, 120)));

        // An empty whitelist takes every region: 12 + 4 = 16 chunks.
        assertEquals(16, WgBridge.getRegionChunks(world, List.of()).size());
        // Names match regardless of case.
        var farm = WgBridge.getRegionChunks(world, List.of("FARM"));
        Set<Long> expected = new HashSet<>();
        // Keys put chunk x in the high 32 bits and z in the low 32.
        for (int cx = -2; cx <= 0; cx++) for (int cz = -1; cz <= 2; cz++) expected.add(((long) cx << 32) | (cz & 0xffffffffL));
        assertEquals(expected, farm);
        // Chunk -2,-1 packs to 0xfffffffe_ffffffff and chunk 0,2 to 2.
        assertTrue(farm.contains(0xfffffffe_ffffffffL) && farm.contains(2L));

        waitFor(() -> world.isChunkLoaded(-2, -1) && world.isChunkLoaded(0, 2));
        // The region outside the whitelist is not loaded.
        assertFalse(world.isChunkLoaded(6, 6));
        world.getChunkAt(30, 30);
        console("optimizechunks");
        waitFor(() -> !world.isChunkLoaded(30, 30));
        // Every farm chunk is still loaded after the far chunk is unloaded, with x and z read back
        // from the high and low halves of each key.
        assertTrue(farm.stream().allMatch(k -> world.isChunkLoaded((int) (k >> 32), k.intValue())));
    }
}
