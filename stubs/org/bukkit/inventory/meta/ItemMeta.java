// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta): display name and lore.
package org.bukkit.inventory.meta;

import java.util.*;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    public void setDisplayName(String name) { displayName = name; }
    public String getDisplayName() { return displayName; }
    public boolean hasDisplayName() { return displayName != null; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public ItemMeta clone() {
        ItemMeta m = new ItemMeta();
        m.displayName = displayName;
        m.setLore(lore);
        return m;
    }
}
