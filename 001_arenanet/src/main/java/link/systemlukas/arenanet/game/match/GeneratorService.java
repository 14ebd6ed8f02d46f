/*
 * Builds one drop node for each team generator marker and each relic generator marker. Each node
 * has a floating text label and one or more producers, each pairing a resource with its clock. On
 * every tick, each producer's clock says how many drops are due at the node's speed, and that many
 * resource items are spawned at the node unless enough items already lie nearby. init must run
 * before tick has any nodes to serve, and close removes the labels and forgets the nodes.
 */
package link.systemlukas.arenanet.game.match;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.arenanet.game.config.GameSettings;
import link.systemlukas.arenanet.game.economy.GeneratorClock;
import link.systemlukas.arenanet.game.economy.Resource;
import link.systemlukas.arenanet.game.map.Pos;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Turns the map's generator markers into the match's resource stream.
 *
 * Every node drops pickup-delayed resource items under a floating label; a node stops dropping
 * while the items lying around it reach the configured cap. Team forges tick faster with the
 * team's Forge upgrade; the relic generators mint Relic Shards.
 */
public final class GeneratorService {

    /**
     * A resource plus the clock that decides when it is due; one node can hold several of these.
     */
    private record Producer(Resource resource, GeneratorClock clock) {}

    /**
     * owner is null for relic nodes, which is how tick tells them apart from team forges.
     */
    private record Node(Location drop, TeamRuntime owner, List<Producer> producers, TextDisplay label) {}

    private final MatchSession session;
    private final List<Node> nodes = new ArrayList<>();

    public GeneratorService(MatchSession session) {
        this.session = session;
    }

    /**
     * Every clock starts at the same match time, so a forge's slag and cells producers begin
     * together.
     */
    public void init() {
        long now = session.matchMs();
        GameSettings settings = session.deps().settings();
        for (TeamRuntime t : session.teams()) {
            for (Pos g : t.spec().generators()) {
                nodes.add(node(g, t, now,
                        List.of(new Producer(Resource.SLAG, new GeneratorClock(settings.slagIntervalMs(), now)),
                                new Producer(Resource.CELLS, new GeneratorClock(settings.cellsIntervalMs(), now))),
                        Component.text("FORGE", TextColor.color(t.color().rgb())).decorate(TextDecoration.BOLD)));
            }
        }
        for (Pos g : session.map().relicGenerators()) {
            nodes.add(node(g, null, now,
                    List.of(new Producer(Resource.SHARDS, new GeneratorClock(settings.shardsIntervalMs(), now))),
                    Component.text("RELIC", TextColor.fromHexString(Resource.SHARDS.hex())).decorate(TextDecoration.BOLD)));
        }
    }

    private Node node(Pos p, TeamRuntime owner, long now, List<Producer> producers, Component title) {
        // The drop point is centred on the block horizontally and 1.1 above its base corner; the
        // label floats one block above that.
        Location drop = session.blockLocation(p).add(0.5, 1.1, 0.5);
        TextDisplay label = session.world().spawn(drop.clone().add(0, 1.0, 0), TextDisplay.class, td -> {
            td.setBillboard(Display.Billboard.CENTER);
            td.text(title);
            td.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td.setShadowed(true);
            td.setViewRange(0.25f);
            // Not persistent, so the label is not saved with the world; during play, close is what
            // removes it.
            td.setPersistent(false);
        });
        return new Node(drop, owner, producers, label);
    }

    public void tick(long t) {
        int cap = session.deps().settings().generatorMaxItems();
        for (Node n : nodes) {
            // Relic nodes have no owner and run at speed 1.0; forge nodes scale by their team's
            // forge multiplier.
            double speed = n.owner() == null ? 1.0 : n.owner().upgrades().forgeMultiplier();
            for (Producer p : n.producers()) {
                int drops = p.clock().due(t, speed);
                // The cap counts every item near the node, of any resource, and is checked before
                // dropping, so one batch can overshoot it: with a cap of 16, 15 items lying and 3
                // due, all 3 still drop, leaving 18.
                if (drops <= 0 || stackedItems(n.drop()) >= cap) continue;
                ItemStack stack = session.deps().items().resource(p.resource(), drops);
                session.world().dropItem(n.drop(), stack, item -> {
                    item.setVelocity(new Vector(0, 0.08, 0)); // hover near the plate
                    item.setPickupDelay(10);
                });
            }
        }
    }

    private int stackedItems(Location at) {
        int sum = 0;
        for (Entity e : at.getWorld().getNearbyEntities(at, 1.6, 1.6, 1.6,
                x -> x instanceof Item)) {
            sum += ((Item) e).getItemStack().getAmount();
        }
        return sum;
    }

    public void close() {
        for (Node n : nodes) n.label().remove();
        nodes.clear();
    }
}
