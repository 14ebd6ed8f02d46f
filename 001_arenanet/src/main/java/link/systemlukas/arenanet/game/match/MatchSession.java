/*
 * Holds every piece of state for one match and routes the game loop through the per-feature
 * services. The constructor groups roster members into teams, creates a player record for each,
 * builds the services (each one receives this session) and reserves protected blocks. Phases only
 * move forward: start() applies kits, switches to RUNNING, stamps the start time, initialises
 * services and places online members. After that, tick() drives the services with the match time,
 * end() freezes the clock and zone, and close() releases the services. Match time comes from
 * matchMs(), so services see the same timeline.
 */
package link.systemlukas.arenanet.game.match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import link.systemlukas.arenanet.game.build.BlockRules;
import link.systemlukas.arenanet.game.build.DelayedActions;
import link.systemlukas.arenanet.game.economy.TeamUpgrades;
import link.systemlukas.arenanet.game.kit.Cooldowns;
import link.systemlukas.arenanet.game.kit.Kit;
import link.systemlukas.arenanet.game.lifecycle.PlayerStats;
import link.systemlukas.arenanet.game.lifecycle.Roster;
import link.systemlukas.arenanet.game.map.MapDefinition;
import link.systemlukas.arenanet.game.map.Pos;
import link.systemlukas.arenanet.game.model.TeamColor;
import link.systemlukas.arenanet.game.rules.CoreModel;
import link.systemlukas.arenanet.game.rules.Outcome;
import link.systemlukas.arenanet.game.rules.TeamState;
import link.systemlukas.arenanet.game.rules.WinConditions;
import link.systemlukas.arenanet.game.shop.ResourceBank;
import link.systemlukas.arenanet.game.text.Msg;
import link.systemlukas.arenanet.protocol.GameMode;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/** All state of one running match. */
public final class MatchSession {

  /**
   * Phases advance STAGING, then RUNNING via start(), then ENDED via end(); matchMs() and tick()
   * branch on the current one.
   */
  public enum Phase { STAGING, RUNNING, ENDED }

  private final Deps deps;
  private final World world;
  private final MapDefinition map;
  private final GameMode mode;
  private final String matchId;
  private final Roster roster;
  private final Map<UUID, Kit> kitChoices;

  /**
   * Keyed by team index in a TreeMap, so teams(), reserveBlocks and teamStates all walk teams in
   * ascending index order.
   */
  private final Map<Integer, TeamRuntime> teams = new TreeMap<>();
  /**
   * Insertion order follows roster.members(), so players() and stats() come out in roster order.
   */
  private final Map<UUID, PlayerState> players = new LinkedHashMap<>();

  private final BlockRules blocks;
  private final DelayedActions delayed = new DelayedActions();
  private final Cooldowns cooldowns = new Cooldowns();
  private final ResourceBank bank;

  private final GearService gear;
  private final CoreService cores;
  private final DeathService deaths;
  private final AbilityService abilities;
  private final GeneratorService generators;
  private final ZoneService zone;
  private final HudService hud;

  /**
   * Packed BlockRules.key values of every team terminal, filled by reserveBlocks and looked up by
   * isTerminal.
   */
  private final Set<Long> terminals = new HashSet<>();

  private Phase phase = Phase.STAGING;
  private long startedAtWall;
  /**
   * Written once by end(), so matchMs() stops advancing after the match ends.
   */
  private long endedAtWall;
  private Outcome outcome;

  public MatchSession(Deps deps, World world, MapDefinition map, GameMode mode, String matchId,
                      Roster roster, Map<UUID, String> names, Map<UUID, Kit> kitChoices) {
    this.deps = deps;
    this.world = world;
    this.map = map;
    this.mode = mode;
    this.matchId = matchId;
    this.roster = roster;
    this.kitChoices = kitChoices;
    this.blocks = new BlockRules(map.minBuildY(), map.maxBuildY(),
        map.zoneCenter().x(), map.zoneCenter().z(), map.zoneRadius());
    this.bank = new ResourceBank(deps.items());

    // Teams are created lazily for the first member seen, so only teams with at least one member
    // exist. A member without a team makes orElseThrow throw. A missing name falls back to the
    // first 8 characters of the UUID string.
    for (UUID id : roster.members()) {
      int teamIndex = roster.teamOf(id).orElseThrow();
      TeamRuntime team = teams.computeIfAbsent(teamIndex, this::buildTeam);
      team.members().add(id);
      // WARDEN is only a placeholder until start() applies the kit choices.
      players.put(id, new PlayerState(id, names.getOrDefault(id, id.toString().substring(0, 8)), team, Kit.WARDEN));
    }

    // The services are built only after teams and players are filled, because they receive this
    // session. reserveBlocks runs last, once the teams exist.
    this.gear = new GearService(this);
    this.cores = new CoreService(this);
    this.deaths = new DeathService(this);
    this.abilities = new AbilityService(this);
    this.generators = new GeneratorService(this);
    this.zone = new ZoneService(this);
    this.hud = new HudService(this);
    reserveBlocks();
  }

  /**
   * Throws if the index has no TeamColor or the map has no spec for it. Every team core starts
   * with the hp from settings.
   */
  private TeamRuntime buildTeam(int index) {
    TeamColor color = TeamColor.byIndex(index).orElseThrow();
    MapDefinition.TeamSpec spec = map.team(index)
        .orElseThrow(() -> new IllegalStateException("map " + map.name() + " has no team " + index));
    List<Location> spawns = spec.spawns().stream().map(this::location).toList();
    Location core = blockLocation(spec.core());
    return new TeamRuntime(color, spec, new CoreModel(deps.settings().coreHp()),
        new TeamUpgrades(deps.upgrades().tracks()), core, spawns);
  }

  /** Reserves cores, generators, spawns and terminals so players cannot build on them. */
  private void reserveBlocks() {
    for (TeamRuntime t : teams.values()) {
      Location c = t.coreLocation();
      blocks.reserve(c.getBlockX(), c.getBlockY(), c.getBlockZ());
      // Together with the core block itself, this reserves 41 blocks in the core's column.
      for (int dy = 1; dy <= 40; dy++) { // keep the column above the core clear
        blocks.reserve(c.getBlockX(), c.getBlockY() + dy, c.getBlockZ());
      }
      // Columns start at each position's block y: 3 high for generators, 2 high for spawns and
      // terminals.
      for (Pos g : t.spec().generators()) reserveColumn(g, 3);
      for (Pos s : t.spec().spawns()) reserveColumn(s, 2);
      for (Pos term : t.spec().terminals()) {
        terminals.add(BlockRules.key(term.blockX(), term.blockY(), term.blockZ()));
        reserveColumn(term, 2);
      }
    }
    for (Pos g : map.relicGenerators()) reserveColumn(g, 3);
  }

  private void reserveColumn(Pos p, int height) {
    for (int dy = 0; dy < height; dy++) {
      blocks.reserve(p.blockX(), p.blockY() + dy, p.blockZ());
    }
  }

  /**
   * Keeps fractional coordinates and facing. blockLocation below uses integer block coordinates
   * and drops yaw and pitch.
   */
  public Location location(Pos p) {
    return new Location(world, p.x(), p.y(), p.z(), p.yaw(), p.pitch());
  }

  public Location blockLocation(Pos p) {
    return new Location(world, p.blockX(), p.blockY(), p.blockZ());
  }

  public Deps deps() { return deps; }
  public World world() { return world; }
  public MapDefinition map() { return map; }
  public GameMode mode() { return mode; }
  public String matchId() { return matchId; }
  public Roster roster() { return roster; }
  public Phase phase() { return phase; }
  public Collection<TeamRuntime> teams() { return teams.values(); }
  public Collection<PlayerState> players() { return players.values(); }
  public BlockRules blocks() { return blocks; }
  public DelayedActions delayed() { return delayed; }
  public Cooldowns cooldowns() { return cooldowns; }
  public ResourceBank bank() { return bank; }
  public GearService gear() { return gear; }
  public CoreService cores() { return cores; }
  public DeathService deaths() { return deaths; }
  public AbilityService abilities() { return abilities; }
  public GeneratorService generators() { return generators; }
  public ZoneService zone() { return zone; }
  public HudService hud() { return hud; }
  public long startedAtWall() { return startedAtWall; }
  public long endedAtWall() { return endedAtWall; }
  public Outcome outcome() { return outcome; }
  public boolean running() { return phase == Phase.RUNNING; }
  public TeamRuntime team(int index) { return teams.get(index); }

  public PlayerState player(UUID id) { return players.get(id); }

  /**
   * Empty when the player is offline or in another world, so callers act only on players inside
   * this match's world.
   */
  public Optional<Player> online(UUID id) {
    Player p = Bukkit.getPlayer(id);
    return p != null && p.isOnline() && p.getWorld().equals(world) ? Optional.of(p) : Optional.empty();
  }

  public boolean isTerminal(int x, int y, int z) {
    return terminals.contains(BlockRules.key(x, y, z));
  }

  /** Milliseconds since the match started. 0 during staging. */
  public long matchMs() {
    // Example: started at wall time 1,000,000 and now 1,090,000 gives 90,000. Once ENDED,
    // endedAtWall takes the place of the clock, so the value stays fixed.
    return phase == Phase.STAGING ? 0 : (phase == Phase.ENDED ? endedAtWall : deps.clock().getAsLong()) - startedAtWall;
  }

  /**
   * Sends to every player in the world, including anyone not on the roster.
   */
  public void broadcast(Component c) {
    for (Player p : world.getPlayers()) p.sendMessage(c);
  }

  public List<Player> onlinePlayers() {
    return new ArrayList<>(world.getPlayers());
  }

  // ---- lifecycle ----

  public void start() {
    // Kits are applied here so choices made during staging count; members without a choice keep
    // WARDEN.
    for (PlayerState ps : players.values()) {
      ps.kit(kitChoices.getOrDefault(ps.id(), Kit.WARDEN));
    }
    // The phase and start time are set before the services initialise, so their init sees RUNNING
    // and a match time near zero (ZoneService.init stores it as its last tick).
    phase = Phase.RUNNING;
    startedAtWall = deps.clock().getAsLong();
    cores.init();
    generators.init();
    zone.init();
    hud.start();
    for (PlayerState ps : players.values()) {
      // Uses Bukkit.getPlayer rather than online(), because members may still be in another world
      // and enter() teleports them in.
      Player p = Bukkit.getPlayer(ps.id());
      if (p != null && p.isOnline()) enter(p, ps);
    }
  }

  private void enter(Player p, PlayerState ps) {
    // Each call advances the team's spawn rotation, so teammates spread over the spawns.
    p.teleport(ps.team().nextSpawn());
    gear.prepareForMatch(p, ps);
    hud.attach(p, ps);
  }

  public void tick() {
    // Does nothing in staging or after end. Delayed actions run first, and the HUD updates last so
    // it shows this tick's results.
    if (phase != Phase.RUNNING) return;
    long t = matchMs();
    delayed.runDue(t);
    generators.tick(t);
    zone.tick(t);
    cores.tickTrap(t);
    deaths.tick(t);
    abilities.tickPassives(t);
    hud.tick(t);
  }

  public void playerJoined(Player p) {
    PlayerState ps = players.get(p.getUniqueId());
    // Ignores non-members and any join outside RUNNING. A member whose core still stands rejoins
    // as a fresh respawn at the current match time. Otherwise they become a spectator.
    if (ps == null || phase != Phase.RUNNING) return;
    gear.prepareForMatch(p, ps);
    hud.attach(p, ps);
    if (ps.team().core().alive()) {
      ps.respawned(matchMs());
      p.teleport(ps.team().nextSpawn());
    } else {
      deaths.spectate(p, ps);
    }
  }

  public void playerQuit(Player p) {
    // The PlayerState is kept, so a later playerJoined resumes the same player.
    hud.detach(p);
  }

  public void coreDestroyed(TeamRuntime team, PlayerState attacker, boolean byZone) {
    long t = matchMs();
    // A null attacker selects the zone variant of the feed message.
    Component text = attacker != null
        ? deps.msg().chat("feed.core-destroyed", Msg.team("team", team.color()),
            Msg.playerName("player", attacker.name(), attacker.team().color()))
        : deps.msg().chat("feed.core-destroyed-zone", Msg.team("team", team.color()));
    broadcast(text);
    // members already dead can no longer respawn and are eliminated
    for (UUID id : team.members()) {
      PlayerState ps = players.get(id);
      // Members who are dead but not yet eliminated are marked again with their original death
      // time and eliminated set to true. Living members are left for the death handling to
      // eliminate later.
      if (ps != null && !ps.alive() && !ps.eliminated()) {
        ps.died(ps.diedAtMs(), true);
        online(id).ifPresent(p -> deaths.showEliminated(p));
      }
    }
  }

  public List<TeamState> teamStates(long graceMs) {
    // Yields one state per team in index order. The last flag is true when the roster does not
    // report the team active within graceMs of the current wall time.
    Set<Integer> active = roster.activeTeams(deps.clock().getAsLong(), graceMs);
    List<TeamState> out = new ArrayList<>();
    for (TeamRuntime t : teams.values()) {
      CoreModel c = t.core();
      out.add(new TeamState(t.color().index(), c.alive(), c.hp(), c.fallenAtMs(),
          c.fallCause() == CoreModel.Cause.ZONE, !active.contains(t.color().index())));
    }
    return out;
  }

  public Optional<Outcome> evaluate(long graceMs) {
    // Only a running match can produce an outcome; the match time and configured maximum duration
    // go to WinConditions with the team states.
    if (phase != Phase.RUNNING) return Optional.empty();
    return WinConditions.evaluate(teamStates(graceMs), matchMs(), deps.settings().maxDurationMs());
  }

  public Outcome forcedOutcome(long graceMs) {
    // Unlike evaluate, this works in any phase.
    return WinConditions.forced(teamStates(graceMs));
  }

  public void end(Outcome result) {
    // A second call does nothing, so the first outcome and end time stand. endedAtWall is set
    // before the phase so matchMs() freezes at that instant.
    if (phase == Phase.ENDED) return;
    endedAtWall = deps.clock().getAsLong();
    phase = Phase.ENDED;
    outcome = result;
    delayed.flush();
    zone.freeze();
  }

  public List<PlayerStats> stats() {
    return players.values().stream().map(PlayerState::stats).toList();
  }

  public void close() {
    // Pending delayed actions are dropped, not run, unlike the flush in end().
    delayed.clear();
    hud.close();
    cores.close();
    generators.close();
    zone.close();
    for (Player p : world.getPlayers()) {
      // HASTE is stripped from everyone in the world, members or not.
      p.removePotionEffect(PotionEffectType.HASTE);
    }
  }
}
