// Stand-in: an event a handler can cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
