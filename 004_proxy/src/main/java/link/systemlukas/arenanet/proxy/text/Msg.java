/*
 * Holds the string keys used to look up message templates, grouped by feature. The catalog only
 * knows keys that appear in the default message settings, and template returns an unknown key as
 * its own text, so each value here must match a default entry exactly. Renaming a value therefore
 * needs the same rename in the defaults, and overrides still using the old name are then ignored.
 * PREFIX matches the literal key that MessageCatalog.chat puts in front of every chat message.
 */
package link.systemlukas.arenanet.proxy.text;

/**
 * All message catalog keys, in one place: flows reference these instead of scattering literals.
 */
public final class Msg {

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private Msg() {}

    // plugin
    public static final String PREFIX = "prefix";

    // queue flow
    public static final String QUEUE_JOINED = "queue.joined";
    /**
     * Keys ending in -party sit beside their single-player counterparts; each is its own catalog
     * entry, so both need wording in the defaults.
     */
    public static final String QUEUE_JOINED_PARTY = "queue.joined-party";
    public static final String QUEUE_LEFT = "queue.left";
    public static final String QUEUE_LEFT_PARTY = "queue.left-party";
    public static final String QUEUE_NOT_QUEUED = "queue.not-queued";
    public static final String QUEUE_ALREADY = "queue.already";
    public static final String QUEUE_MEMBER_QUEUED = "queue.member-queued";
    public static final String QUEUE_UNKNOWN_MODE = "queue.unknown-mode";
    public static final String QUEUE_USAGE = "queue.usage";
    public static final String QUEUE_LEADER_ONLY = "queue.leader-only";
    public static final String QUEUE_PARTY_TOO_LARGE = "queue.party-too-large";
    public static final String QUEUE_ON_ARENA = "queue.on-arena";
    public static final String QUEUE_MAINTENANCE = "queue.maintenance";
    public static final String QUEUE_UNAVAILABLE = "queue.unavailable";
    public static final String QUEUE_PAUSED = "queue.paused";
    public static final String QUEUE_RESUMED = "queue.resumed";
    /**
     * Both status keys are looked up by their exact string, so each needs its own entry; a missing
     * one shows up as its raw key text.
     */
    public static final String QUEUE_STATUS = "queue.status";
    public static final String QUEUE_STATUS_IDLE = "queue.status-idle";
    public static final String QUEUE_MATCH_FOUND = "queue.match-found";
    public static final String QUEUE_CANCELLED = "queue.cancelled";
    public static final String QUEUE_DROPPED = "queue.dropped";
    public static final String QUEUE_PARTY_CHANGED = "queue.party-changed";
    /** Prefix for rejection reasons; the sub-key is the reason code. Unknown reason codes fall
     * through to {@code queue.reasons.default}. */
    public static final String QUEUE_REASON_PREFIX = "queue.reasons.";

    // party
    public static final String PARTY_USAGE = "party.usage";
    public static final String PARTY_INVITE_SENT = "party.invite-sent";
    public static final String PARTY_INVITE_RECEIVED = "party.invite-received";
    /**
     * Expiry has one key per recipient, told apart by the -leader and -target suffix; the -you and
     * -others keys below are split the same way.
     */
    public static final String PARTY_INVITE_EXPIRED_LEADER = "party.invite-expired-leader";
    public static final String PARTY_INVITE_EXPIRED_TARGET = "party.invite-expired-target";
    public static final String PARTY_JOINED_YOU = "party.joined-you";
    public static final String PARTY_JOINED_OTHERS = "party.joined-others";
    public static final String PARTY_LEFT_YOU = "party.left-you";
    public static final String PARTY_LEFT_OTHERS = "party.left-others";
    public static final String PARTY_KICKED_YOU = "party.kicked-you";
    public static final String PARTY_KICKED_OTHERS = "party.kicked-others";
    public static final String PARTY_DISBANDED = "party.disbanded";
    public static final String PARTY_LEADER_NOW = "party.leader-now";
    public static final String PARTY_DECLINED_YOU = "party.declined-you";
    public static final String PARTY_DECLINED_LEADER = "party.declined-leader";
    public static final String PARTY_LIST_HEADER = "party.list-header";
    public static final String PARTY_LIST_LEADER = "party.list-leader";
    public static final String PARTY_LIST_MEMBER = "party.list-member";
    public static final String PARTY_LIST_NONE = "party.list-none";
    public static final String PARTY_PLAYER_NOT_FOUND = "party.player-not-found";
    /**
     * Error keys nest one level deeper under party.error., which is part of the lookup string
     * rather than a separate namespace.
     */
    public static final String PARTY_ERR_SELF = "party.error.self";
    public static final String PARTY_ERR_TARGET_IN_PARTY = "party.error.target-in-party";
    public static final String PARTY_ERR_ALREADY_IN_PARTY = "party.error.already-in-party";
    public static final String PARTY_ERR_NOT_IN_PARTY = "party.error.not-in-party";
    public static final String PARTY_ERR_NOT_LEADER = "party.error.not-leader";
    public static final String PARTY_ERR_FULL = "party.error.full";
    public static final String PARTY_ERR_ALREADY_INVITED = "party.error.already-invited";
    public static final String PARTY_ERR_NO_INVITE = "party.error.no-invite";
    public static final String PARTY_ERR_NOT_MEMBER = "party.error.not-member";
    public static final String PARTY_ERR_LEADER_KICK = "party.error.leader-kick";
    public static final String PARTY_ERR_QUEUED = "party.error.queued";

    // hub routing
    public static final String LOBBY_ALREADY = "lobby.already";
    /**
     * This group mixes the lobby., route. and maintenance. prefixes; the grouping comment above
     * has no effect on the stored keys.
     */
    public static final String LOBBY_SENDING = "lobby.sending";
    public static final String LOBBY_NONE = "lobby.none";
    public static final String ROUTE_FALLBACK = "route.fallback";
    /**
     * This key differs from route.fallback only by its suffix, and the two resolve independently
     * in the catalog.
     */
    public static final String ROUTE_FALLBACK_REASON = "route.fallback-reason";
    public static final String ROUTE_NO_LOBBY = "route.no-lobby";
    public static final String ROUTE_UNKNOWN_SERVER = "route.unknown-server";
    /**
     * The stored keys start with maintenance. while the constants start with MAINT_, so a search
     * of the templates for the constant name will not find them.
     */
    public static final String MAINT_DENIED = "maintenance.denied";
    public static final String MAINT_ON = "maintenance.enabled";
    public static final String MAINT_OFF = "maintenance.disabled";

    // admin command
    public static final String ADMIN_USAGE = "admin.usage";
    public static final String ADMIN_NO_PERMISSION = "admin.no-permission";
    public static final String ADMIN_RELOAD_OK = "admin.reload-ok";
    public static final String ADMIN_RELOAD_FAILED = "admin.reload-failed";
    public static final String ADMIN_RELOAD_PROBLEM = "admin.reload-problem";
    /**
     * These keys are separate from maintenance.enabled and maintenance.disabled above, so each set
     * needs its own wording.
     */
    public static final String ADMIN_MAINT_ON = "admin.maintenance-set-on";
    public static final String ADMIN_MAINT_OFF = "admin.maintenance-set-off";
    /**
     * The status output is built from header, server, queue, footer and no-servers keys, and each
     * one is fetched by its exact string.
     */
    public static final String ADMIN_STATUS_HEADER = "admin.status-header";
    public static final String ADMIN_STATUS_SERVER = "admin.status-server";
    public static final String ADMIN_STATUS_QUEUE = "admin.status-queue";
    public static final String ADMIN_STATUS_FOOTER = "admin.status-footer";
    public static final String ADMIN_STATUS_NO_SERVERS = "admin.status-no-servers";
}
