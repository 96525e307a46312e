/*
 * Runs, for each type whose value reads as true, its prefixed template once per instance element
 * of that tag, in document order.
 */
package research.ch.cern.unicos.templateshandling;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.plugins.interfaces.IPlugin;

/**
 * Stand-in for the host's generation processor: each selected device type's template runs once per
 * instance of that type, given the instance, the plug-in and the params.
 */
public final class GenerationProcessor {
  private static final GenerationProcessor INSTANCE = new GenerationProcessor();

  private GenerationProcessor() {
  }

  public static GenerationProcessor getInstance() {
    return INSTANCE;
  }

  public void processDeviceTypeInstanceTemplates(Map<String, Object> typesToProcess, String prefix, String folder, Document project, IPlugin plugin,
      Object[] params) throws GenerationException {
    for (Map.Entry<String, Object> type : typesToProcess.entrySet()) {
      if (!Boolean.parseBoolean(String.valueOf(type.getValue()))) {
        continue;
      }
      File template = new File(folder, prefix + type.getKey() + "_Template.py");
      NodeList instances = project.getElementsByTagName(type.getKey());
      for (int i = 0; i < instances.getLength(); i++) {
        TemplatesProcessor.getInstance().process(template, type.getKey(), Map.of("instance", instances.item(i), "plugin", plugin, "params", params));
      }
    }
  }
}
