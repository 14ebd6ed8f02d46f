package link.systemlukas.arenanet.common.scaling;

import link.systemlukas.arenanet.protocol.ArenaStatus;

/** An arena as the scaling policy sees it. */
public record ArenaView(String id, boolean containerRunning, ArenaStatus status, int players, long createdAt) {

    /** The numeric suffix of the id (arena-3 to 3), used to reap the newest spare first. */
    public int index() {
        int end = id.length();
        int start = end;
        while (start > 0 && Character.isDigit(id.charAt(start - 1))) {
            start--;
        }
        // No digit suffix, or more than nine digits that might overflow an int, sorts as
        // Integer.MAX_VALUE.
        return start == end || end - start > 9 ? Integer.MAX_VALUE : Integer.parseInt(id.substring(start, end));
    }
}
