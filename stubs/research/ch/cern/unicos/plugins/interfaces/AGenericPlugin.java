package research.ch.cern.unicos.plugins.interfaces;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.utilities.AbsolutePathBuilder;

/**
 * Stand-in for the host's plug-in base class. The host hands it the project configuration, one XML
 * file in which a colon path ("A:B:C") names nested elements, and runs a generation through
 * generateCode(). Config parameters sit at the root, application parameters under Application and
 * the plug-in's own under the element named by getId(). Log calls go to the console.
 */
public abstract class AGenericPlugin implements IPlugin {
  private static File xmlConfigFile;
  private static Element xmlConfig;
  private Document unicosProject;

  /** The host hands over the project configuration file before a run. */
  public static synchronized void setXMLConfigFile(File file) {
    xmlConfigFile = file;
    xmlConfig = null;
  }

  public static File getXMLConfigFile() {
    return xmlConfigFile;
  }

  @Override
  public void generateCode() throws GenerationException {
    generate();
  }

  protected abstract void generate() throws GenerationException;

  protected abstract void getConfiguration() throws GenerationException;

  /** Starts a run: the configuration and the instances file are read afresh. */
  protected void initialize(boolean option) {
    setXMLConfigFile(xmlConfigFile);
    unicosProject = null;
  }

  public static synchronized Element getXMLConfig() throws GenerationException {
    if (xmlConfig == null) {
      xmlConfig = parse(xmlConfigFile).getDocumentElement();
    }
    return xmlConfig;
  }

  /** The text of the element that the colon path names from the configuration's root. */
  public static String getParameter(String path) throws GenerationException {
    return element(path).getTextContent().trim();
  }

  protected String getConfigParameter(String name) throws GenerationException {
    return getParameter(name);
  }

  protected String getApplicationParameter(String path) throws GenerationException {
    return getParameter("Application:" + path);
  }

  protected String getPluginParameter(String path) throws GenerationException {
    return getParameter(getId() + ":" + path);
  }

  /** The children of the plug-in's section, name to value, in file order. */
  protected Map<String, Object> getPluginParameterMap(String section) throws GenerationException {
    Map<String, Object> parameters = new LinkedHashMap<>();
    for (Element child : children(element(getId() + ":" + section))) {
      parameters.put(child.getNodeName(), child.getTextContent().trim());
    }
    return parameters;
  }

  public String getId() {
    return getClass().getSimpleName();
  }

  /** The instances file: an instance is an element named by its device type, with attribute fields. */
  public Document getUnicosProject() throws GenerationException {
    if (unicosProject == null) {
      unicosProject = parse(new File(AbsolutePathBuilder.getApplicationPathParameter("GeneralData:InstancesConfigurationFileName")));
    }
    return unicosProject;
  }

  protected void processBuffer(List<String> lines, StringBuilder buffer) {
    for (String line : lines) {
      buffer.append(line).append('\n');
    }
  }

  protected void writeInUABLog(String message) {
    log("LOG", message);
  }

  protected void writeInfoInUABLog(String message) {
    log("INFO", message);
  }

  protected void writeDebugInUABLog(String message) {
    log("DEBUG", message);
  }

  protected void writeErrorInUABLog(String message) {
    log("ERROR", message);
  }

  private static void log(String level, String message) {
    System.out.println("[" + level + "] " + message);
  }

  private static Element element(String path) throws GenerationException {
    Element element = getXMLConfig();
    for (String name : path.split(":")) {
      element = children(element).stream().filter(child -> child.getNodeName().equals(name)).findFirst()
          .orElseThrow(() -> new GenerationException("Missing configuration parameter: " + path));
    }
    return element;
  }

  private static List<Element> children(Element parent) {
    List<Element> children = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        children.add((Element) node);
      }
    }
    return children;
  }

  private static Document parse(File file) throws GenerationException {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      throw new GenerationException("Cannot read " + file, e);
    }
  }
}
