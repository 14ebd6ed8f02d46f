package link.systemlukas.arenanet.game.economy;

/**
 * The three resources of a match, each with a display name and colour.
 */
public enum Resource {
    /**
     * ShopCatalog.parsePrice indexes by ordinal into the slag, cells, shards order of Price, so
     * this order must not change.
     */
    SLAG("Slag", "#e0873a"),
    CELLS("Cells", "#29c7d9"),
    SHARDS("Shards", "#ffd23f");

    private final String displayName;
    private final String hex;

    Resource(String displayName, String hex) {
        this.displayName = displayName;
        this.hex = hex;
    }

    public String displayName() {
        return displayName;
    }

    public String hex() {
        return hex;
    }
}
