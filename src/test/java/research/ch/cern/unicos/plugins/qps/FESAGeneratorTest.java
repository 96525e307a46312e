package research.ch.cern.unicos.plugins.qps;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import research.ch.cern.unicos.plugins.interfaces.IPlugin;

public class FESAGeneratorTest {
  @Test
  public void loadsThePluginBeanOnce() {
    IPlugin plugin = FESAGenerator.getPluginManager();
    assertTrue(plugin instanceof FESAGenerator);
    assertSame(plugin, FESAGenerator.getPluginManager());
  }
}
