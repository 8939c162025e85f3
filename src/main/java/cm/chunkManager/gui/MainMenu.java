/*
 * Builds a 36-slot settings menu from a list of controls, each pairing a reader and a saver of one
 * setting. draw shows four status items in the top row, then one item per control in the order
 * they were added, from slot 9, and the top-chunks button. click maps a slot back to its control,
 * flips a toggle or steps a number by one within its range, and saves only when the value changes.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Status at the top, one control per saved setting below (slot 9 on), the top chunks button at the bottom. */
public class MainMenu extends Menu {

    /**
     * Control i sits at slot 9 + i, so the list must stay under 22 entries to keep clear of
     * TOP_CHUNKS.
     */
    private static final int FIRST_CONTROL = 9;
    private static final int TOP_CHUNKS = 31;

    /**
     * A toggle is held as a number 0 or 1 with range 0..1, so draw and click handle both kinds
     * through the same int value and save.
     */
    private record Control(String name, boolean toggle, int min, int max, IntSupplier value, IntConsumer save) {
    }

    private final ConfigurationManager config;
    private final List<Control> controls = new ArrayList<>();

    public MainMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        // 36 slots make four rows of nine.
        super(plugin, player, guiManager, 36, "&8ChunkManager");
        this.config = plugin.getConfigManager();
        ConfigurationManager c = config;
        toggle("Maintenance mode", plugin::isMaintenanceMode, plugin::setMaintenanceMode);
        // Shows ON while there is no manual override; any click runs the maintenance command with
        // the argument auto as this player, whatever the new value.
        toggle("Auto maintenance", () -> !plugin.isManualOverride(),
                on -> plugin.onCommand(player, plugin.getCommand("maintenance"), "maintenance", new String[]{"auto"}));
        // The order of these calls fixes each control's slot; reordering them moves the items.
        number("Chunk loading radius", 1, 16, c::getDefaultRadius, c::saveRadius);
        number("Max chunks to load", 1, 20, c::getMaxChunksToLoad, c::saveMaxChunksToLoad);
        toggle("Dynamic radius", c::isDynamicRadiusEnabled, c::saveDynamicRadiusEnabled);
        // Saving the safety radius also reloads the smart unloader, which restarts its decay timer
        // and resyncs its keep-loaded set.
        number("Safety radius", 0, 16, c::getSafetyRadius, r -> {
            c.saveSafetyRadius(r);
            plugin.getSmartUnloader().reloadConfig();
        });
        number("Maintenance radius", 1, 8, c::getMaintenanceModeRadius, c::saveMaintenanceRadius);
        // Controls for running components save the value and then push it to the component; the
        // others are only saved.
        toggle("Entity limiter", c::isEntityLimiterEnabled, on -> {
            c.saveEntityLimiterEnabled(on);
            plugin.getEntityLimiter().setEnabled(on);
        });
        toggle("TPS throttle", c::isTpsThrottleEnabled, c::saveTpsThrottleEnabled);
        toggle("Load priority", c::isLoadPriorityEnabled, c::saveLoadPriorityEnabled);
        toggle("Chunk tickets", c::isTicketSystemEnabled, c::saveTicketSystemEnabled);
        toggle("Teleport preload", c::isTeleportPreloadEnabled, on -> {
            c.saveTeleportPreloadEnabled(on);
            // When getTeleportPreloader returns null, only the saved setting changes.
            if (plugin.getTeleportPreloader() != null) plugin.getTeleportPreloader().setEnabled(on);
        });
        toggle("Portal preload", c::isPortalPreloadEnabled, on -> {
            c.savePortalPreloadEnabled(on);
            if (plugin.getPortalPreloader() != null) plugin.getPortalPreloader().setEnabled(on);
        });
        toggle("Adaptive loading", c::isAdaptiveLoadingEnabled, on -> {
            c.saveAdaptiveLoadingEnabled(on);
            plugin.getAdaptiveLoader().setEnabled(on);
        });
        toggle("Geyser auto-detect", c::isGeyserAutoDetect, c::saveGeyserAutoDetect);
        toggle("Chunk cost tracking", c::isChunkCostEnabled, on -> {
            c.saveChunkCostEnabled(on);
            plugin.getCostTracker().setEnabled(on);
        });
    }

    private void number(String name, int min, int max, IntSupplier value, IntConsumer save) {
        controls.add(new Control(name, false, min, max, value, save));
    }

    private void toggle(String name, BooleanSupplier value, Consumer<Boolean> save) {
        // Adapts a boolean setting to the int form: true reads as 1, and only a saved value of
        // exactly 1 means on.
        controls.add(new Control(name, true, 0, 1, () -> value.getAsBoolean() ? 1 : 0, v -> save.accept(v == 1)));
    }

    @Override
    public void draw() {
        // Used memory is total minus free heap, and dividing by 1048576 gives whole MB: 536870912
        // bytes shows as 512.
        Runtime rt = Runtime.getRuntime();
        set(1, Material.CLOCK, "&bTPS: &f" + String.format(Locale.ROOT, "%.2f", plugin.getCurrentTps()));
        set(3, Material.REDSTONE, "&bMemory: &f" + (rt.totalMemory() - rt.freeMemory()) / 1048576 + "/"
                + rt.maxMemory() / 1048576 + " MB");
        set(5, Material.GRASS_BLOCK, "&bLoaded chunks: &f" + plugin.getLoadedChunksCount());
        set(7, Material.COMPASS, "&bRadius: &f" + plugin.getCurrentRadius());
        for (int i = 0; i < controls.size(); i++) {
            Control c = controls.get(i);
            int v = c.value().getAsInt();
            if (c.toggle()) {
                set(FIRST_CONTROL + i, v == 1 ? Material.LIME_DYE : Material.GRAY_DYE,
                        "&e" + c.name() + ": " + (v == 1 ? "&aON" : "&cOFF"), "&7Click to toggle");
            } else {
                set(FIRST_CONTROL + i, Material.PAPER, "&e" + c.name() + ": &f" + v,
                        "&7Range " + c.min() + ".." + c.max(), "&7Left click +1, right click -1");
            }
        }
        set(TOP_CHUNKS, Material.SPYGLASS, "&bTop chunks", "&7The costliest loaded chunks");
    }

    @Override
    public void click(int slot, boolean right) {
        if (slot == TOP_CHUNKS) {
            // The new menu opens on the player's region thread after this click has been handled,
            // not inside the click event.
            guiManager.later(player, () -> guiManager.openMenu(player, new TopChunksMenu(plugin, player, guiManager)));
            return;
        }
        int index = slot - FIRST_CONTROL;
        // Slots outside the controls, the status row included, do nothing.
        if (index < 0 || index >= controls.size()) return;
        Control c = controls.get(index);
        int v = c.value().getAsInt();
        // Toggles flip between 0 and 1; numbers go +1 on left click and -1 on right click, clamped
        // to range. Example: a radius of 16 with range 1..16 and a left click stays 16, so nothing
        // is saved.
        int next = c.toggle() ? 1 - v : Math.max(c.min(), Math.min(c.max(), v + (right ? -1 : 1)));
        if (next == v) return;
        c.save().accept(next);
        // While maintenance mode is on, any saved change resets the dynamic radius to the
        // maintenance radius, so a new maintenance radius takes effect at once.
        if (plugin.isMaintenanceMode()) config.setDynamicRadius(config.getMaintenanceModeRadius());
    }
}
