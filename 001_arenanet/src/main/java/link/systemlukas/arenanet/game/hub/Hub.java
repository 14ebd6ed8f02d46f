package link.systemlukas.arenanet.game.hub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import link.systemlukas.arenanet.game.hud.Sidebar;
import link.systemlukas.arenanet.game.item.Items;
import link.systemlukas.arenanet.game.mapgen.Painter;
import link.systemlukas.arenanet.game.text.Msg;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The between-match space: one lobby world with its own sidebar per player.
 *
 * <p>Arriving in the hub resets a player — inventory, effects, health, and mode
 * are all reset on entry.
 */
public final class Hub {

    /**
     * One block above the deck at y 64, so players stand on the plaza surface.
     */
    private static final int SPAWN_Y = 65;

    private final World world;
    private final Msg msg;
    private final Items items;

    private final Map<UUID, Sidebar> boards = new HashMap<>();

    public Hub(World world, Msg msg, Items items) {
        this.world = world;
        this.msg = msg;
        this.items = items;
    }

    public World world() {
        return world;
    }

    /** The set spawn everyone is sent to. */
    public Location spawn() {
        // The 0.5 offsets centre the player on block (0, 0), over the sea lantern.
        return new Location(world, 0.5, SPAWN_Y, 0.5, 0f, 0f);
    }

    /** Raises the plaza: a stepped dais, four lantern posts, and the world spawn. */
    public void build() {
        Painter p = new Painter(world);

        // 0 Stepped foundation: discs shrink with depth below the deck
        for (int layer = 0; layer < 7; layer++) {
            // The radius shrinks by 1.7 per layer: 13.5 at y 64 down to 3.3 at y 58. The material
            // alternates by layer parity.
            double r = 13.5 - layer * 1.7;
            p.disc(0, 64 - layer, 0, r, layer % 2 == 0 ? Material.POLISHED_BLACKSTONE : Material.BLACKSTONE);
        }

        // 1 Tiled upper deck with a waxed copper rim and a deepslate tile band
        p.disc(0, 64, 0, 13.5, Material.POLISHED_DEEPSLATE);
        // The rings are painted after the deck disc, so they overwrite it. Reordering these calls
        // changes the floor.
        p.ring(0, 64, 0, 12.0, 13.5, Material.WAXED_CUT_COPPER);
        p.ring(0, 64, 0, 8.0, 9.0, Material.DEEPSLATE_TILES);

        // 2 Spawn marker: an orange diamond with brick strips on two sides and a lantern at its centre
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // Manhattan distance of at most 2 gives a 13-block diamond.
                if (Math.abs(dx) + Math.abs(dz) <= 2) {
                    p.set(dx, 64, dz, Material.ORANGE_CONCRETE);
                }
                // Two seven-block strips at x = ±4.
                if (Math.abs(dx) == 4 && Math.abs(dz) <= 3) {
                    p.set(dx, 64, dz, Material.POLISHED_BLACKSTONE_BRICKS);
                }
            }
        }
        // This is placed after the loop, so the lantern replaces the orange block at the centre.
        p.set(0, 64, 0, Material.SEA_LANTERN);

        // 3 Four cardinal lantern posts topped with lightning rods
        int[][] posts = {{10, 0}, {-10, 0}, {0, 10}, {0, -10}};
        for (int[] post : posts) {
            p.column(post[0], 65, 68, post[1], Material.POLISHED_BLACKSTONE_WALL);
            p.set(post[0], 69, post[1], Material.SEA_LANTERN);
            p.set(post[0], 70, post[1], Material.LIGHTNING_ROD);
        }

        // Matches the block under spawn(), so the world spawn and the teleport target agree.
        world.setSpawnLocation(0, SPAWN_Y, 0);
    }

    /**
     * The single entry point for a hero reaching the hub. Resets everything a match
     * could have altered and hands out the hub items.
     */
    public void welcome(Player p, boolean matchPlayer) {
        // Everything is reset before the teleport, so the player arrives already cleared.
        p.setGameMode(GameMode.ADVENTURE);
        p.getInventory().clear();
        p.setHealth(20);
        p.setFoodLevel(20);
        p.setFireTicks(0);
        p.getActivePotionEffects().forEach(e -> p.removePotionEffect(e.getType()));
        p.teleport(spawn());

        if (matchPlayer) {
            // Only match players get the kit chooser.
            p.getInventory().setItem(4, items.tagged(Material.NETHER_STAR, Items.TAG_KIT_SELECTOR,
                    msg.plain("hub.kit-item"), List.of(msg.plain("hub.kit-item-lore"))));
        }
        p.getInventory().setItem(8, items.tagged(Material.RED_DYE, Items.TAG_LEAVE,
                msg.plain("hub.leave-item"), List.of(msg.plain("hub.leave-item-lore"))));
        // Slot 4 holds the kit selector for match players. For anyone else it is empty after the
        // clear.
        p.getInventory().setHeldItemSlot(4);
    }

    /** Updates the sidebar of every hub player and drops boards of players who left. */
    public void refresh(HubInfo info) {
        for (Player p : world.getPlayers()) {
            // A board is created and shown only on the first refresh that sees the player; later
            // refreshes only replace its lines.
            Sidebar board = boards.computeIfAbsent(p.getUniqueId(), id -> {
                Sidebar s = new Sidebar(msg.plain("scoreboard.title"));
                s.show(p);
                return s;
            });
            board.lines(lines(info));
        }

        // Drops and disposes boards of players who are offline or in another world. A returning
        // player gets a new board on the next refresh.
        boards.entrySet().removeIf(entry -> {
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p == null || !p.getWorld().equals(world)) {
                entry.getValue().dispose();
                return true;
            }
            return false;
        });
    }

    private List<Component> lines(HubInfo info) {
        List<Component> out = new ArrayList<>();
        out.add(Component.empty());
        out.add(msg.plain("hub.board-status",
                Msg.text("status", statusText(info))));
        // The map, mode and player-count lines appear only when a map name is set.
        if (info.mapName() != null) {
            out.add(msg.plain("hub.board-map", Msg.text("map", info.mapName())));
            out.add(msg.plain("hub.board-mode", Msg.text("mode", info.modeName())));
            out.add(msg.plain("hub.board-players",
                    Msg.num("present", info.present()),
                    Msg.num("expected", info.expected())));
        }
        // The time line is hidden when seconds is 0 or negative.
        if (info.seconds() > 0) {
            out.add(msg.plain("hub.board-time", Msg.num("seconds", info.seconds())));
        }
        out.add(Component.empty());
        out.add(msg.plain("scoreboard.footer"));
        return out;
    }

    /** A short readable status for the board. */
    private String statusText(HubInfo info) {
        // Any status not listed here, including ones added later, shows as "Idle".
        return switch (info.status()) {
            case RESERVED -> "Waiting for players";
            case COUNTDOWN -> "Starting";
            case RUNNING -> "In match";
            case ENDING, RESETTING -> "Resetting";
            case DRAINING -> "Closing";
            default -> "Idle";
        };
    }

    /** Removes and disposes a player's hub sidebar. */
    public void release(Player p) {
        // The board is removed first, so a second release for the same player does nothing.
        Sidebar s = boards.remove(p.getUniqueId());
        if (s != null) {
            Sidebar.release(p);
            s.dispose();
        }
    }

    public void closeAll() {
        // Iterates over a copy because release removes entries from boards during the loop.
        for (UUID id : List.copyOf(boards.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                release(p);
            } else {
                // An offline player has no Player object to detach, so only the board itself is
                // disposed.
                boards.remove(id).dispose();
            }
        }
    }
}
