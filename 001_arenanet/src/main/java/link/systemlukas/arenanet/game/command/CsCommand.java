/*
 * Routes each /cs call by its first argument, lower-cased in the root locale, to the arena
 * controller, the map admin, the setup wand or the game metrics. Every reply is sent through a msg
 * key rather than literal text. When test mode is off, the test-only subcommands fall through to
 * help, and tab completion leaves them out the same way. The map and wand paths check names with
 * MapWorkspace.validName before they reach a draft. Tab completion follows the same argument
 * positions the handlers parse.
 */
package link.systemlukas.arenanet.game.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import link.systemlukas.arenanet.game.CoreSiegePlugin;
import link.systemlukas.arenanet.game.arena.ArenaController;
import link.systemlukas.arenanet.game.arena.GameMetrics;
import link.systemlukas.arenanet.game.lifecycle.MatchLifecycle;
import link.systemlukas.arenanet.game.lifecycle.Roster;
import link.systemlukas.arenanet.game.mapgen.MapBuilder;
import link.systemlukas.arenanet.game.mapgen.MapBuilders;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.TeamRuntime;
import link.systemlukas.arenanet.game.model.TeamColor;
import link.systemlukas.arenanet.game.text.Msg;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The /cs admin command: reload, start, end, status, map and wand, plus assault and gc in test
 * mode. Every path needs arenanet.admin and returns true, so the registered usage text is never
 * printed.
 */
public final class CsCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "arenanet.admin";
    /**
     * Offered as first words in tab completion; "help" is not a switch case and reaches help()
     * through the default branch.
     */
    private static final List<String> SUB = List.of("help", "reload", "start", "end", "status", "map", "wand");
    private static final List<String> TEST_SUB = List.of("assault", "gc");
    /**
     * "info" has no case of its own: once "list" has returned and this list has filtered the
     * action, the default branch of map() covers it.
     */
    private static final List<String> MAP_SUB = List.of("list", "generate", "tp", "save", "preview", "info", "radius");

    private final CoreSiegePlugin plugin;
    private final ArenaController arena;
    private final MapAdmin mapAdmin;
    private final SetupWand wand;
    private final GameMetrics metrics;
    private final Msg msg;
    private final boolean testMode;

    public CsCommand(CoreSiegePlugin plugin, ArenaController arena, MapAdmin mapAdmin, SetupWand wand,
                     GameMetrics metrics, Msg msg, boolean testMode) {
        this.plugin = plugin;
        this.arena = arena;
        this.mapAdmin = mapAdmin;
        this.wand = wand;
        this.metrics = metrics;
        this.msg = msg;
        this.testMode = testMode;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before anything else, help included.
        if (!sender.hasPermission(PERMISSION)) {
            msg.send(sender, "command.no-permission");
            return true;
        }
        // A bare /cs shows help.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> plugin.reloadAll(sender);
            // The controller returns whether it accepted the request, which picks the reply key.
            case "start" -> msg.send(sender, arena.forceStart() ? "admin.started" : "admin.start-refused");
            case "end" -> msg.send(sender, arena.forceEnd() ? "admin.ended" : "admin.end-refused");
            case "status" -> status(sender);
            case "map" -> map(sender, args);
            case "wand" -> wand(sender, args);
            case "assault" -> {
                if (testMode) assault(sender, args);
                else help(sender);
            }
            case "gc" -> {
                if (testMode) gc(sender);
                else help(sender);
            }
            default -> help(sender);
        }
        return true;
    }

    private void help(CommandSender sender) {
        msg.send(sender, "admin.help");
        if (testMode) msg.send(sender, "admin.help-test");
    }

    private void status(CommandSender sender) {
        MatchLifecycle life = arena.lifecycle();
        Roster roster = life.roster();
        // When both stop and drain are requested, only "(stopping)" is shown.
        String flags = life.stopRequested() ? " (stopping)" : life.drainRequested() ? " (draining)" : "";
        // Whole seconds come from integer division, so 2999 ms shows as 2; with no roster, present
        // and expected show as 0.
        msg.send(sender, "admin.status", Msg.text("server", arena.network().serverId()),
                Msg.text("status", life.status() + flags), Msg.text("match", life.matchId() == null ? "-" : life.matchId()),
                Msg.num("present", roster == null ? 0 : roster.presentCount()),
                Msg.num("expected", roster == null ? 0 : roster.size()),
                Msg.num("seconds", life.remainingMs() / 1000), Msg.num("maps", arena.maps().all().size()));
        MatchSession s = arena.session();
        if (s == null) return;
        for (TeamRuntime t : s.teams()) {
            // A member counts as alive only if they have player state, are not eliminated and are
            // online.
            long alive = t.members().stream().filter(id -> s.player(id) != null && !s.player(id).eliminated()
                    && s.online(id).isPresent()).count();
            msg.send(sender, "admin.status-team", Msg.team("team", t.color()),
                    Msg.num("hp", (int) Math.ceil(t.core().hp())), Msg.num("alive", alive));
        }
    }

    private void map(CommandSender sender, String[] args) {
        // "/cs map" with no action lists the maps.
        String action = args.length < 2 ? "list" : args[1].toLowerCase(Locale.ROOT);
        if (action.equals("list")) {
            mapAdmin.list(sender);
            return;
        }
        // Every action other than list needs a name, and an unknown action shows help.
        if (!MAP_SUB.contains(action) || args.length < 3) {
            help(sender);
            return;
        }
        // The name is lower-cased before it is checked, but the error message shows the argument
        // as it was typed.
        String name = args[2].toLowerCase(Locale.ROOT);
        if (!MapWorkspace.validName(name)) {
            msg.send(sender, "admin.map-bad-name", Msg.text("name", args[2]));
            return;
        }
        switch (action) {
            case "generate" -> mapAdmin.generate(sender, name);
            case "tp" -> {
                if (sender instanceof Player p) mapAdmin.tp(p, name);
                else msg.send(sender, "command.players-only");
            }
            case "save" -> mapAdmin.save(sender, name);
            case "preview" -> mapAdmin.preview(sender, name);
            case "radius" -> radius(sender, name, args);
            default -> msg.send(sender, "admin.map-info", Msg.text("name", name),
                    Msg.text("summary", mapAdmin.draftFor(name).summary()));
        }
    }

    /** map radius NAME BLOCKS: the zone radius of the draft, around its current center. */
    private void radius(CommandSender sender, String name, String[] args) {
        double radius;
        try {
            // A missing or unparsable value becomes 0, which the check below rejects.
            radius = args.length > 3 ? Double.parseDouble(args[3]) : 0;
        } catch (NumberFormatException e) {
            radius = 0;
        }
        // Written as !(radius > 0) so that NaN is rejected along with zero and negative values,
        // since NaN > 0 is false.
        if (!(radius > 0)) {
            msg.send(sender, "admin.map-bad-radius");
            return;
        }
        mapAdmin.draftFor(name).zoneRadius(radius);
        msg.send(sender, "admin.map-radius", Msg.text("name", name), Msg.num("radius", radius));
    }

    /** wand | wand clear | wand KIND [TEAM] [MAP]; SPAWN, CORE, GENERATOR and TERMINAL need a team. */
    private void wand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            msg.send(sender, "command.players-only");
            return;
        }
        if (args.length < 2) {
            wand.give(p);
            return;
        }
        if (args[1].equalsIgnoreCase("clear")) {
            wand.forget(p.getUniqueId());
            msg.send(p, "wand.cleared");
            return;
        }
        SetupWand.Kind kind;
        try {
            // The kind matches regardless of case; an unknown kind shows help.
            kind = SetupWand.Kind.valueOf(args[1].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            help(sender);
            return;
        }
        // Index of the optional map argument: it moves to 3 when a team is consumed, so "wand core
        // red arena1" reads the map from args[3], while "wand corner arena1" reads it from
        // args[2].
        int next = 2;
        TeamColor team = null;
        if (needsTeam(kind)) {
            // A missing or unknown team id both lead to the need-team reply.
            team = args.length > 2 ? TeamColor.byId(args[2]).orElse(null) : null;
            if (team == null) {
                msg.send(p, "wand.need-team");
                return;
            }
            next = 3;
        }
        String map = args.length > next ? args[next].toLowerCase(Locale.ROOT)
                : MapWorkspace.mapOf(p.getWorld().getName()).orElse(wand.selectedMap(p));
        if (!MapWorkspace.validName(map)) {
            // String.valueOf prints a null map as the text null instead of failing.
            msg.send(p, "admin.map-bad-name", Msg.text("name", String.valueOf(map)));
            return;
        }
        // A draft must exist for the wand to mark into.
        mapAdmin.draftFor(map);
        wand.select(p, map, kind, team);
        msg.send(p, "wand.selected", Msg.text("kind", kind.name().toLowerCase(Locale.ROOT)),
                Msg.text("team", team == null ? "-" : team.id()), Msg.text("map", map));
    }

    private static boolean needsTeam(SetupWand.Kind kind) {
        return kind == SetupWand.Kind.SPAWN || kind == SetupWand.Kind.CORE || kind == SetupWand.Kind.GENERATOR
                || kind == SetupWand.Kind.TERMINAL;
    }

    /** Test mode: takes all remaining health of a team's core in the running match. */
    private void assault(CommandSender sender, String[] args) {
        MatchSession s = arena.session();
        TeamColor color = args.length > 1 ? TeamColor.byId(args[1]).orElse(null) : null;
        // A team is found only when a session exists, is running and the colour id is known.
        TeamRuntime team = s == null || color == null || !s.running() ? null : s.team(color.index());
        if (team == null || !team.core().alive()) {
            msg.send(sender, "admin.assault-refused");
            return;
        }
        // Damage equal to the core's current HP is applied through the zone-damage path; the reply
        // below reports the HP left afterwards.
        s.cores().zoneDamage(team, team.core().hp());
        msg.send(sender, "admin.assault", Msg.team("team", color), Msg.num("hp", (int) Math.ceil(team.core().hp())));
    }

    /** Test mode: collects garbage and reports the heap and the loaded worlds. */
    private void gc(CommandSender sender) {
        System.gc();
        Runtime rt = Runtime.getRuntime();
        // Refreshes the game gauges now instead of waiting for the next periodic sample.
        metrics.sample(arena.lifecycle().status(), arena.session());
        // Bytes are turned into MiB by integer division, so 157286400 shows as 150.
        msg.send(sender, "admin.gc", Msg.num("used", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)),
                Msg.num("max", rt.maxMemory() / (1024 * 1024)), Msg.num("worlds", Bukkit.getWorlds().size()));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION)) return List.of();
        List<String> options = new ArrayList<>();
        String first = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            options.addAll(SUB);
            if (testMode) options.addAll(TEST_SUB);
        } else if (first.equals("map") && args.length == 2) {
            options.addAll(MAP_SUB);
        } else if (first.equals("map") && args.length == 3) {
            // For generate, completion offers builder names; the other map actions offer existing
            // map names.
            if (args[1].equalsIgnoreCase("generate")) options.addAll(MapBuilders.all().stream().map(MapBuilder::name).toList());
            else options.addAll(mapNames());
        } else if (first.equals("wand") && args.length == 2) {
            options.add("clear");
            Stream.of(SetupWand.Kind.values()).map(k -> k.name().toLowerCase(Locale.ROOT)).forEach(options::add);
        } else if (first.equals("wand") && args.length >= 3) {
            // The third argument is completed with team ids only for the kinds that need a team;
            // every later position offers map names.
            boolean team = args.length == 3 && Stream.of(SetupWand.Kind.values())
                    .anyMatch(k -> k.name().equalsIgnoreCase(args[1]) && needsTeam(k));
            options.addAll(team ? teamIds() : mapNames());
        } else if (testMode && first.equals("assault") && args.length == 2) {
            options.addAll(teamIds());
        }
        // Options are filtered by prefix against the last argument, lower-cased.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.startsWith(typed)).toList();
    }

    private List<String> mapNames() {
        // Map names come from each template's definition.
        return arena.maps().all().stream().map(t -> t.definition().name()).toList();
    }

    private static List<String> teamIds() {
        return Stream.of(TeamColor.values()).map(TeamColor::id).toList();
    }
}
