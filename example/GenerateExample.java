import java.io.File;

import research.ch.cern.unicos.plugins.interfaces.AGenericPlugin;
import research.ch.cern.unicos.plugins.qps.FESAGenerator;

/**
 * Does the host's part of a generation: hands over the project configuration given on the command
 * line, then runs the plug-in.
 */
public final class GenerateExample {
  public static void main(String[] args) throws Exception {
    AGenericPlugin.setXMLConfigFile(new File(args[0]));
    FESAGenerator.getPluginManager().generateCode();
  }
}
