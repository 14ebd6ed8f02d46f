package link.systemlukas.arenanet.libs.pool2.impl;

import link.systemlukas.arenanet.libs.pool2.PooledObject;

/**
 * Determines whether or not to evict the pool item under consideration.
 *
 * @param <T> the type of objects held in the pool
 */
public interface EvictionPolicy<T> {

    /**
     * Determines whether the pooled object under consideration should be
     * evicted from the pool or not.
     *
     * @param config the pool configuration settings used when deciding
     *               whether to evict the pooled object under consideration
     * @param underTest wrapped pooled object being evaluated for eviction
     * @param idleCount the number of idle objects in the pool when the
     *   object under consideration was chosen for eviction check
     * @return true if the object should be evicted, otherwise false
     */
    boolean evict(EvictionConfig config, PooledObject<T> underTest,
            int idleCount);

}
