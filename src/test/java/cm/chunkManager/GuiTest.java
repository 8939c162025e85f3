/*
 * Tests the inventory menus opened with cm and cmtop: clicking a control changes the live setting,
 * saves it to config.yml and relabels the item; numbers stay within bounds, clicks inside the
 * cooldown are ignored, and the top-chunks menu links back to the main menu. Helpers find an item
 * by the start of its colour-stripped name and read settings back from disk.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.gui.MainMenu;
import cm.chunkManager.gui.Menu;
import cm.chunkManager.gui.TopChunksMenu;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class GuiTest extends PluginTest {

    private Player steve;

    private Inventory open(String command) {
        // Each call joins Steve and runs the command as him, and the open top inventory is the
        // menu.
        steve = join("Steve");
        as(steve, command);
        return steve.getOpenInventory().getTopInventory();
    }

    private static int slot(Inventory menu, String name) {
        for (int i = 0; i < menu.getSize(); i++) {
            // Empty slots are skipped, and the first match wins.
            if (menu.getItem(i) != null && ChatColor.stripColor(menu.getItem(i).getItemMeta().getDisplayName()).startsWith(name)) return i;
        }
        throw new AssertionError("no " + name);
    }

    private static String name(Inventory menu, String prefix) {
        return ChatColor.stripColor(menu.getItem(slot(menu, prefix)).getItemMeta().getDisplayName());
    }

    private Object saved(String key) {
        // Reads the file again on each call, so it shows what was saved, not the in-memory config.
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/ChunkManager/config.yml")).get(key);
    }

    @Test
    void cmOpensTheMainMenuWhoseControlsSaveAndApply() {
        // A zero cooldown lets successive clicks count, and a preload radius of 5 sets how far a
        // teleport would reach.
        boot("gui:\n  cooldown: 0\nteleport-preload:\n  radius: 5\n");
        assertTrue(console("cm").get(0).contains("Only players can open the menu"));
        Inventory menu = open("cm");
        assertInstanceOf(MainMenu.class, menu.getHolder());
        for (String status : List.of("TPS: 20", "Memory: ", "Loaded chunks: ", "Radius: 3")) slot(menu, status);
        // A click with false raises a number by one, so 3 becomes 4.
        steve.click(slot(menu, "Chunk loading radius"), false);
        assertEquals(4, plugin.getCurrentRadius());
        assertEquals(4, saved("chunk-loading-radius"));
        assertEquals("Chunk loading radius: 4", name(menu, "Chunk loading radius"));
        // The same kind of click toggles a switch, turning the entity limiter on.
        steve.click(slot(menu, "Entity limiter"), true);
        assertTrue(plugin.getEntityLimiter().isEnabled());
        assertEquals(true, saved("entity-limiter.enabled"));
        assertEquals("Entity limiter: ON", name(menu, "Entity limiter"));
        steve.click(slot(menu, "Maintenance mode"), false);
        assertTrue(plugin.isMaintenanceMode());
        // Maintenance mode forces radius 2.
        assertEquals(2, plugin.getCurrentRadius());
        steve.click(slot(menu, "Auto maintenance"), false);
        // Toggling auto maintenance off sets the manual override and saves false.
        assertTrue(plugin.isManualOverride());
        assertEquals(false, saved("maintenance.auto-maintenance"));
        // Both preload switches are turned off.
        steve.click(slot(menu, "Teleport preload"), false);
        steve.click(slot(menu, "Portal preload"), false);
        World world = server.getWorld("world"), nether = server.getWorld("world_nether");
        steve.teleport(new Location(world, 800, 64, 800));
        steve.enterPortal(new Location(nether, 40, 64, 40));
        tick(20);
        // Block 800,800 is chunk 50,50, so chunk 55,45 lies at the preload radius; neither it nor
        // the nether chunk near the portal is loaded.
        assertFalse(world.isChunkLoaded(55, 45) || nether.isChunkLoaded(6, -2));
    }

    @Test
    void topChunksListsTheCostliestChunksAndLeadsBack() {
        // Costs update every tick.
        boot("gui:\n  cooldown: 0\nchunk-cost:\n  update-interval: 1\n");
        World world = server.getWorld("world");
        world.spawnEntity(new Location(world, 85, 64, 85), EntityType.COW);
        // The cow and the three chests all fall in chunk 5,5.
        for (int x = 80; x < 83; x++) world.getBlockAt(x, 64, 80).setType(Material.CHEST);
        Inventory top = open("cmtop");
        assertInstanceOf(TopChunksMenu.class, top.getHolder());
        // The costs asserted here and in the hook tests fit five per tile entity and two per
        // entity: 3*5 + 1*2 = 17.
        assertEquals("#1 world [5, 5] cost 17 (1 entities, 3 tiles)", name(top, "#1"));
        steve.click(slot(top, "Back"), false);
        // The menu swap shows only after ticks, unlike the setting changes.
        tick(2);
        Inventory menu = steve.getOpenInventory().getTopInventory();
        assertInstanceOf(MainMenu.class, menu.getHolder());
        steve.click(slot(menu, "Top chunks"), false);
        tick(2);
        assertInstanceOf(TopChunksMenu.class, steve.getOpenInventory().getTopInventory().getHolder());
    }

    @Test
    void disabledGuiKeepsTheMenuShut() {
        boot("gui:\n  enabled: false\n");
        steve = join("Steve");
        assertTrue(as(steve, "cm").get(0).contains("menu is disabled"));
        // No menu opens while the GUI is disabled.
        assertFalse(steve.getOpenInventory().getTopInventory().getHolder() instanceof Menu);
    }

    @Test
    void numbersStayInRangeClicksAreCancelledAndOpenMenusAreRedrawn() {
        // The radius starts at 16 to test the upper bound.
        boot("chunk-loading-radius: 16\ngui:\n  cooldown: 0\n  update-interval: 5\n");
        Inventory menu = open("cm");
        int radius = slot(menu, "Chunk loading radius");
        steve.click(radius, false);
        // Raising at 16 leaves it at 16, and the item stays in place.
        assertEquals(16, plugin.getConfigManager().getDefaultRadius());
        assertNotNull(menu.getItem(radius));
        // A click with true lowers the value from 16 to 15.
        steve.click(radius, true);
        assertEquals(15, saved("chunk-loading-radius"));
        int safety = slot(menu, "Safety radius");
        for (int i = 0; i < 5; i++) steve.click(safety, true);
        // Five decrements floor the safety radius at 0.
        assertEquals(0, saved("smart-unloading.safety-radius"));
        for (int i = 0; i < 10; i++) steve.click(slot(menu, "Max chunks to load"), false);
        // Ten raises reach 15, and twenty more stop at the cap of 20.
        assertEquals(15, plugin.getConfigManager().getMaxChunksToLoad());
        for (int i = 0; i < 20; i++) steve.click(slot(menu, "Max chunks to load"), false);
        assertEquals(20, saved("max-chunks-to-load"));
        console("maintenance on");
        // A change made from the console shows in the open menu, including the status radius of 2.
        assertEquals("Maintenance mode: ON", name(menu, "Maintenance mode"));
        slot(menu, "Radius: 2");
    }

    @Test
    void clicksFasterThanTheCooldownAreIgnored() throws InterruptedException {
        boot();
        Inventory menu = open("cm");
        int radius = slot(menu, "Chunk loading radius");
        // Two immediate clicks count only once under the default cooldown.
        steve.click(radius, false);
        steve.click(radius, false);
        assertEquals(4, plugin.getCurrentRadius());
        assertNotNull(menu.getItem(radius));
        // 350 ms passes the default cooldown, so the next click applies.
        Thread.sleep(350);
        steve.click(radius, false);
        assertEquals(5, plugin.getCurrentRadius());
    }
}
