package link.systemlukas.arenanet.stats;

import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.util.Set;

/** Classification of JDBC errors relevant for retry decisions. */
final class SqlErrors {
    /** MySQL/MariaDB duplicate key error code. */
    static final int DUPLICATE_KEY = 1062;

    /** Deadlock / lock wait timeout: retrying the transaction helps. */
    private static final Set<Integer> LOCK_CONFLICT = Set.of(1205, 1213);

    /** Error codes that mean the store is temporarily not reachable. */
    private static final Set<Integer> UNAVAILABLE = Set.of(
            1040,   // Too many connections
            1053,   // Server shutdown in progress
            1129,   // Host ... is blocked
            1130,   // Host ... is not allowed to connect
            1203,   // User has too many connections
            1927,   // Connection was killed
            2002,   // Can't connect (socket)
            2003,   // Can't connect (TCP)
            2006,   // MySQL server has gone away
            2013,   // Lost connection during query
            1045);  // Access denied

    private SqlErrors() {
    }

    /**
     * Vendor code 1062, or the generic integrity-constraint SQLSTATE 23000 with "duplicate" in the
     * message; the text check keeps other 23000 violations out.
     */
    static boolean isDuplicateKey(SQLException e) {
        return e.getErrorCode() == DUPLICATE_KEY
                || "23000".equals(e.getSQLState()) && e.getMessage() != null
                && e.getMessage().toLowerCase().contains("duplicate");
    }

    static boolean isLockConflict(SQLException e) {
        // 40001 is the standard serialization-failure SQLSTATE, for drivers that report no vendor
        // code.
        return LOCK_CONFLICT.contains(e.getErrorCode()) || "40001".equals(e.getSQLState());
    }

    /** Walks the cause chain. */
    static boolean isUnavailable(SQLException e) {
        // Any match anywhere in the cause chain counts, so a connection error wrapped in another
        // SQLException is still retried.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLTransientException || t instanceof SQLNonTransientConnectionException
                    || t instanceof SQLRecoverableException) {
                return true;
            }
            if (t instanceof SQLException s) {
                String state = s.getSQLState();
                // SQLSTATE class 08 is the standard connection-exception class. 1045 (access
                // denied) is in UNAVAILABLE, so wrong credentials are retried, not treated as
                // fatal.
                if (state != null && state.startsWith("08")
                        || UNAVAILABLE.contains(s.getErrorCode())
                        || isLockConflict(s)) { // a deadlock victim is retried too
                    return true;
                }
            }
        }
        return false;
    }
}
