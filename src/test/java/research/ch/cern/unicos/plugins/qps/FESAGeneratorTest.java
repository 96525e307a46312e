/*
 * End-to-end tests that drive FESAGenerator with the same two calls the host makes,
 * setXMLConfigFile and then generateCode. Each run writes a project configuration and an instances
 * file into a fresh temporary folder, and generation writes its output under "out" there. The
 * tests then read the generated XML files back and check what they contain and in what order.
 * Helper methods copy the shipped templates and swap in one Python global template, so a test can
 * make a template fail or set DU sections directly.
 */
package research.ch.cern.unicos.plugins.qps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import research.ch.cern.unicos.plugins.interfaces.AGenericPlugin;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.plugins.interfaces.IPlugin;

public class FESAGeneratorTest {
  /**
   * A relative File resolves against the working directory, so these tests need to run from the
   * folder that holds "templates".
   */
  private static final String SHIPPED = new File("templates").getAbsolutePath();
  /**
   * Nine DU section names that sections() turns into setFESA_DU calls; adding one more name is
   * what makes the generator reject the mapping.
   */
  private static final String SECTIONS = "header information classes-start DQAmx-start event-mapping global-instance DQAmx-end classes-end footer";

  /**
   * Each test gets a new root, so project.xml, instances.xml and out never carry over between
   * tests, only within one.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loadsThePluginBeanOnce() {
    IPlugin plugin = FESAGenerator.getPluginManager();
    assertTrue(plugin instanceof FESAGenerator);
    // Both calls return the same object, so the plug-in is created once and reused by every
    // generation in the JVM.
    assertSame(plugin, FESAGenerator.getPluginManager());
  }

  @Test
  public void generationWritesBothFilesInOrder() throws Exception {
    File out = generate(SHIPPED, "<DQGTW>true</DQGTW>", false);
    // FrontEnd 'ab_cd_x1' comes out as host "ab-cd-x1" in both the file name and the element.
    assertTrue(read(new File(out, "ab-cd-x1-LTIM-DeviceData.xml")).contains("<LTIM-device-data host=\"ab-cd-x1\""));
    // B2 precedes A1 because that is their order in instances.xml, even though A1 has the lower
    // Address.
    assertOrder(read(new File(out, "DQAmxDU.ab-cd-x1-a-instance.xml")), "<deploy-unit host=\"ab-cd-x1\" bus=\"a\">", "<information>",
        "<prio-management>", "<worldfip-bus", "</prio-management>", "<classes>", "<DQAmx ", "<event-mapping", "name=\"B2\"", "name=\"A1\"",
        "<global-instance", "</DQAmx>", "</classes>", "</deploy-unit>");
  }

  @Test
  public void onlyTrueSelectsAGlobalTemplateButDQGTWAlwaysRuns() throws Exception {
    // If EXTRA were run, the Python error would surface as a GenerationException and the test
    // would fail.
    String templates = templates("EXTRA", "raise RuntimeError('not selected')");
    // DQGTW is set to false and EXTRA to "yes", yet the DU file is still written and EXTRA never
    // runs.
    assertTrue(new File(generate(templates, "<DQGTW>false</DQGTW><EXTRA>yes</EXTRA>", false), "DQAmxDU.ab-cd-x1-a-instance.xml").exists());
  }

  @Test
  public void deviceTypeInstancesOnlyWithSpecificInterfaces() throws Exception {
    File du = new File(generate(SHIPPED, "<DQGTW>true</DQGTW>", true), "DQAmxDU.ab-cd-x1-a-instance.xml");
    assertOrder(read(du), "</DQAmx>", "        <DQAMC>", "<device name=\"B2\"/>", "<device name=\"A1\"/>", "        </DQAMC>", "</classes>");
    // This second run writes to the same path, so du now holds output without device-specific
    // interfaces.
    generate(SHIPPED, "<DQGTW>true</DQGTW>", false);
    assertFalse(read(du).contains("<DQAMC>"));
  }

  @Test
  public void prioManagementAloneIsWrittenAndAWrongSectionCountIsNot() throws Exception {
    File du = new File(generate(templates("DQGTW", sections(SECTIONS)), "<DQGTW>true</DQGTW>", false), "DQAmxDU.ab-cd-x1-a-instance.xml");
    // prio-management lands between the information and classes-start sections, one per line.
    assertOrder(read(du), "<information/>\n<prio/>\n<classes-start/>");
    assertTrue(du.delete());

    PrintStream console = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The logging calls print to System.out, so the error is captured here; console is restored
    // even if generation throws.
    System.setOut(new PrintStream(log, true));
    try {
      generate(templates("DQGTW", sections(SECTIONS + " prio-management-start")), "<DQGTW>true</DQGTW>", false);
    } finally {
      System.setOut(console);
    }
    // A wrong section count is only logged, not thrown, so generate returns normally.
    assertTrue(log.toString().contains("[ERROR] wrong device instance mapping size: 12"));
    assertFalse(du.exists());
  }

  @Test
  public void secondGenerationStartsFromEmptyMaps() throws Exception {
    File du = new File(generate(SHIPPED, "<DQGTW>true</DQGTW>", true), "DQAmxDU.ab-cd-x1-a-instance.xml");
    String first = read(du);
    generate(SHIPPED, "<DQGTW>true</DQGTW>", true);
    // Identical input gives identical output on a second run, which shows nothing accumulates from
    // the first.
    assertEquals(first, read(du));

    try {
      generate(templates("EXTRA", "raise RuntimeError('fails')"), "<DQGTW>true</DQGTW><EXTRA>true</EXTRA>", true);
      fail("a failing template should end the generation");
    } catch (GenerationException expected) {
    }
    // Even after a run that ended with an exception, the next run produces the first output again.
    generate(SHIPPED, "<DQGTW>true</DQGTW>", true);
    assertEquals(first, read(du));
  }

  /** Writes a configuration and an instances file, and runs a generation as the host does. */
  private File generate(String templates, String globals, boolean interfaces) throws Exception {
    // One gateway and two DQAMC devices, with B2 listed before its lower-addressed sibling.
    write("instances.xml", "<I><DQGTW Name='GD' FrontEnd='ab_cd_x1' Mezzanine='m0' Bus='BusA' Priority='5' DUVersion='1' FESAVersion='2'"
        + " DQAmxMajor='3' DQAmxMinor='4' DQAmxTiny='5'/><DQAMC Name='B2' Address='2'/><DQAMC Name='A1' Address='1'/></I>");
    // Relative names here, such as instances.xml and out, are resolved against the folder of
    // project.xml, the temporary root.
    File project = write("project.xml", "<P><name>LHC</name><version>1</version><Application><GeneralData><InstancesConfigurationFileName>"
        + "instances.xml</InstancesConfigurationFileName></GeneralData></Application><FESAGenerator><GeneralData><TemplatesPrefix>QPS_"
        + "</TemplatesPrefix><GenDeviceSpecificInterfaces>" + interfaces + "</GenDeviceSpecificInterfaces></GeneralData><Templates>"
        + "<TemplatesFolder>" + templates + "</TemplatesFolder><TypeRulesFolder>TypeRules</TypeRulesFolder></Templates><OutputParameters>"
        + "<OutputFolder>out</OutputFolder></OutputParameters><GlobalFilesToProcess>" + globals + "</GlobalFilesToProcess>"
        + "<UNICOSTypesToProcess><DQAMC>true</DQAMC></UNICOSTypesToProcess></FESAGenerator></P>");
    AGenericPlugin.setXMLConfigFile(project);
    FESAGenerator.getPluginManager().generateCode();
    return new File(tmp.getRoot(), "out");
  }

  /** A DQGTW template that sets the given DU sections and prio-management. */
  private static String sections(String names) {
    // Calls the plug-in the way a DQGTW template would: FESA info and timing first, then one
    // section per name, each set to "<name/>", then prio-management.
    return "from research.ch.cern.unicos.plugins.qps import FESAGenerator\np = FESAGenerator.getPluginManager()\n"
        + "p.setFESAInfo('ab_cd_x1', 'm0', 'BusA', 'GD', '1', '2', '3', '4', '5')\np.setDQGTWTiming('FESA-LTIM', 't')\n"
        + "for s in '" + names + "'.split():\n    p.setFESA_DU(s, '<' + s + '/>')\np.insertPrioManagement('<prio/>')\n";
  }

  /** A copy of the shipped templates, with one global template added or replaced. */
  private String templates(String name, String script) throws IOException {
    Path source = Paths.get(SHIPPED);
    Path target = tmp.newFolder().toPath();
    // Files.walk lists a directory before its contents, so each folder exists before its files are
    // copied into it; copying a directory creates it empty.
    try (Stream<Path> files = Files.walk(source)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // Relies on the shipped templates having a GlobalTemplates folder; the name follows the QPS_
    // prefix set in the configuration.
    Files.writeString(target.resolve("GlobalTemplates/QPS_" + name + "_Template.py"), script);
    return target.toString();
  }

  private File write(String name, String text) throws IOException {
    return Files.writeString(tmp.getRoot().toPath().resolve(name), text).toFile();
  }

  private static String read(File file) throws IOException {
    return Files.readString(file.toPath());
  }

  private static void assertOrder(String text, String... parts) {
    int from = 0;
    for (String part : parts) {
      // Each search starts where the previous part was found, not after it, so a part must occur
      // at or after the previous one; a missing part gives -1.
      from = text.indexOf(part, from);
      assertTrue(part + " missing or out of order in:\n" + text, from >= 0);
    }
  }
}
