package research.ch.cern.unicos.plugins.qps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.interfaces.AGenericPlugin;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.plugins.interfaces.IPlugin;
import research.ch.cern.unicos.templateshandling.GenerationProcessor;
import research.ch.cern.unicos.templateshandling.TemplatesProcessor;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;
import research.ch.cern.unicos.utilities.WriteOutputFile;

/**
 * This class manages the FESA file generation.
 * 
 */
@Named
public class FESAGenerator extends AGenericPlugin {
  // Plugin
  private static FESAGenerator plugin;

  private static final String APP_CONTEXT = "spring/fesa-winccoa.xml";

    // FESA instance definition
    static final String DEVICE_INSTANCE_DU_HEADER = "header";
    static final String DEVICE_INSTANCE_DU_INFORMATION = "information";
    static final String DEVICE_INSTANCE_DU_PRIO_MANAGEMENT_START = "prio-management-start";
    static final String DEVICE_INSTANCE_DU_PRIO_MANAGEMENT_END = "prio-management-end";
    static final String DEVICE_INSTANCE_DU_PRIO_MANAGEMENT = "prio-management";
    static final String DEVICE_INSTANCE_DU_CLASSES_START = "classes-start";

    static final String DEVICE_INSTANCE_DU_DQAMX_START = "DQAmx-start";
    static final String DEVICE_INSTANCE_DU_DQAMX_EVENT_MAPPING = "event-mapping";
    static final String DEVICE_INSTANCE_DU_DEVICE_INSTANCE = "device-instance";
    static final String DEVICE_INSTANCE_DU_DEVICE_TYPE_INSTANCES = "device-type-instances";
    static final String DEVICE_INSTANCE_DU_DQAMX_GD_INSTANCE = "global-instance";
    static final String DEVICE_INSTANCE_DU_DQAMX_END = "DQAmx-end";

    static final String DEVICE_INSTANCE_DU_CLASSES_END = "classes-end";
    static final String DEVICE_INSTANCE_DU_FOOTER = "footer";
    /**
     * Number of fesaDuMap keys expected before the DU file is written: every section constant
     * except device-type-instances. Adding that section raises the count to 14.
     */
    static final int LENGTH_MAPPING = 13;
    static final String FEC_FESA_LTIM = "FESA-LTIM";
    static final String FEC_FESA_TIMING = "FESADUTIMING";

    // Template related parameters
    private String templatesPrefix;
    private String templatesFolder;
    private String deviceTemplatesFolder;

    private String outputFilePath;

    private String hostName;
    private String gdDqgtw;
    private String worldFipMezz;
    private String worldFipBusLetter;
    private String fesaDuVersion;
    private String fesaFwkVersion;
    private String dqamxMajorVersion;
    private String dqamxMinorVersion;
    private String dqamxTinyVersion;
    private String fecWorldFipBuses;
    private String accelerator;
    private boolean genDeviceSpecificInterface;


    private HashMap<String, List<String>> fesaDuMap = new HashMap<>();
    private HashMap<String, List<String>> dqgtwTimingMap = new HashMap<>();

    private final Map<String, List<String>> fesaInterfaces = new LinkedHashMap<>();


  /**
   * Retrieve the FESA generation plugin instance, loading the Spring context on first use.
   * 
   * @return FESA generation plugin
   */
  public static IPlugin getPluginManager() {
    // The first call builds a Spring context, and its bean becomes the shared instance that later
    // calls return.
    if (plugin == null) {
      // Load the Spring context
      loadSpringAppContext();
    }
    return plugin;
  }
  
  /**
   * Method that loads the spring context defined in the FESA xml configuration file.
   */
  private static void loadSpringAppContext() {
    // With the core beans factory as parent, beans declared in fesa-winccoa.xml can resolve core
    // beans.
    ApplicationContext parentContext = CoreManager.getCoreBeansFactory();
    ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] {APP_CONTEXT}, parentContext);

    // Use context.getBean to retrieve bean
    plugin = context.getBean(FESAGenerator.class);
  }

  /**
   * Method to initialize globals too complex to be initialized as static members, this allows to retrieve the resource path
   * from the configurations tool.
   *
   * @throws GenerationException
   */
  @Override
  protected void getConfiguration() throws GenerationException {
    // From super get unicos project configuration file
    super.getXMLConfig();

    // Get General Data from project configuration
    accelerator = super.getConfigParameter("name");
    String version = super.getConfigParameter("version");

    String specsPath, specsFile;
    
    specsFile = super.getApplicationParameter( "GeneralData:InstancesConfigurationFileName");
    specsPath = AbsolutePathBuilder.getApplicationPathParameter( "GeneralData:InstancesConfigurationFileName");
    
    templatesFolder = AbsolutePathBuilder.getTechnicalPathParameter(getId() + ":Templates:TemplatesFolder"); 
    TemplatesProcessor.getInstance().addSystemPath(new File(templatesFolder));

    // Store the local path to device templates folder
    deviceTemplatesFolder = templatesFolder + File.separator + super.getPluginParameter("Templates:TypeRulesFolder");
    
    templatesPrefix = super.getPluginParameter("GeneralData:TemplatesPrefix");

    //Get the output folder path
    outputFilePath = AbsolutePathBuilder.getTechnicalPathParameter(getId() + ":OutputParameters:OutputFolder");
    
    //Check if the generation of the interface for specific device is enabled
    genDeviceSpecificInterface = Boolean.parseBoolean(super.getPluginParameter("GeneralData:GenDeviceSpecificInterfaces"));
    
    //Prints info
    writeDebugInUABLog("Project Type, accelerator: " + accelerator);
    writeDebugInUABLog("Version: " + version);
    writeDebugInUABLog("specsFile: " + specsFile);
    writeDebugInUABLog("specsPath: " + specsPath);

    super.getUnicosProject();
  }

  /**
   * Generation entry point
   */
  @Override
  protected void generate() throws GenerationException {
    super.initialize(false);
    // Configuration is loaded before any template runs, since the template steps use
    // templatesFolder, templatesPrefix and outputFilePath.
    getConfiguration();

    try {
      // Generate files
      processGlobalTemplates();
      // Global templates run first because worldFipMezz, passed to the device type templates here,
      // is only set through setFESAInfo.
      processDeviceTypeTemplates();

      // FESA LTIM specific
      writeFESALTIMtimingFile();
      writeFESA_DUFile();
    } finally {
      // clear maps, also when a step fails, so the next run starts empty
      fesaDuMap.clear();
      dqgtwTimingMap.clear();
      fesaInterfaces.clear();
    }
  }

  /**
   * Method that processes the global templates listed in the plugin parameters. Each selected template of type
   * Template.py is taken from the GlobalTemplates folder and processed.
   *
   * @throws GenerationException
   */
  protected void processGlobalTemplates() throws GenerationException {
    writeInfoInUABLog("Processing global templates");

    Map<String, Object> globalTemplatesMap = super.getPluginParameterMap("GlobalFilesToProcess");

    for (String templateName : globalTemplatesMap.keySet()) {

      // check if the template has been selected by the user
      // SPECIAL CASE
      // DQGTW shall always be called
      if(!templateName.equalsIgnoreCase("DQGTW")){
        // Only "true", in any letter case, selects a template. A null value throws
        // NullPointerException from toString.
        boolean executeTemplate = Boolean.parseBoolean(globalTemplatesMap.get(templateName).toString());

        if (!executeTemplate) {
          writeInUABLog("The global template " + templatesPrefix + templateName + "_Template will not be executed (user decision)");
          continue;
        }
      }

      writeInfoInUABLog("Processing global templates: " + templateName);
      File templateFile = new File(templatesFolder + "/GlobalTemplates/" + templatesPrefix + templateName + "_Template.py");
      TemplatesProcessor.getInstance().processUnicosTemplate(templateFile, templateName);
    }
  }

  /**
   * Generate the files for the device type equipment.
   * 
   * The template file inside the folder will be processed for each instance of that type found in the project.
   * 
   * @throws GenerationException
   */
  protected void processDeviceTypeTemplates() throws GenerationException {

    Map<String, Object> typesToProcess = super.getPluginParameterMap("UNICOSTypesToProcess");

    GenerationProcessor.getInstance().processDeviceTypeInstanceTemplates(typesToProcess, templatesPrefix, deviceTemplatesFolder, super.getUnicosProject(), this,
        new Object[] { worldFipMezz, accelerator });
  }

  /**
   * Method to store the front-end, WorldFIP, GD and version information.
   * 
   * @param frontEndName
   * @param worldFipMezzName
   * @param busName
   * @param gdName
   * @param duVersion
   * @param fesaVersion
   * @param dqamxMajor
   * @param dqamxMinor
   * @param dqamxTiny
   */
  public void setFESAInfo(String frontEndName, String worldFipMezzName, String busName, String gdName, String duVersion, String fesaVersion, String dqamxMajor,
          String dqamxMinor, String dqamxTiny) {

    // For "ab_cd_x1" this gives buses "X1" and host "ab-cd-x1". Without an underscore, lastIndexOf
    // returns -1 and the whole upper-cased name is used.
    int pos = frontEndName.lastIndexOf('_');
    fecWorldFipBuses = frontEndName.substring(pos + 1).toUpperCase();

    gdDqgtw = gdName;
    hostName = frontEndName.replaceAll("_", "-").toLowerCase();
    worldFipMezz = worldFipMezzName;
    // Only the last character is kept, so "BusA" gives "a". An empty busName throws
    // StringIndexOutOfBoundsException.
    worldFipBusLetter = busName.substring(busName.length() - 1).toLowerCase();
    fesaDuVersion = duVersion;
    fesaFwkVersion = fesaVersion;
    dqamxMajorVersion = dqamxMajor;
    dqamxMinorVersion = dqamxMinor;
    dqamxTinyVersion = dqamxTiny;
  }

  /**
   * Method to retrieve the stored front-end, WorldFIP, GD, version and accelerator information.
   * 
   * @return the stored FESA information
   */
  public String[] getFESAInfo() {
    // Callers read this array by position: 0 hostName, 1 bus letter, 2 mezzanine, 3 GD, 4 DU
    // version, 5 framework version, 6 to 8 DQAmx versions, 9 buses, 10 accelerator. The order
    // differs from the setFESAInfo parameters.
    return new String[] { hostName, worldFipBusLetter, worldFipMezz, gdDqgtw, fesaDuVersion, fesaFwkVersion, dqamxMajorVersion, dqamxMinorVersion, dqamxTinyVersion,
        fecWorldFipBuses, accelerator };
  }
  /**
   * Method to retrieve whether the generation of a specific device interface should be performed.
   * 
   * @return true if the device specific interfaces are generated
   */
  public boolean getGenDeviceSpecificInterface(){
    return genDeviceSpecificInterface;
  }
  

  /**************************************************************************************************
   * Management of the FESA files for GD and FEC
   **************************************************************************************************/

  public void setDQGTWTiming(String type, String timing) {
    // Replaces any earlier value for the type with a fixed-size one-element list.
    dqgtwTimingMap.put(type, Arrays.asList(timing));
  }

  public void setFESA_DU(String type, String duData) {
    // The last call per type wins, and the stored list cannot be extended.
    fesaDuMap.put(type, Arrays.asList(duData));
  }

  public void insertFESA_DU(String duDeviceInstance) {
    List<String> instance = new ArrayList<>();

    // A list stored under this key by setFESA_DU has a fixed size, and add would throw
    // UnsupportedOperationException. Device instances should therefore be added only through this
    // method.
    if (fesaDuMap.containsKey(DEVICE_INSTANCE_DU_DEVICE_INSTANCE)) {
      instance = fesaDuMap.get(DEVICE_INSTANCE_DU_DEVICE_INSTANCE);
    }
    instance.add(duDeviceInstance);
    fesaDuMap.put(DEVICE_INSTANCE_DU_DEVICE_INSTANCE, instance);
  }

    public void insertPrioManagement(String prioManagementXml){
        fesaDuMap.computeIfAbsent(DEVICE_INSTANCE_DU_PRIO_MANAGEMENT, v -> new ArrayList<>()).add(prioManagementXml);
    }

  public void insertInterfaceFESA_DU(String deviceType, String instanceData) {
    fesaInterfaces.computeIfAbsent(deviceType, v -> new ArrayList<>()).add(instanceData);
  }


  /**
   * Write the FESA DQGTW DU timing file.
   */
  private void writeFESADUtimingFile() {
    StringBuilder outputString = new StringBuilder();
    String dqgtwTimingFile = outputFilePath + File.separator + hostName + "-Timing.xml";

    writeInUABLog("------------- DQGTW DU timing -------------");
    writeInUABLog("Front-end Hostname: " + hostName);
    writeInUABLog("WorldFIP Mezzanine: " + worldFipMezz);
    writeInUABLog("BusName: " + worldFipBusLetter);
    writeInUABLog("Output file: " + dqgtwTimingFile);

    super.processBuffer(dqgtwTimingMap.get(FEC_FESA_TIMING), outputString);
    WriteOutputFile.WriteFile(dqgtwTimingFile, outputString.toString());
    writeInUABLog("------------- DQGTW DU timing -------------");
  }

  private void writeFESALTIMtimingFile() {
    StringBuilder outputString = new StringBuilder();
    String dqgtwTimingFile = outputFilePath + File.separator + hostName + "-LTIM-DeviceData.xml";

    writeInUABLog("------------- DQGTW LTIM timing -------------");
    writeInUABLog("Front-end Hostname: " + hostName);
    writeInUABLog("WorldFIP Mezzanine: " + worldFipMezz);
    writeInUABLog("BusName: " + worldFipBusLetter);
    writeInUABLog("Output file: " + dqgtwTimingFile);

    super.processBuffer(dqgtwTimingMap.get(FEC_FESA_LTIM), outputString);
    WriteOutputFile.WriteFile(dqgtwTimingFile, outputString.toString());
    writeInUABLog("------------- DQGTW LTIM timing -------------");
  }

  /**
   * Add xml enclosing tags to the list of FESA device.
   * 
   * @param nodeName
   * @param nodeValues
   * @return the node values enclosed in the node tags
   */
  private List<String> transformIntoXml(String nodeName, List<String> nodeValues) {
    List<String> xmlRepresentation = new ArrayList<>();

    // For node "X" and values [a, b] the result is ["        <X>", a, b, "        </X>"]; the
    // values are added unchanged.
    xmlRepresentation.add("        <" + nodeName + ">");
    xmlRepresentation.addAll(nodeValues);
    xmlRepresentation.add("        </" + nodeName + ">");
    return xmlRepresentation;
  }
  
  /**
   * Write the FESA device instance file for GD or FEC.
   */
  private void writeFESA_DUFile() {
    StringBuilder outputString = new StringBuilder();
    // Host "ab-cd-x1" with bus letter "a" gives "DQAmxDU.ab-cd-x1-a-instance.xml".
    String fesaDuInstanceFile = outputFilePath + File.separator + "DQAmxDU." + hostName + "-" + worldFipBusLetter + "-instance.xml";

    int mapLen = LENGTH_MAPPING;

    writeInUABLog("------------- DQGTW DU -------------");
    writeInUABLog("Front-end Hostname: " + hostName);
    writeInUABLog("WorldFIP Mezzanine: " + worldFipMezz);
    writeInUABLog("BusName: " + worldFipBusLetter);

    // fesaInterfaces keeps insertion order, so device types are written in the order they were
    // first inserted, each as one enclosing node.
    if (!fesaInterfaces.isEmpty()) {
        mapLen++;
        List<String> transformedInterfaces = new ArrayList<>();
        fesaInterfaces.forEach((k,v) -> transformedInterfaces.addAll(transformIntoXml(k,v)));

        fesaDuMap.put(DEVICE_INSTANCE_DU_DEVICE_TYPE_INSTANCES, transformedInterfaces);
    }

    // Without the start and end sections, the expected mapping size shrinks by two
    if (fesaDuMap.containsKey(DEVICE_INSTANCE_DU_PRIO_MANAGEMENT) && !fesaDuMap.containsKey(DEVICE_INSTANCE_DU_PRIO_MANAGEMENT_START) && !fesaDuMap.containsKey(DEVICE_INSTANCE_DU_PRIO_MANAGEMENT_END)) {
        // When only one of start and end is present, nothing is subtracted, so the size check
        // below fails and no file is written.
        mapLen -= 2;
    }

    // The check counts keys but does not verify which ones are present. The expected counts are 13
    // with no interfaces, 14 with interfaces, and 11 or 12 when prio-management comes without its
    // start and end. An unrelated key stored through setFESA_DU can take the place of a missing
    // section.
    if (fesaDuMap.size() == mapLen) {
      // write the file
      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_HEADER), outputString);
      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_INFORMATION), outputString);

      if (fesaDuMap.containsKey(DEVICE_INSTANCE_DU_PRIO_MANAGEMENT_START)) {
          super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_PRIO_MANAGEMENT_START), outputString);
      }

      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_PRIO_MANAGEMENT), outputString);

      if (fesaDuMap.containsKey(DEVICE_INSTANCE_DU_PRIO_MANAGEMENT_END)) {
          super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_PRIO_MANAGEMENT_END), outputString);
      }

      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_CLASSES_START), outputString);
      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_DQAMX_START), outputString);

      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_DQAMX_EVENT_MAPPING), outputString);
      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_DEVICE_INSTANCE), outputString);
      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_DQAMX_GD_INSTANCE), outputString);
      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_DQAMX_END), outputString);

      // This section is written inside the classes section, after DQAmx-end, and only when device
      // interfaces were collected.
      if (fesaDuMap.containsKey(DEVICE_INSTANCE_DU_DEVICE_TYPE_INSTANCES))
          super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_DEVICE_TYPE_INSTANCES), outputString);

      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_CLASSES_END), outputString);
      super.processBuffer(fesaDuMap.get(DEVICE_INSTANCE_DU_FOOTER), outputString);

      writeInUABLog("Output file: " + fesaDuInstanceFile);
      WriteOutputFile.WriteFile(fesaDuInstanceFile, outputString.toString());
    } else {
      writeErrorInUABLog("wrong device instance mapping size: " + fesaDuMap.size());
    }

    writeInUABLog("------------- DQGTW DU -------------");
  }

}
