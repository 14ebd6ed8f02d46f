package link.systemlukas.arenanet.libs.slf4j.spi;

import link.systemlukas.arenanet.libs.slf4j.IMarkerFactory;

/**
 * The binding of {@link link.systemlukas.arenanet.libs.slf4j.MarkerFactory} class with an actual instance of
 * {@link IMarkerFactory} is performed using information returned by this class.
 */
public interface MarkerFactoryBinder {
    /**
     * Return the instance of {@link IMarkerFactory} that
     * {@link link.systemlukas.arenanet.libs.slf4j.MarkerFactory} class should bind to.
     * 
     * @return the instance of {@link IMarkerFactory} that
     *         {@link link.systemlukas.arenanet.libs.slf4j.MarkerFactory} should bind to.
     */
    IMarkerFactory getMarkerFactory();

    /**
     * The String form of the {@link IMarkerFactory} object that this
     * <code>MarkerFactoryBinder</code> instance is intended to return.
     * 
     * <p>
     * This method allows the developer to interrogate this binder's intention
     * which may be different from the {@link IMarkerFactory} instance it is able
     * to yield in practice. The discrepancy should only occur in case of errors.
     * </p>
     * 
     * @return the class name of the intended {@link IMarkerFactory} instance. It is
     *         mandated to return the same value as the
     *         {@code getMarkerFactory().getClass().getName()} expression. It is
     *         mandated to be non-null.
     */
    String getMarkerFactoryClassStr();
}
