// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): a fixed number of item slots.
package org.bukkit.inventory;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    /**
     * Takes any size; Bukkit.createInventory rejects sizes not a multiple of 9.
     */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public void clear() { java.util.Arrays.fill(items, null); }
    public InventoryHolder getHolder() { return holder; }
    public String getTitle() { return title; }
}
