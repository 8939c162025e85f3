// Stand-in for the Bukkit API (org.bukkit.command.ConsoleCommandSender): has every permission, prints to stdout.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    /**
     * Records each message for getMessages, which the Bukkit console lacks.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println(ChatColor.stripColor(message));
    }

    public boolean hasPermission(String node) { return true; }
    public String getName() { return "CONSOLE"; }
    public List<String> getMessages() { return messages; }
}
