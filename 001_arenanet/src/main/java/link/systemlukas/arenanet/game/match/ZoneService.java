/*
 * Drives the match's world border from a ZoneSchedule and turns the zone into damage on cores.
 * init centres and sizes the border from the map. Each tick may post a one-time warning, then
 * applies a new schedule segment once (animating a shrink over the segment's remaining time), then
 * damages standing cores outside the current radius in proportion to elapsed time. freeze and
 * close both stop further ticks; freeze also halts the border where it stands.
 */
package link.systemlukas.arenanet.game.match;

import link.systemlukas.arenanet.game.text.Msg;
import link.systemlukas.arenanet.game.zone.ZoneSchedule;

import org.bukkit.Location;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;

/** The closing world border and its damage to standing cores. */
public final class ZoneService {

  private final MatchSession session;
  /**
   * Stays null until init; tick skips while it is null, and state() and untilStartMs() need init
   * to have run.
   */
  private ZoneSchedule schedule;
  /**
   * Compared by reference, so each segment is applied only once even though tick looks it up every
   * time.
   */
  private ZoneSchedule.Segment appliedSegment;
  private long lastTickMs;
  private boolean warnedMinute;
  private boolean warnedSoon;
  private boolean frozen;

  public ZoneService(MatchSession session) { this.session = session; }

  public void init() {
    schedule = session.deps().settings().zone(session.map().zoneRadius());
    WorldBorder b = session.world().getWorldBorder();
    Location c = session.location(session.map().zoneCenter());
    b.setCenter(c.getX(), c.getZ());
    // The border size is a diameter, so the radius is doubled.
    b.setSize(session.map().zoneRadius() * 2.0);
    b.setDamageAmount(2.0);
    // A zero buffer makes damage start right at the border edge.
    b.setDamageBuffer(0.0);
    b.setWarningDistance(4);
    // Taking the start time here means the first tick's core damage covers only the time since
    // init.
    lastTickMs = session.matchMs();
  }

  public ZoneSchedule schedule() { return schedule; }
  public ZoneSchedule.State state() { return schedule.at(session.matchMs()); }
  public long untilStartMs() { return Math.max(0, schedule.startMs() - session.matchMs()); }

  public void tick(long t) {
    if (frozen || schedule == null) return;
    warn(t);

    ZoneSchedule.Segment seg = schedule.segmentAt(t);
    if (seg != null && seg != appliedSegment) {
      appliedSegment = seg;
      if (seg.shrinking()) {
        // Example: applied at t = 125,400 with toMs 180,000 gives 54 seconds. Less than a second
        // remaining still gives 1, so the border always animates.
        long seconds = Math.max(1, (seg.toMs() - t) / 1000L);
        session.world().getWorldBorder().setSize(seg.toRadius() * 2.0, seconds);
        session.broadcast(session.deps().msg().chat("chat.zone-shrinking",
            Msg.num("radius", (int) seg.toRadius()), Msg.num("seconds", seconds)));
        for (Player p : session.world().getPlayers()) {
          p.playSound(p.getLocation(), "block.beacon.deactivate", 0.8f, 0.8f);
        }
      }
    }

    // lastTickMs is updated before the early return below, so time with no core damage is never
    // charged later in one large step.
    long dt = Math.max(0, t - lastTickMs);
    lastTickMs = t;
    ZoneSchedule.State s = schedule.at(t);
    // No core damage before the schedule's first phase or when the damage rate is zero.
    if (s.phase() < 0 || s.coreDamagePerSecond() <= 0) return;

    Location centre = session.location(session.map().zoneCenter());
    for (TeamRuntime team : session.teams()) {
      if (!team.core().alive()) continue;
      Location c = team.coreLocation();
      // The +0.5 measures from the centre of the core block, relative to the zone centre.
      if (ZoneSchedule.outside(c.getX() + 0.5 - centre.getX(), c.getZ() + 0.5 - centre.getZ(), s.radius())) {
        // Damage scales with elapsed time: 4 per second over a 50 ms tick gives 0.2.
        session.cores().zoneDamage(team, s.coreDamagePerSecond() * dt / 1000.0);
      }
    }
  }

  private void warn(long t) {
    long until = schedule.startMs() - t;
    // Example: zone start at 120,000 posts the minute warning at t = 60,000 and the soon warning
    // at 110,000. The else-if allows one warning per tick, and a first tick already inside the
    // last 10 s skips the minute warning.
    if (!warnedMinute && until <= 60_000 && until > 10_000) {
      warnedMinute = true;
      session.broadcast(session.deps().msg().chat("chat.zone-minute"));
    } else if (!warnedSoon && until <= 10_000 && until > 0) {
      warnedSoon = true;
      session.broadcast(session.deps().msg().chat("chat.zone-soon"));
    }
  }

  public void freeze() {
    // Setting frozen also stops tick, so no new segments are applied and cores take no more zone
    // damage.
    frozen = true;
    WorldBorder b = session.world().getWorldBorder();
    b.setSize(b.getSize()); // stop the running shrink
  }

  /**
   * Unlike freeze, the border is not touched here.
   */
  public void close() { frozen = true; }
}
