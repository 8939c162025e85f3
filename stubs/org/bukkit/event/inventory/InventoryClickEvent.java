// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent): a click in the open top inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.*;
import org.bukkit.inventory.*;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int slot;
    private final boolean right;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int slot, boolean right) {
        this.view = view;
        this.slot = slot;
        this.right = right;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public Inventory getInventory() { return view.getTopInventory(); }
    public int getRawSlot() { return slot; }
    public boolean isRightClick() { return right; }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
