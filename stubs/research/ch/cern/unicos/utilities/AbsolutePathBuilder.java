package research.ch.cern.unicos.utilities;

import research.ch.cern.unicos.plugins.interfaces.AGenericPlugin;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;

/**
 * Stand-in for the host's path helper: a path parameter's value made absolute against the folder of
 * the project configuration file.
 */
public final class AbsolutePathBuilder {
  private AbsolutePathBuilder() {
  }

  public static String getApplicationPathParameter(String path) throws GenerationException {
    return absolute(AGenericPlugin.getParameter("Application:" + path));
  }

  /** The path starts at the configuration's root, with the plug-in's id. */
  public static String getTechnicalPathParameter(String path) throws GenerationException {
    return absolute(AGenericPlugin.getParameter(path));
  }

  private static String absolute(String value) {
    return AGenericPlugin.getXMLConfigFile().getAbsoluteFile().toPath().resolveSibling(value).normalize().toString();
  }
}
