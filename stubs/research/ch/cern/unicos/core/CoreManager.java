package research.ch.cern.unicos.core;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Stand-in for the host's core manager: it holds the host's core Spring context, created once and
 * shared, which the plug-in contexts have as parent.
 */
public final class CoreManager {
  private static GenericApplicationContext coreBeansFactory;

  private CoreManager() {
  }

  public static synchronized ApplicationContext getCoreBeansFactory() {
    if (coreBeansFactory == null) {
      coreBeansFactory = new GenericApplicationContext();
      coreBeansFactory.refresh();
    }
    return coreBeansFactory;
  }
}
