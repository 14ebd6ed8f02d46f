// Stand-in: the console. A plain line is a console command; the verbs below drive simulated
// players. Lines are handled on the server thread, one a tick, and `tick N` waits N ticks.
package link.systemlukas.arenanet.stub.paper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Item;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private static final String HELP = """
            Console verbs (any other line is a console command, e.g. `cs status`):
              join NAME | quit NAME | op NAME | deop NAME | list
              as NAME /command | as NAME chat text
              look NAME                    what NAME sees, and what NAME was sent since the last look
              hold NAME SLOT               select hotbar slot 0-8
              click NAME SLOT [left|right|shift]   raw slot of the open view (menu slots first)
              use NAME [x y z | @ENTITY]   right click the air, a block or an entity (#id or player name)
              hit NAME x y z | break NAME x y z | place NAME x y z
              attack NAME OTHER            OTHER is a player name or @id
              tp NAME x y z [world]
              tick N | stop""";

    private final Server server;
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();
    private long waitUntil;

    public Console(Server server) { this.server = server; }

    public void submit(String line) { lines.add(line); }

    /** Handles the next line unless a `tick N` is still waiting. */
    public void tick() {
        if (server.currentTick() < waitUntil) return;
        String line = lines.poll();
        if (line == null || line.isBlank()) return;
        try {
            handle(line.trim());
        } catch (RuntimeException e) {
            server.getLogger().log(Level.WARNING, "Console line failed: " + line, e);
        }
    }

    private void say(String s) { System.out.println(s); }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    private void handle(String line) {
        String[] a = line.split("\\s+");
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "help" -> say(HELP);
            case "join" -> join(a[1]);
            case "quit" -> quit(player(a[1]));
            case "op", "deop" -> {
                boolean op = a[0].equals("op");
                if (op) server.ops().add(Player.offlineId(a[1])); else server.ops().remove(Player.offlineId(a[1]));
                say((op ? "Made " : "Took op from ") + a[1]);
            }
            case "list" -> say(server.getOnlinePlayers().size() + " online: "
                    + server.getOnlinePlayers().stream().map(Player::getName).toList());
            case "as" -> as(player(a[1]), line.split("\\s+", 3)[2]);
            case "look" -> look(player(a[1]));
            case "hold" -> player(a[1]).getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
            case "click" -> click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? a[3] : "left");
            case "use" -> use(player(a[1]), a);
            case "hit" -> hit(player(a[1]), block(player(a[1]), a, 2));
            case "break" -> breakBlock(player(a[1]), block(player(a[1]), a, 2));
            case "place" -> place(player(a[1]), block(player(a[1]), a, 2));
            case "attack" -> attack(player(a[1]), entity(a[2]));
            case "tp" -> tp(player(a[1]), a);
            case "tick" -> waitUntil = server.currentTick() + Long.parseLong(a[1]);
            case "stop" -> server.shutdown();
            default -> {
                if (!server.dispatchCommand(server.getConsoleSender(), line)) say("Unknown command: " + a[0] + " (try help)");
            }
        }
    }

    private void join(String name) {
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        World world = server.getWorlds().get(0);
        Player p = new Player(name, world.getSpawnLocation().add(0.5, 0, 0.5));
        server.addPlayer(p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        server.getPluginManager().callEvent(e);
        if (e.joinMessage() != null) server.broadcast(e.joinMessage());
        say(name + " joined (" + p.getUniqueId() + ")");
    }

    private void quit(Player p) {
        PlayerQuitEvent e = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW));
        server.getPluginManager().callEvent(e);
        p.closeInventory();
        p.setOnline(false);
        server.removePlayer(p);
        if (e.quitMessage() != null) server.broadcast(e.quitMessage());
        say(p.getName() + " quit");
    }

    /** Every player quits, as when the server stops. */
    public void quitAll() {
        for (Player p : server.getOnlinePlayers()) quit(p);
    }

    private void as(Player p, String text) {
        if (text.startsWith("/")) {
            if (!server.dispatchCommand(p, text.substring(1))) p.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
        viewers.add(server.getConsoleSender());
        AsyncChatEvent e = new AsyncChatEvent(p, viewers, Component.text(text));
        // This event is called on the server thread during a console tick, whereas Paper fires
        // AsyncChatEvent off the main thread.
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        for (Audience v : e.viewers()) v.sendMessage(e.renderer().render(p, Component.text(p.getName()), e.message(), v));
    }

    private Block block(Player p, String[] a, int from) {
        return p.getWorld().getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private Entity entity(String ref) {
        if (!ref.startsWith("@")) return player(ref);
        String id = ref.substring(1);
        for (World w : server.getWorlds()) {
            for (Entity e : w.getEntities()) {
                if (String.valueOf(e.getEntityId()).equals(id) || e.getName().equalsIgnoreCase(id)) return e;
            }
        }
        throw new IllegalArgumentException("No entity " + ref);
    }

    private ItemStack inHand(Player p) {
        ItemStack it = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
        return it;
    }

    private void use(Player p, String[] a) {
        if (a.length == 3 && a[2].startsWith("@")) {
            server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, entity(a[2]), EquipmentSlot.HAND));
            return;
        }
        Block b = a.length >= 5 ? block(p, a, 2) : null;
        // The clicked face is always UP here, whereas in the game it is whichever side of the
        // block was clicked.
        server.getPluginManager().callEvent(new PlayerInteractEvent(p, b == null ? Action.RIGHT_CLICK_AIR
                : Action.RIGHT_CLICK_BLOCK, inHand(p), b, b == null ? null : BlockFace.UP, EquipmentSlot.HAND));
    }

    private void hit(Player p, Block b) {
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, inHand(p), b, BlockFace.UP, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(e);
        if (e.useInteractedBlock() != Event.Result.DENY || e.useItemInHand() != Event.Result.DENY) {
            BlockDamageEvent d = new BlockDamageEvent(p, b, inHand(p));
            server.getPluginManager().callEvent(d);
            say(d.isCancelled() ? "Digging " + b + " was cancelled" : p.getName() + " digs " + b);
        }
    }

    private void breakBlock(Player p, Block b) {
        if (b.isEmpty()) throw new IllegalArgumentException("There is no block at " + b.getLocation());
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            say("Breaking " + b + " was cancelled");
            return;
        }
        Material was = b.getType();
        b.setType(Material.AIR);
        // The drop is always one item of the broken block's own material, whereas the game's loot
        // tables decide drops, for example stone gives cobblestone and the wrong tool gives
        // nothing.
        if (e.isDropItems() && p.getGameMode() == GameMode.SURVIVAL) {
            b.getWorld().dropItem(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(was));
        }
        say(p.getName() + " broke " + was);
    }

    private void place(Player p, Block b) {
        ItemStack hand = inHand(p);
        if (hand == null || !hand.getType().isBlock()) throw new IllegalArgumentException(p.getName() + " holds no block");
        BlockData before = b.getBlockData();
        b.setType(hand.getType());
        // The block placed against is always the one below here, whereas Paper passes the block
        // that was actually clicked.
        BlockPlaceEvent e = new BlockPlaceEvent(b, b.getRelative(BlockFace.DOWN), hand.clone(), p);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            b.setBlockData(before);
            say("Placing " + hand.getType() + " was cancelled");
            return;
        }
        if (p.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
        say(p.getName() + " placed " + b);
    }

    private void attack(Player p, Entity victim) {
        ItemStack hand = inHand(p);
        String tool = hand == null ? "" : hand.getType().name();
        // Sword damage follows the game's base values, from 4 for wooden to 8 for netherite; every
        // other item, axes included, deals 1 here. The game uses each item's own attack damage,
        // with cooldown and critical hits on top.
        double damage = tool.endsWith("_SWORD") ? Map.of("WOODEN", 4, "GOLDEN", 4, "STONE", 5, "IRON", 6, "DIAMOND", 7,
                "NETHERITE", 8).getOrDefault(tool.substring(0, tool.indexOf('_')), 1) : 1;
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(p, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            say("The attack was cancelled");
        } else if (victim instanceof LivingEntity l && !victim.isInvulnerable()) {
            l.setHealth(Math.max(0, l.getHealth() - e.getFinalDamage()));
            say(victim.getName() + " took " + e.getFinalDamage() + ", health " + l.getHealth());
        }
    }

    private void tp(Player p, String[] a) {
        World w = a.length > 5 ? server.getWorld(a[5]) : p.getWorld();
        if (w == null) throw new IllegalArgumentException("No world " + a[5]);
        Location from = p.getLocation();
        Location to = new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                from.getYaw(), from.getPitch());
        if (w == from.getWorld()) {
            int teleports = p.teleports();
            PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
            server.getPluginManager().callEvent(e);
            if (e.isCancelled() || p.teleports() != teleports) {
                say(e.isCancelled() ? "The move was cancelled" : p.getName() + " was moved to " + p.getLocation());
                return;
            }
            to = e.getTo();
        }
        p.teleport(to);
        say(p.getName() + " is at " + p.getLocation());
    }

    private void click(Player p, int raw, String how) {
        InventoryView view = p.getOpenInventory();
        ClickType type = switch (how) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        InventoryClickEvent e = new InventoryClickEvent(view, raw, type);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            say("The click was cancelled");
            return;
        }
        Inventory inv = e.getClickedInventory();
        if (inv == null) return;
        int slot = e.getSlot();
        ItemStack current = inv.getItem(slot);
        if (type.isShiftClick()) {
            if (current == null) return;
            Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            Map<Integer, ItemStack> left = other.addItem(current);
            inv.setItem(slot, left.isEmpty() ? null : left.get(0));
        } else {
            // Left and right clicks both just swap the cursor and the slot here; in the game, a
            // right click picks up half a stack or places one item, and equal items merge into one
            // stack.
            inv.setItem(slot, p.getItemOnCursor());
            p.setItemOnCursor(current);
        }
        say("Clicked; on the cursor: " + describe(p.getItemOnCursor()));
    }

    // --- look -----------------------------------------------------------------------------------

    private void look(Player p) {
        Location l = p.getLocation();
        StringBuilder b = new StringBuilder();
        b.append("== ").append(p.getName()).append(p.isOp() ? " (op)" : "").append('\n');
        b.append(String.format(Locale.ROOT, "world %s at %.2f %.2f %.2f, %s, health %.1f/%.1f, food %d%n",
                l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), p.getGameMode(), p.getHealth(),
                p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue(), p.getFoodLevel()));
        b.append("inventory (held slot ").append(p.getInventory().getHeldItemSlot()).append("):\n");
        slots(b, p.getInventory());
        Inventory top = p.getOpenInventory().getTopInventory();
        if (top.getType() != org.bukkit.event.inventory.InventoryType.CRAFTING) {
            b.append("open menu \"").append(Text.plain(top.title())).append("\" (").append(top.getSize()).append(" slots):\n");
            slots(b, top);
        }
        List<Component> sidebar = p.getScoreboard().sidebar();
        if (!sidebar.isEmpty()) {
            b.append("sidebar \"").append(Text.plain(sidebar.get(0))).append("\":\n");
            for (Component line : sidebar.subList(1, sidebar.size())) b.append("  ").append(Text.plain(line)).append('\n');
        }
        for (BossBar bar : p.bossBars()) {
            b.append(String.format(Locale.ROOT, "boss bar \"%s\" %.0f%% %s%n", Text.plain(bar.name()), bar.progress() * 100, bar.color()));
        }
        Map<String, Integer> particles = new java.util.TreeMap<>();
        for (World.Shown s : l.getWorld().shownParticles()) {
            if (s.at().distanceSquared(l) > 64) continue;
            particles.merge(s.particle() + (s.data() instanceof org.bukkit.Particle.DustOptions d ? " " + d.getColor() : ""), 1, Integer::sum);
        }
        if (!particles.isEmpty()) b.append("particles lately: ").append(particles).append('\n');
        if (!Text.plain(p.playerListHeader()).isEmpty() || !Text.plain(p.playerListFooter()).isEmpty()) {
            b.append("tab list: ").append(Text.plain(p.playerListHeader())).append(" | ").append(Text.plain(p.playerListFooter())).append('\n');
        }
        if (!p.getActivePotionEffects().isEmpty()) b.append("effects: ").append(p.getActivePotionEffects()).append('\n');
        for (Entity e : l.getWorld().getNearbyEntities(l, 16, 16, 16, e -> e != p)) {
            b.append("near: #").append(e.getEntityId()).append(' ').append(e.getName());
            if (e instanceof TextDisplay t) b.append(" \"").append(Text.plain(t.text())).append('"');
            if (e instanceof Item i) b.append(' ').append(describe(i.getItemStack()));
            Location el = e.getLocation();
            b.append(String.format(Locale.ROOT, " at %.1f %.1f %.1f%n", el.getX(), el.getY(), el.getZ()));
        }
        b.append("received since the last look:\n");
        for (String s : p.drainReceived()) b.append("  ").append(s).append('\n');
        System.out.print(b);
    }

    private static void slots(StringBuilder b, Inventory inv) {
        ItemStack[] all = inv.getContents();
        for (int i = 0; i < all.length; i++) if (all[i] != null) b.append("  ").append(i).append(": ").append(describe(all[i])).append('\n');
    }

    private static String describe(ItemStack it) {
        if (it == null) return "nothing";
        StringBuilder b = new StringBuilder(it.getType().name()).append(" x").append(it.getAmount());
        if (!it.hasItemMeta()) return b.toString();
        ItemMeta m = it.getItemMeta();
        if (m.displayName() != null) b.append(" \"").append(Text.plain(m.displayName())).append('"');
        if (!m.getPersistentDataContainer().isEmpty()) b.append(' ').append(m.getPersistentDataContainer().values());
        if (!m.getEnchants().isEmpty()) b.append(' ').append(m.getEnchants());
        return b.toString();
    }
}
