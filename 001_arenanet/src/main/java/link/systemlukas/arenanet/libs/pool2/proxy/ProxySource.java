package link.systemlukas.arenanet.libs.pool2.proxy;

import link.systemlukas.arenanet.libs.pool2.UsageTracking;

/**
 * Internal: create and undo a pool-managed proxy of a pooled object.
 */
interface ProxySource<T> {

    /**
     * Create a proxy that delegates to {@code raw} and reports its use to {@code borrowed}.
     */
    T createProxy(T raw, UsageTracking<T> borrowed);

    /** Reverse-resolve a proxy created by this source to its raw pooled object. */
    T resolveProxy(T proxy);
}
