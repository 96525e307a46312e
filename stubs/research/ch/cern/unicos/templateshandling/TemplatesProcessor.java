/*
 * Runs each template in a new Jython state, so variables from one run never reach the next;
 * folders added here join all later runs' paths.
 */
package research.ch.cern.unicos.templateshandling;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.python.core.PyException;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

import research.ch.cern.unicos.plugins.interfaces.GenerationException;

/**
 * Stand-in for the host's template processor: runs a Python template in Jython, with the added
 * folders on its Python path.
 */
public final class TemplatesProcessor {
  private static final TemplatesProcessor INSTANCE = new TemplatesProcessor();
  private final Set<String> systemPaths = new LinkedHashSet<>();

  private TemplatesProcessor() {
    Properties properties = new Properties();
    properties.setProperty("python.import.site", "false");
    properties.setProperty("python.cachedir.skip", "true");
    PythonInterpreter.initialize(System.getProperties(), properties, new String[0]);
    // Templates import the plug-in's classes, which sit beside these under any class loader.
    PySystemState.add_classdir(TemplatesProcessor.class.getProtectionDomain().getCodeSource().getLocation().getPath());
  }

  public static TemplatesProcessor getInstance() {
    return INSTANCE;
  }

  public void addSystemPath(File folder) {
    systemPaths.add(folder.getAbsolutePath());
  }

  public void processUnicosTemplate(File template, String name) throws GenerationException {
    process(template, name, Collections.emptyMap());
  }

  void process(File template, String name, Map<String, Object> variables) throws GenerationException {
    PySystemState state = new PySystemState();
    systemPaths.forEach(path -> state.path.append(new PyString(path)));
    try (PythonInterpreter python = new PythonInterpreter(null, state)) {
      variables.forEach(python::set);
      python.execfile(template.getPath());
    } catch (PyException e) {
      throw new GenerationException("Template " + name + " failed (" + template + "): " + e, e);
    }
  }
}
