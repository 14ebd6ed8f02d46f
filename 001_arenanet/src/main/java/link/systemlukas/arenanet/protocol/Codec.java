/*
 * Turns typed messages into JSON envelope frames and back. encode serializes the payload to a tree
 * and wraps it with the protocol version, the message's wire type, a fresh UUID, the current time
 * and the source id. decode runs its checks in a fixed order (empty, size, JSON syntax, required
 * fields, version, type registry, payload) and reports the first failure as a Decoded variant
 * rather than throwing. TYPES is the only route from a wire type string to a class, so a record
 * missing from it always decodes as UnknownType. decodeAs and toJson handle bare payloads with the
 * same Gson configuration.
 */
package link.systemlukas.arenanet.protocol;

import java.util.Map;
import java.util.UUID;

import link.systemlukas.arenanet.libs.gson.Gson;
import link.systemlukas.arenanet.libs.gson.GsonBuilder;
import link.systemlukas.arenanet.libs.gson.JsonObject;
import link.systemlukas.arenanet.libs.gson.JsonParseException;

/**
 * JSON encoding/decoding of {@link Envelope} frames and their typed payloads.
 *
 * <p>Decoding validates the version and type against {@link #TYPES}: bad input
 * yields a {@link Decoded.Malformed} instead of an exception.
 */
public final class Codec {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Frames above this size are rejected before parsing. */
    public static final int MAX_FRAME_CHARS = 256 * 1024;

    /**
     * Map.ofEntries rejects duplicate keys at class initialization, so two messages sharing a TYPE
     * string would fail fast.
     */
    private static final Map<String, Class<? extends Message>> TYPES = Map.ofEntries(
            Map.entry(Messages.ServerState.TYPE, Messages.ServerState.class),
            Map.entry(Messages.MatchAssign.TYPE, Messages.MatchAssign.class),
            Map.entry(Messages.MatchCancelled.TYPE, Messages.MatchCancelled.class),
            Map.entry(Messages.MatchStarted.TYPE, Messages.MatchStarted.class),
            Map.entry(Messages.MatchResult.TYPE, Messages.MatchResult.class),
            Map.entry(Messages.MatchRecorded.TYPE, Messages.MatchRecorded.class),
            Map.entry(Messages.QueueStats.TYPE, Messages.QueueStats.class),
            Map.entry(Messages.PlayerSend.TYPE, Messages.PlayerSend.class),
            Map.entry(Messages.PlayerCommand.TYPE, Messages.PlayerCommand.class),
            Map.entry(Messages.ArenaControl.TYPE, Messages.ArenaControl.class),
            Map.entry(Messages.PartyUpdate.TYPE, Messages.PartyUpdate.class),
            Map.entry(Messages.Maintenance.TYPE, Messages.Maintenance.class),
            Map.entry(Messages.RewardClaimed.TYPE, Messages.RewardClaimed.class)
    );

    private Codec() {
    }

    /**
     * Sealed so callers can switch over the four outcomes exhaustively.
     */
    public sealed interface Decoded permits Decoded.Ok, Decoded.UnknownType,
            Decoded.UnsupportedVersion, Decoded.Malformed {

        record Ok(Envelope envelope, Message message) implements Decoded {
        }

        record UnknownType(String type) implements Decoded {
        }

        record UnsupportedVersion(int version) implements Decoded {
        }

        record Malformed(String reason) implements Decoded {
        }
    }

    /** Wrap {@code message} in a versioned envelope and serialize it. */
    public static String encode(Message message, String src) {
        JsonObject data = GSON.toJsonTree(message).getAsJsonObject();
        // The receiver looks up message.type() in TYPES, so the type string must match a registry
        // key for the frame to decode.
        Envelope env = new Envelope(Protocol.VERSION, message.type(),
                UUID.randomUUID().toString(), System.currentTimeMillis(), src, data);
        return GSON.toJson(env);
    }

    /** Parse and validate a frame. */
    public static Decoded decode(String frame) {
        if (frame == null || frame.isEmpty()) {
            return new Decoded.Malformed("empty frame");
        }
        // Checked on character count before parsing, so a 262145-character frame is rejected
        // without any parse work.
        if (frame.length() > MAX_FRAME_CHARS) {
            return new Decoded.Malformed("frame too large");
        }
        Envelope env;
        try {
            env = GSON.fromJson(frame, Envelope.class);
        } catch (JsonParseException | IllegalStateException e) {
            return new Decoded.Malformed("not valid JSON: " + e.getMessage());
        }
        // Absent fields deserialize as null, so a frame like {"v":1} stops here.
        if (env == null || env.type() == null || env.data() == null) {
            return new Decoded.Malformed("missing type or data");
        }
        // Requires an exact match; any other version is reported before the payload is even looked
        // at.
        if (env.v() != Protocol.VERSION) {
            return new Decoded.UnsupportedVersion(env.v());
        }
        Class<? extends Message> cls = TYPES.get(env.type());
        if (cls == null) {
            return new Decoded.UnknownType(env.type());
        }
        try {
            // The payload is bound only after the type is known, using the class registered for
            // it.
            Message m = GSON.fromJson(env.data(), cls);
            if (m == null) {
                return new Decoded.Malformed("empty payload");
            }
            return new Decoded.Ok(env, m);
        } catch (JsonParseException | IllegalStateException e) {
            return new Decoded.Malformed("bad payload for " + env.type() + ": " + e.getMessage());
        }
    }

    /** Decode a bare payload without an envelope; {@code null} on bad input. */
    public static <T extends Message> T decodeAs(String json, Class<T> type) {
        try {
            // Unlike decode, there are no size, version or type checks here, and failures surface
            // only as null, which callers must test for.
            return GSON.fromJson(json, type);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** Serialize a bare payload without an envelope. */
    public static String toJson(Object value) {
        // Shares GSON with encode, so bare payloads get the same unescaped output.
        return GSON.toJson(value);
    }
}
