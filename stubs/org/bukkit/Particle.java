// Stand-in for the Bukkit API (org.bukkit.Particle).
package org.bukkit;

public enum Particle { FLAME, END_ROD, HAPPY_VILLAGER, CLOUD }
