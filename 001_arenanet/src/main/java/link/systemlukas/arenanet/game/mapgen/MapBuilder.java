package link.systemlukas.arenanet.game.mapgen;

import link.systemlukas.arenanet.game.map.MapDraft;

/**
 * A procedural map build. Builders write blocks through a {@link Painter} and return a
 * draft describing the match parts they carved.
 */
public interface MapBuilder {

    /** Slug the build is looked up by. */
    String name();

    /** One-line description. */
    String summary();

    /** Paint the map, returning its layout. */
    MapDraft build(Painter painter);
}
