package link.systemlukas.arenanet.game.listener;

import link.systemlukas.arenanet.game.arena.ArenaController;
import link.systemlukas.arenanet.game.build.BlockRules;
import link.systemlukas.arenanet.game.kit.Kit;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.PlayerState;
import link.systemlukas.arenanet.game.text.Cues;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Placed blocks are recorded; breaking is confined to breakable blocks; core
 * blocks are protected against breaking and block damage. Creative staff
 * builders bypass — see {@link #staffBuilding}.
 */
public final class BuildListener implements Listener {

    private final ArenaController arena;

    public BuildListener(ArenaController arena) {
        this.arena = arena;
    }

    /**
     * True only for a player in creative who also holds the admin permission.
     * Being in creative alone is not enough.
     */
    private boolean staffBuilding(Player p) {
        // Both the creative mode check and the permission check must pass.
        return p.getGameMode() == GameMode.CREATIVE && p.hasPermission("arenanet.admin");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (staffBuilding(p)) {
            return;
        }
        MatchSession s = arena.session();
        // Outside a running match in the session's world, non-staff place nothing at all.
        if (s == null || !s.world().equals(p.getWorld()) || !s.running()) {
            e.setCancelled(true);
            return;
        }
        PlayerState ps = s.player(p.getUniqueId());
        Block b = e.getBlockPlaced();
        // Non-participants and dead players place nothing.
        if (ps == null || !ps.alive()) {
            e.setCancelled(true);
            return;
        }
        // Blocks are recorded only after every check has passed, so the record holds only blocks
        // that were accepted.
        BlockRules.Denial denial = s.blocks().checkPlace(b.getX(), b.getY(), b.getZ());
        if (denial != BlockRules.Denial.NONE) {
            e.setCancelled(true);
            p.sendActionBar(s.deps().msg().plain(
                    denial == BlockRules.Denial.PROTECTED ? "hud.cannot-build-here" : "hud.out-of-bounds"));
            Cues.deny(p);
            return;
        }
        s.blocks().placed(b.getX(), b.getY(), b.getZ());
        // Warden's free-block perk: put back one copy of the consumed block (next tick).
        if (ps.kit() == Kit.WARDEN && ps.freeBlocks().place()) {
            ItemStack back = e.getItemInHand().clone();
            back.setAmount(1);
            // The refund is deferred with runTask so it lands after the server has deducted the
            // placed item from the hand.
            s.deps().plugin().getServer().getScheduler().runTask(s.deps().plugin(),
                    () -> p.getInventory().addItem(back));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        if (staffBuilding(p)) {
            return;
        }
        MatchSession s = arena.session();
        Block b = e.getBlock();
        if (s == null || !s.world().equals(p.getWorld()) || !s.running()) {
            e.setCancelled(true);
            return;
        }
        // Cores are checked before breakability, so a core refusal shows no action bar message.
        if (s.cores().teamAt(b.getX(), b.getY(), b.getZ()) != null) {
            e.setCancelled(true);
            return; // cores are never broken directly.
        }
        if (!s.blocks().breakable(b.getX(), b.getY(), b.getZ())) {
            e.setCancelled(true);
            p.sendActionBar(s.deps().msg().plain("hud.cannot-break"));
            return;
        }
        // Removal is recorded only once breakability has been confirmed.
        s.blocks().removed(b.getX(), b.getY(), b.getZ());
        e.setDropItems(false); // broken blocks drop nothing.
    }

    /**
     * This handler has no staff bypass and no ignoreCancelled. It checks the block's world, so
     * core blocks are covered for every player there.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDamage(BlockDamageEvent e) {
        MatchSession s = arena.session();
        Block b = e.getBlock();
        if (s != null && s.world().equals(b.getWorld())
                && s.cores().teamAt(b.getX(), b.getY(), b.getZ()) != null) {
            e.setCancelled(true); // core blocks never enter the break animation.
        }
    }

    /**
     * Buckets are off everywhere. Staff in creative keep them, matching the
     * block-place bypass above.
     */
    @EventHandler
    public void onBucket(PlayerBucketEmptyEvent e) {
        if (!staffBuilding(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    /**
     * Mirrors onBucket: filling is blocked for everyone except staff building.
     */
    @EventHandler
    public void onBucketFill(PlayerBucketFillEvent e) {
        if (!staffBuilding(e.getPlayer())) {
            e.setCancelled(true);
        }
    }
}
