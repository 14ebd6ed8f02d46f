package link.systemlukas.arenanet.game.command;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import link.systemlukas.arenanet.game.item.Items;
import link.systemlukas.arenanet.game.map.MapDraft;
import link.systemlukas.arenanet.game.map.Pos;
import link.systemlukas.arenanet.game.model.TeamColor;
import link.systemlukas.arenanet.game.text.Msg;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The setup wand: right-click a block to mark it into the current {@link MapDraft}. The mode (which
 * role is being marked) is set per player via {@link #select}; the clicked block's location becomes the
 * position (spawns are marked one block above, centred, facing the player's yaw; the spectator point is
 * taken from the player's own location).
 */
public final class SetupWand {

    public enum Kind { SPAWN, CORE, GENERATOR, TERMINAL, RELIC, ZONE, SPECTATOR }

    private record Mode(String map, Kind kind, TeamColor team) {}

    private final Items items;
    private final Msg msg;
    private final MapWorkspace workspace;
    /**
     * Modes are keyed by player UUID and stay until forget removes them.
     */
    private final Map<UUID, Mode> modes = new HashMap<>();

    public SetupWand(Items items, Msg msg, MapWorkspace workspace) {
        this.items = items;
        this.msg = msg;
        this.workspace = workspace;
    }

    /** A fresh wand for the authoring admin. */
    public void give(Player p) {
        p.getInventory().addItem(items.tagged(Material.BLAZE_ROD, Items.TAG_WAND,
                msg.plain("wand.name"), List.of(msg.plain("wand.lore"))));
    }

    /** Sets what the player's next click marks. */
    public void select(Player p, String map, Kind kind, TeamColor team) {
        modes.put(p.getUniqueId(), new Mode(map, kind, team));
    }

    public String selectedMap(Player p) {
        Mode m = modes.get(p.getUniqueId());
        return m == null ? null : m.map();
    }

    public void interact(PlayerInteractEvent e) {
        // The event is cancelled before any check, so the rod never acts normally, even for
        // players without permission or on left clicks.
        e.setCancelled(true);
        Player p = e.getPlayer();
        if (!p.hasPermission("arenanet.admin") || e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Mode mode = modes.get(p.getUniqueId());
        if (mode == null) {
            msg.send(p, "wand.no-mode");
            return;
        }
        MapDraft draft = workspace.get(mode.map()).orElse(null);
        if (draft == null) {
            msg.send(p, "wand.no-draft");
            return;
        }
        // For RIGHT_CLICK_BLOCK, Bukkit always supplies the clicked block.
        Block b = e.getClickedBlock();
        Location l = b.getLocation();
        // A block location has whole-number coordinates, so this is the block's corner.
        Pos block = Pos.of(l.getX(), l.getY(), l.getZ());
        // Spawns stand centred on top of the block with level pitch. For example, the block at
        // 10,64,-3 gives 10.5,65,-2.5, facing the player's current yaw.
        Pos stand = new Pos(l.getX() + 0.5, l.getY() + 1, l.getZ() + 0.5, p.getLocation().getYaw(), 0);
        switch (mode.kind()) {
            case SPAWN -> draft.addSpawn(mode.team(), stand);
            case CORE -> draft.core(mode.team(), block);
            case GENERATOR -> draft.addGenerator(mode.team(), block);
            case TERMINAL -> draft.addTerminal(mode.team(), block);
            case RELIC -> draft.addRelic(block);
            case ZONE -> draft.zone(block, 100);
            // The spectator point is one block above the player's feet and keeps the player's view
            // direction. The clicked block is ignored here.
            case SPECTATOR -> draft.spectator(new Pos(p.getLocation().getX(), p.getLocation().getY() + 1,
                    p.getLocation().getZ(), p.getLocation().getYaw(), p.getLocation().getPitch()));
        }
        // The reported coordinates are those of the clicked block, even for spawns and the
        // spectator point.
        msg.send(p, "wand.marked", Msg.text("kind", mode.kind().name().toLowerCase()),
                Msg.text("at", l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ()));
    }

    public void forget(UUID id) {
        modes.remove(id);
    }
}
