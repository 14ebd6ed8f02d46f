package link.systemlukas.arenanet.libs.pool2.impl;

import java.io.PrintWriter;

/**
 * Call stack capture for abandoned object tracking.
 */
public interface CallStack {

    /**
     * Clear this call stack information. Invoked when the call stack is no
     * longer needed.
     */
    void clear();

    /**
     * Take a snapshot into this CallStack.
     */
    void fillInStackTrace();

    /**
     * Prints this call stack to {@code printWriter}.
     *
     * @param printWriter  Where to print the stack trace.
     * @return {@code false} if no stack trace was printed, {@code true} otherwise
     */
    boolean printStackTrace(PrintWriter printWriter);

}
