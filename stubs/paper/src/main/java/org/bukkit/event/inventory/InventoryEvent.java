// Stand-in: an event in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;

/**
 * Every inventory event can be cancelled here, unlike Bukkit's InventoryEvent.
 */
public abstract class InventoryEvent extends CancellableEvent {
    private final InventoryView view;

    protected InventoryEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
}
