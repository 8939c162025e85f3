package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkCostTracker;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The costliest chunks of the cost tracker, most expensive first, and a button back to the main menu. */
public class TopChunksMenu extends Menu {

    private static final int BACK = 49;

    public TopChunksMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager, 54, "&8Top chunks");
    }

    @Override
    public void draw() {
        getInventory().clear();
        ChunkCostTracker tracker = plugin.getCostTracker();
        List<ChunkCostTracker.ChunkCost> top = tracker.isEnabled() ? tracker.getTopChunks(45) : List.of();
        if (top.isEmpty()) set(22, Material.BARRIER, plugin.getLanguageManager().getMessage("cmtop-empty"));
        for (int i = 0; i < top.size(); i++) {
            ChunkCostTracker.ChunkCost c = top.get(i);
            set(i, Material.FILLED_MAP, "&e#" + (i + 1) + " &f" + c.worldName + " [" + c.x + ", " + c.z + "]",
                    "&7Cost: &f" + String.format(Locale.ROOT, "%.1f", c.costScore),
                    "&7Entities: &f" + c.entityCount, "&7Tiles: &f" + c.tileEntityCount);
        }
        set(BACK, Material.ARROW, "&eBack");
    }

    @Override
    public void click(int slot, boolean right) {
        if (slot == BACK) guiManager.later(player, () -> guiManager.openMainMenu(player));
    }
}
