package link.systemlukas.arenanet.libs.slf4j.helpers;

import link.systemlukas.arenanet.libs.slf4j.ILoggerFactory;
import link.systemlukas.arenanet.libs.slf4j.Logger;

/**
 * An implementation of {@link ILoggerFactory} which always returns
 * {@link NOPLogger#NOP_LOGGER} instances.
 */
public class NOPLoggerFactory implements ILoggerFactory {

  /**
   * Always return the {@link NOPLogger#NOP_LOGGER} instance.
   */
  public Logger getLogger(String name) {
    // The name is ignored, and every caller gets the same shared no-op logger instance.
    return NOPLogger.NOP_LOGGER;
  }

}
