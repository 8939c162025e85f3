/*
 * Shows up to 45 tracked chunks as map items in slots 0–44, with rank i+1 in slot i, and a back
 * arrow in slot 49 of the sixth row. draw rebuilds the whole inventory on each call. click reacts
 * only to slot 49, handing the reopening of the main menu to guiManager.later.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkCostTracker;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The costliest chunks of the cost tracker, most expensive first, and a button back to the main menu. */
public class TopChunksMenu extends Menu {

    private static final int BACK = 49;
    private final DecimalFormat cost = new DecimalFormat("#.##");

    public TopChunksMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager, 54, "&8Top chunks");
    }

    @Override
    public void draw() {
        // Without the clear, a redraw with fewer chunks would keep stale entries in the higher
        // slots.
        getInventory().clear();
        ChunkCostTracker tracker = plugin.getCostTracker();
        // A disabled tracker counts as empty, so only the barrier message shows.
        List<ChunkCostTracker.ChunkCost> top = tracker.isEnabled() ? tracker.getTopChunks(45) : List.of();
        if (top.isEmpty()) set(22, Material.BARRIER, plugin.getLanguageManager().getMessage("cmtop-empty"));
        for (int i = 0; i < top.size(); i++) {
            ChunkCostTracker.ChunkCost c = top.get(i);
            set(i, Material.FILLED_MAP, plugin.getLanguageManager().getMessage("cmtop-entry", Map.of("rank", String.valueOf(i + 1),
                    "world", c.worldName, "x", String.valueOf(c.x), "z", String.valueOf(c.z), "cost", cost.format(c.costScore),
                    "entities", String.valueOf(c.entityCount), "tiles", String.valueOf(c.tileEntityCount))));
        }
        set(BACK, Material.ARROW, "&eBack");
    }

    @Override
    public void click(int slot, boolean right) {
        if (slot == BACK) guiManager.later(player, () -> guiManager.openMainMenu(player));
    }
}
