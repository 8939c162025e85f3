// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): a command declared in plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name, usage);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    /**
     * Falls back to the owner, which must itself implement CommandExecutor here, unlike Bukkit.
     */
    public CommandExecutor getExecutor() { return executor != null ? executor : (CommandExecutor) owner; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
    public Plugin getPlugin() { return owner; }
}
