package research.ch.cern.unicos.plugins.interfaces;

/**
 * Stand-in for the host's plug-in interface: the call by which the host runs a generation.
 */
public interface IPlugin {
  void generateCode() throws GenerationException;
}
