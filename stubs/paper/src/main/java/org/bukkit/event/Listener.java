// Stand-in: a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
