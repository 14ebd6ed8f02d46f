package link.systemlukas.arenanet.libs.slf4j;

/**
 * <code>ILoggerFactory</code> instances manufacture {@link Logger}
 * instances by name.
 */
public interface ILoggerFactory {

  /**
   * Return an appropriate {@link Logger} instance by name.
   *
   * @param name the name of the Logger to return
   * @return a Logger instance identified by the <code>name</code> parameter.
   */
  public Logger getLogger(String name);
}
