package link.systemlukas.arenanet.lobby;

import static link.systemlukas.arenanet.lobby.LobbyServer.await;
import static link.systemlukas.arenanet.lobby.LobbyServer.awaitChat;
import static link.systemlukas.arenanet.lobby.LobbyServer.chat;
import static link.systemlukas.arenanet.lobby.LobbyServer.join;
import static link.systemlukas.arenanet.lobby.LobbyServer.menuItem;
import static link.systemlukas.arenanet.lobby.LobbyServer.run;
import static link.systemlukas.arenanet.lobby.LobbyServer.server;
import static link.systemlukas.arenanet.lobby.LobbyServer.submit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.common.elo.Seasons;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Message;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;
import link.systemlukas.arenanet.stats.Migrator;
import link.systemlukas.arenanet.stub.paper.Text;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mariadb.jdbc.MariaDbDataSource;

/** The lobby jobs, run through the packaged plugin in the Paper stand-in, with Redis db 3 and MariaDB arenanet_test_lobby. */
class LobbyJobsIT {
    static final String CONFIG = "network:\n  poll-interval-ms: 250\nqueue:\n  click-cooldown-ms: 0\n"
            + "leaderboard:\n  refresh-seconds: 5\ndaily-reward:\n  recheck-seconds: 5\n";
    static final int SEASON = Seasons.idOf(System.currentTimeMillis());

    @TempDir
    static Path dir;
    static RedisBus bus;
    static World world;
    static final List<Message> heard = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "arenanet", "arenanet");
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS arenanet_test_lobby");
            st.execute("CREATE DATABASE arenanet_test_lobby");
            MariaDbDataSource db = new MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/arenanet_test_lobby");
            db.setUser("arenanet");
            db.setPassword("arenanet");
            new Migrator(db).migrate();
            st.execute("USE arenanet_test_lobby");
            int[][] rows = {{1500, 1550, 9}, {1400, 1550, 5}, {1300, 1700, 4}};
            for (int i = 0; i < rows.length; i++) {
                String id = uuid("LbTop" + (i + 1)).toString();
                try (PreparedStatement p = c.prepareStatement("INSERT INTO an_players VALUES (?, ?, NOW(3), NOW(3))");
                     PreparedStatement r = c.prepareStatement("INSERT INTO an_ratings VALUES (?, 'duo', ?, ?, ?, 10, ?, ?, 0, 0, 0, NOW(3))")) {
                    p.setString(1, id);
                    p.setString(2, "LbTop" + (i + 1));
                    p.executeUpdate();
                    r.setString(1, id);
                    r.setInt(2, SEASON);
                    r.setInt(3, rows[i][0]);
                    r.setInt(4, rows[i][1]);
                    r.setInt(5, rows[i][2]);
                    r.setInt(6, 10 - rows[i][2]);
                    r.executeUpdate();
                }
            }
        }
        bus = new RedisBus("redis://127.0.0.1:6379/3", "lobby-it-probe");
        bus.onMessage(ok -> heard.add(ok.message()));
        bus.start();
        bus.withRedis(j -> j.del(Keys.parkourBest(), Keys.maintenance(), Keys.queueStats("duo")));
        LobbyServer.start(dir, CONFIG);
        world = server.getWorlds().get(0);
        await("the lobby is built", () -> world.getBlockAt(0, 72, 0).getType() == Material.GLOWSTONE);
        await("the bus is up", bus::connected);
    }

    @AfterAll
    static void stop() {
        LobbyServer.stop();
        bus.close();
    }

    static UUID uuid(String name) {
        return Player.offlineId(name);
    }

    static void command(String name, String command) {
        await("player.command \"" + command + "\" from " + name, () -> heard.stream().anyMatch(m ->
                m instanceof Messages.PlayerCommand c && c.uuid().equals(uuid(name)) && c.command().equals(command)));
    }

    static Entity poi(String tag) {
        NamespacedKey key = new NamespacedKey("arenanetlobby", "poi");
        return await("the " + tag + " entity", () -> world.getEntities().stream()
                .filter(e -> tag.equals(e.getPersistentDataContainer().get(key, PersistentDataType.STRING))).findFirst().orElse(null));
    }

    static String menuTitle(Player p) {
        return Text.plain(p.getOpenInventory().getTopInventory().title());
    }

    static void setex(String key, String value) {
        bus.withRedis(j -> j.setex(key, 60, value));
    }

    @Test
    void lobbyWorldIsBuiltWithItsRulesAndProtections() throws Exception {
        assertEquals("2", Files.readString(world.getWorldFolder().toPath().resolve("arenanet-lobby.version")).trim());
        assertEquals(Difficulty.PEACEFUL, world.getDifficulty());
        assertFalse(world.getGameRuleValue(GameRule.DO_MOB_SPAWNING));
        assertEquals(13000, world.getTime());
        assertTrue(world.isChunkForceLoaded(-3, 2));
        Material pad = world.getBlockAt(-13, 64, 13).getType();
        assertFalse(pad.isAir());
        Player p = join("LbBuilder");
        run(() -> p.setGameMode(GameMode.SURVIVAL));
        submit("break LbBuilder -13 64 13");
        submit("tp LbBuilder -10 65 10");
        await("moved", () -> p.getLocation().getX() == -10);
        submit("tp LbBuilder 40 10 40");
        await("back at the spawn from the void", () -> p.getLocation().getX() == -12.5 && p.getLocation().getY() == 65);
        assertEquals(pad, world.getBlockAt(-13, 64, 13).getType());
        AtomicBoolean cancelled = new AtomicBoolean();
        run(() -> {
            EntityDamageEvent hurt = new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, 5);
            server.getPluginManager().callEvent(hurt);
            cancelled.set(hurt.isCancelled());
        });
        assertTrue(cancelled.get());
        submit("quit LbBuilder");
    }

    @Test
    void joiningResetsThePlayerAndQuittingDropsThem() {
        setex(Keys.queueOf(uuid("LbJoe")), "duo|" + System.currentTimeMillis());
        Player p = join("LbJoe");
        awaitChat(p, "Welcome to the lobby!");
        assertEquals(GameMode.ADVENTURE, p.getGameMode());
        assertEquals(-12.5, p.getLocation().getX());
        assertEquals(-135f, p.getLocation().getYaw());
        assertEquals(Material.COMPASS, p.getInventory().getItem(0).getType());
        await("the sidebar", () -> p.getScoreboard().sidebar().stream().map(Text::plain).anyMatch(s -> s.startsWith("Online")));
        await("the queue boss bar", () -> !p.bossBars().isEmpty());
        assertFalse(p.hasPermission("streakrewards.use"));
        submit("as LbJoe /parkour");
        awaitChat(p, "Parkour started");
        submit("quit LbJoe");
        await("LbJoe dropped", () -> !p.isOnline() && p.bossBars().isEmpty() && p.hasPermission("streakrewards.use"));
        TextDisplay label = (TextDisplay) poi("label:parkour");
        await("no parkour run left", () -> Text.plain(label.text()).contains("0 running"));
        bus.withRedis(j -> j.del(Keys.queueOf(uuid("LbJoe"))));
    }

    @Test
    void selectorShowsTheNetworkAndQueuesThroughTheProxy() {
        setex(Keys.queueStats("duo"), Codec.toJson(new Messages.QueueStats("duo", 3, 3, 0, 0)));
        setex(Keys.server("lbt-arena-1"), Codec.toJson(arena("lbt-arena-1", ArenaStatus.RUNNING, "duo", 4)));
        setex(Keys.server("lbt-arena-2"), Codec.toJson(arena("lbt-arena-2", ArenaStatus.WAITING, null, 0)));
        Player p = join("LbSel");
        submit("use LbSel @" + poi("gate:duo").getEntityId());
        await("the selector from the gate", () -> menuTitle(p).equals("Play"));
        await("the duo card", () -> menuItem(p, 10).contains("In queue: 3") && menuItem(p, 10).contains("In matches: 4")
                && menuItem(p, 10).contains("Wait: now") && menuItem(p, 4).contains("Free arenas: 1"));
        submit("click LbSel 10");
        command("LbSel", "queue join duo");
        await("the selector closed", () -> !menuTitle(p).equals("Play"));
        setex(Keys.queueOf(p.getUniqueId()), "duo|" + System.currentTimeMillis());
        submit("use LbSel");
        await("the queued card", () -> menuItem(p, 4).startsWith("RECOVERY_COMPASS") && menuItem(p, 10).contains("leave the queue"));
        submit("click LbSel 10");
        command("LbSel", "queue leave");
        bus.withRedis(j -> j.hset(Keys.maintenance(), Map.of("enabled", "1", "reason", "patch day")));
        bus.publish(new Messages.Maintenance(true, "patch day"));
        submit("use LbSel");
        await("the maintenance card", () -> menuItem(p, 11).contains("Maintenance patch day"));
        submit("click LbSel 11");
        awaitChat(p, "The network is in maintenance.");
        bus.withRedis(j -> j.del(Keys.maintenance(), Keys.queueOf(p.getUniqueId()), Keys.queueStats("duo"),
                Keys.server("lbt-arena-1"), Keys.server("lbt-arena-2")));
        submit("quit LbSel");
    }

    static Messages.ServerState arena(String id, ArenaStatus status, String mode, int players) {
        return new Messages.ServerState(id, ServerRole.ARENA, "127.0.0.1", 25570, status, mode, null, null, players, 8, 20, 5,
                100, 1000, System.currentTimeMillis(), "1.0.0");
    }

    @Test
    void partyMenuAndPickerSendPartyCommands() {
        Player lead = join("LbLead");
        join("LbMate");
        join("LbPick");
        setex(Keys.partyOf(uuid("LbLead")), "lbparty");
        setex(Keys.partyOf(uuid("LbMate")), "lbparty");
        bus.withRedis(j -> j.hset(Keys.party("lbparty"), Map.of("leader", uuid("LbLead").toString(),
                "members", uuid("LbLead") + "," + uuid("LbMate"))));
        bus.publish(new Messages.PartyUpdate("lbparty", "joined", uuid("LbLead"), List.of(uuid("LbLead"), uuid("LbMate"))));
        submit("as LbLead /party");
        await("the party menu", () -> menuItem(lead, 11).contains("LbMate") && menuItem(lead, 16).startsWith("TNT"));
        submit("click LbLead 11 left");
        command("LbLead", "party promote LbMate");
        submit("click LbLead 11 right");
        command("LbLead", "party kick LbMate");
        submit("click LbLead 15");
        command("LbLead", "party leave");
        submit("click LbLead 16");
        command("LbLead", "party disband");
        submit("click LbLead 14");
        await("the picker", () -> menuTitle(lead).equals("Invite a player") && menuItem(lead, 10).contains("LbPick"));
        submit("click LbLead 10");
        command("LbLead", "party invite LbPick");
        awaitChat(lead, "Invited LbPick.");
        bus.withRedis(j -> j.del(Keys.party("lbparty"), Keys.partyOf(uuid("LbLead")), Keys.partyOf(uuid("LbMate"))));
        for (String n : List.of("LbLead", "LbMate", "LbPick")) submit("quit " + n);
    }

    @Test
    void rankingsComeFromTheStatsTables() {
        Player p = join("LbTop1");
        submit("as LbTop1 /top duo");
        await("the season podium", () -> menuItem(p, 13).contains("#1 LbTop1") && menuItem(p, 21).contains("#2 LbTop2")
                && menuItem(p, 40).contains("Rank: #1"));
        assertTrue(menuItem(p, 13).contains("Rating: 1500"));
        submit("click LbTop1 49");
        // LbTop1 and LbTop2 tie at peak 1550: both are shown, at #2 and #3.
        await("the peak podium", () -> menuItem(p, 13).contains("#1 LbTop3") && menuItem(p, 13).contains("Peak rating: 1700")
                && menuItem(p, 21).contains("#2 LbTop") && menuItem(p, 23).contains("#3 LbTop"));
        TextDisplay board = (TextDisplay) poi("board:duo");
        await("the duo hologram", () -> Text.plain(board.text()).contains("#1 LbTop"));
        await("the sidebar rank", () -> p.getScoreboard().sidebar().stream().map(Text::plain).anyMatch(s -> s.contains("#1 DUO")));
        submit("as LbTop1 /top nosuch");
        awaitChat(p, "Unknown mode");
        submit("quit LbTop1");
    }

    static int slotNamed(Player p, String name) {
        return await(name + " in the menu", () -> {
            for (int i = 0; i < 54; i++) if (menuItem(p, i).contains(name)) return i;
            return null;
        });
    }

    @Test
    void wardrobeEquipsWithinThePermissionsAndDrawsTheTrail() {
        Player p = join("LbWard");
        submit("as LbWard /wardrobe");
        int ember = slotNamed(p, "Ember Trail");
        submit("click LbWard " + slotNamed(p, "Moss Trail"));
        awaitChat(p, "Moss Trail is locked.");
        submit("click LbWard " + ember);
        awaitChat(p, "Equipped Ember Trail.");
        submit("tp LbWard -10 65 10");
        await("the ember trail", () -> world.shownParticles().stream().anyMatch(s -> s.particle() == Particle.DUST
                && s.data() instanceof Particle.DustOptions d && d.getColor().asRGB() == 0xFF5A36 && s.at().getX() == -10));
        await("the equipped card", () -> menuItem(p, ember).contains("take off"));
        submit("click LbWard 49");
        awaitChat(p, "Your cosmetics are cleared.");
        submit("quit LbWard");
    }

    @Test
    void parkourRunsFromStartToFinishWithBestTimesInRedis() throws Exception {
        Player p = join("LbRun");
        submit("use LbRun @" + poi("gate:parkour").getEntityId());
        awaitChat(p, "Parkour started!");
        assertEquals(-33.5, p.getLocation().getX());
        submit("tp LbRun -56.5 68 -1.5");
        awaitChat(p, "Checkpoint 1/3");
        submit("tp LbRun -56.5 55 -1.5");
        awaitChat(p, "You fell. Back to your checkpoint.");
        assertEquals(68, p.getLocation().getY());
        submit("tp LbRun -73.5 71 -16.5");
        submit("tp LbRun -72.5 74 -39.5");
        awaitChat(p, "Checkpoint 3/3");
        submit("as LbRun /parkour checkpoint");
        submit("tp LbRun -67.5 75 -50.5");
        awaitChat(p, "You finished in");
        assertTrue(chat(p).contains("1 fall(s)"));
        await("the best time in Redis", () -> bus.withRedis(j -> j.hget(Keys.parkourBest(), p.getUniqueId().toString())));
        submit("as LbRun /parkour best");
        awaitChat(p, "Your best time: 0:");
        submit("as LbRun /parkour top");
        awaitChat(p, "#1 LbRun");
        submit("as LbRun /parkour restart");
        run(() -> {
            p.setAllowFlight(true);
            p.setFlying(true);
        });
        submit("tp LbRun -33.5 65 1");
        awaitChat(p, "Run cancelled: no flying or effects on the course.");
        submit("as LbRun /parkour checkpoint");
        awaitChat(p, "You are not running the parkour.");
        submit("tp LbRun -40 65 0");
        submit("tp LbRun -33.5 65 0.5");
        await("the auto start", () -> chat(p).split("Parkour started!", -1).length == 4);
        submit("as LbRun /parkour leave");
        awaitChat(p, "You left the parkour.");
        assertEquals(-12.5, p.getLocation().getX());
        submit("quit LbRun");
    }

    @Test
    void dailyRewardUnlocksAfterAMatchAndClaimsArePublished() {
        Player p = join("LbDaily");
        await("locked", () -> !p.hasPermission("streakrewards.use"));
        submit("as LbDaily /rewards");
        awaitChat(p, "LbDaily cannot claim a daily reward now.");
        setex(Keys.played(p.getUniqueId(), LocalDate.now(ZoneOffset.UTC)), "1");
        awaitChat(p, "your daily reward is unlocked");
        submit("as LbDaily /rewards");
        await("reward.claimed", () -> heard.stream().anyMatch(m -> m instanceof Messages.RewardClaimed r
                && r.uuid().equals(p.getUniqueId()) && r.streak() == 1 && r.day() == 1));
        Player other = join("LbDaily2");
        await("locked", () -> !other.hasPermission("streakrewards.use"));
        bus.publish(new Messages.MatchRecorded("lbm-1", "duo", SEASON, System.currentTimeMillis(), 0,
                List.of(new Messages.EloChange(other.getUniqueId(), "LbDaily2", 1000, 1016, 16))));
        awaitChat(other, "your daily reward is unlocked");
        assertTrue(other.hasPermission("streakrewards.use"));
        bus.withRedis(j -> j.del(Keys.played(p.getUniqueId(), LocalDate.now(ZoneOffset.UTC))));
        submit("quit LbDaily");
        submit("quit LbDaily2");
    }

    @Test
    void doubleJumpLaunchesAndTheQueueShowsWhileQueued() throws Exception {
        Player p = join("LbJump");
        submit("tp LbJump -12 65 13");
        await("the jump armed on the ground", p::getAllowFlight);
        Vector[] launch = new Vector[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            run(() -> {
                p.setVelocity(new Vector());
                server.getPluginManager().callEvent(new PlayerToggleFlightEvent(p, true));
                launch[n] = p.getVelocity();
            });
        }
        assertEquals(0.95, launch[0].getY(), 1e-9);
        assertEquals(0, launch[1].getY(), "the cooldown holds the second jump");
        assertFalse(p.getAllowFlight());
        setex(Keys.queueOf(p.getUniqueId()), "squad|" + System.currentTimeMillis());
        await("the queue boss bar", () -> p.bossBars().stream().anyMatch(b -> Text.plain(b.name()).contains("Searching Squad")));
        await("the leave-queue item", () -> p.getInventory().getItem(8) != null && p.getInventory().getItem(8).getType() == Material.BARRIER);
        submit("hold LbJump 8");
        submit("use LbJump");
        command("LbJump", "queue leave");
        await("the boss bar gone", () -> p.bossBars().isEmpty());
        bus.withRedis(j -> j.del(Keys.queueOf(p.getUniqueId())));
        submit("quit LbJump");
    }

    @Test
    void adminCommandReloadsRebuildsRefreshesAndReports() throws Exception {
        Player p = join("LbAdmin");
        submit("op LbAdmin");
        Path config = dir.resolve("plugins/ArenaNetLobby/config.yml");
        Files.writeString(config, CONFIG + "world:\n  time: 99999\n");
        submit("as LbAdmin /lobbyadmin reload");
        awaitChat(p, "Reloaded with 1 problem(s)");
        awaitChat(p, "- config.yml: world.time");
        Files.writeString(config, CONFIG);
        submit("as LbAdmin /lobbyadmin reload");
        awaitChat(p, "Configuration reloaded.");
        submit("as LbAdmin /lobbyadmin rebuild");
        awaitChat(p, "rebuild confirm");
        assertFalse(chat(p).contains("Rebuilding"));
        submit("as LbAdmin /lobbyadmin rebuild confirm");
        awaitChat(p, "The lobby is rebuilt.");
        poi("board:duo");
        submit("as LbAdmin /lobbyadmin refresh");
        awaitChat(p, "Refreshing the leaderboards.");
        submit("as LbAdmin /lobbyadmin status");
        awaitChat(p, "Redis: up");
        submit("tp LbAdmin 5 66 5");
        submit("as LbAdmin /lobbyadmin spawn");
        await("at the spawn", () -> p.getLocation().getX() == -12.5);
        submit("quit LbAdmin");
    }
}
