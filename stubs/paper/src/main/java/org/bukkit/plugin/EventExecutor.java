// Stand-in: calls a listener for an event, for listeners registered without @EventHandler methods.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

@FunctionalInterface
public interface EventExecutor {
    void execute(Listener listener, Event event);
}
