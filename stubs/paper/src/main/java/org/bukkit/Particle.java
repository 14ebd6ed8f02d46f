// Stand-in: the particles ArenaNet shows (the stand-in draws none).
package org.bukkit;

public enum Particle { BLOCK, CLOUD, EXPLOSION, HAPPY_VILLAGER, HEART, POOF, SMOKE }
