// Stand-in for the Paper API (org.bukkit.entity.Player): an online player that records what it is sent.
package org.bukkit.entity;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.*;

public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final BiConsumer<String, String> out;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final AtomicInteger particles = new AtomicInteger();
    private volatile boolean op;
    private volatile int ping;
    private volatile String lastActionBar;
    private volatile InventoryView view;

    public Player(String name, UUID uuid, Location at, BiConsumer<String, String> out) {
        super(uuid, at);
        this.name = name;
        this.out = out;
    }

    public String getName() { return name; }
    public boolean isValid() { return isOnline(); }
    public boolean isOnline() { return Bukkit.getServer().getPlayer(getUniqueId()) == this; }
    public void setOp(boolean op) { this.op = op; }
    public void addPermission(String node) { permissions.add(node); }
    /**
     * An op passes every check here, even for permissions that default to false, which Bukkit does
     * not grant to ops.
     */
    public boolean hasPermission(String node) { return op || permissions.contains(node); }
    public int getPing() { return ping; }
    public void setPing(int ping) { this.ping = ping; }

    public void sendMessage(String message) {
        messages.add(message);
        out.accept(name, message);
    }

    public List<String> getMessages() { return messages; }
    public void sendActionBar(String message) { lastActionBar = message; }
    public String getLastActionBar() { return lastActionBar; }
    public void spawnParticle(Particle particle, double x, double y, double z, int count) { particles.addAndGet(count); }
    public void spawnParticle(Particle particle, Location at, int count) { particles.addAndGet(count); }
    public int getParticleCount() { return particles.get(); }
    public boolean teleport(Location to) { return go(new PlayerTeleportEvent(this, getLocation(), to, TeleportCause.PLUGIN)); }
    public boolean moveTo(Location to) { return go(new PlayerMoveEvent(this, getLocation(), to)); }

    public boolean enterPortal(Location to) {
        return go(new PlayerPortalEvent(this, getLocation(), to, TeleportCause.NETHER_PORTAL));
    }

    private boolean go(PlayerMoveEvent event) {
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        location = event.getTo().clone();
        location.getChunk();
        return true;
    }

    /**
     * No InventoryOpenEvent is fired, so nothing can cancel the opening, unlike Paper.
     */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(inventory, this);
        return view;
    }

    public void closeInventory() {
        InventoryView v = view;
        if (v == null) return;
        view = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(v));
    }

    public InventoryView getOpenInventory() {
        InventoryView v = view;
        return v != null ? v : new InventoryView(new Inventory(null, 5, "Crafting"), this);
    }

    /**
     * An uncancelled click in the top inventory just empties that slot; no item moves to the
     * cursor as it would on a real server.
     */
    public void click(int slot, boolean right) {
        InventoryView v = view;
        if (v == null) return;
        InventoryClickEvent event = new InventoryClickEvent(v, slot, right);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled() && slot >= 0 && slot < v.getTopInventory().getSize()) v.getTopInventory().setItem(slot, null);
    }
}
