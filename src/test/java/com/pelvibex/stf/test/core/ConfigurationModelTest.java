/*
 * Checks that TestEnvironment and TestSpecification turn XML into the element model the harness
 * reads, including defaults, derived paths and document order. Each snippet is written to its own
 * temporary file and parsed by path. The resulting elements are then queried through their
 * getters. Malformed input is refused in two ways: STFException for unknown elements, missing
 * attributes and missing files, and junit's AssertionFailedError for a DRT case without a test
 * case class.
 */
package com.pelvibex.stf.test.core;

import static org.junit.Assert.*;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.PropertiesFileFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import junit.framework.AssertionFailedError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationModelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String xml) throws Exception {
        // newFile picks a new unique name on each call, so one test can write and parse several
        // documents.
        File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return file.getPath();
    }

    /**
     * Returns the message of the STFException raised by the given environment body. fail throws
     * AssertionError, which this catch does not take, so the final return null is never reached.
     */
    private String parseErrorOfEnvironment(String body) throws Exception {
        try {
            new TestEnvironment().initializeTestEnvironment(write("<TestEnvironment>" + body + "</TestEnvironment>"));
            fail("parsed");
        } catch (STFException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void environmentAndSpecificationGiveWhatTheHarnessReads() throws Exception {
        TestEnvironment environment = new TestEnvironment();
        // An unknown child such as Note inside a Machine is accepted, whereas an unknown top-level
        // element such as Gateway is refused in invalidFilesAreRefused.
        environment.initializeTestEnvironment(write(
            "<TestEnvironment>"
            + "<Machine name='m1' address='host1' isWindows='true'><Note/></Machine>"
            + "<Machine name='m2' address='host2'/>"
            + "<Server name='fes' mode='fes' isAutoStart='true' isHA='true' gatewayMachine='m2' shareName='locks'>"
            + "  <Profile type='primary' profileName='FESP' machineName='m1' lockFilePath='/l/p/fes.lck' isWrapper='true'/>"
            + "  <Profile type='secondary' profileName='FESS' machineName='m2' lockFilePath='/l/s/fes.lck'/>"
            + "</Server>"
            + "<Server name='fps1' mode='fps' isAutoStart='false' primaryFESUrl='m1' secondaryFESUrl='m2' isSsl='true' isJetty='yes' isBasicAuth='TRUE'>"
            + "  <Profile type='standalone' profileName='fps1' machineName='m2'/>"
            + "</Server></TestEnvironment>"));
        assertEquals("host1", environment.getMachine("m1").getAddress());
        assertTrue(environment.getMachine("m1").isWindows());
        // A machine without isWindows defaults to false.
        assertFalse(environment.getMachine("m2").isWindows());
        ServerElement fes = environment.getServer("fes");
        assertEquals("fes", fes.getMode());
        assertTrue(fes.isHA() && fes.isAutoStartServer());
        assertEquals("m2", fes.getGatewayMachine());
        assertEquals("locks", fes.getShareName());
        // Profiles are keyed by their type attribute: primary, secondary or standalone.
        ProfileElement primary = fes.getProfileElements().get("primary");
        assertEquals("FESP", primary.getProfileName());
        assertEquals("m1", primary.getMachineName());
        assertEquals("/l/p/fes.lck", primary.getLockFilePath());
        assertTrue(primary.isWrapper());
        assertEquals("FESS", fes.getProfileElements().get("secondary").getProfileName());
        ServerElement fps = (ServerElement) environment.getServersList().get("fps1");
        // Boolean attributes are true only for "true" in any case. isAutoStart='false' and
        // isJetty='yes' read as false, and isBasicAuth='TRUE' reads as true.
        assertFalse(fps.isHA() || fps.isAutoStartServer() || fps.isJetty());
        assertTrue(fps.isSsl() && fps.isbasicAuth());
        // FES URLs keep the machine name as written; they are not resolved to the machine's
        // address.
        assertEquals("m1", fps.getPrimaryFESUrl());
        assertEquals("m2", fps.getSecondaryFESUrl());
        assertEquals("fps1", fps.getProfileElements().get("standalone").getProfileName());

        TestSpecification specification = new TestSpecification();
        specification.initializeTestSpec(write(
            "<TestSpecification><TestSuite name='S2' enterpriseServer='h'><Server name='fps1'/></TestSuite>"
            + "<TestSuite name='S1' enterpriseServer='host1'><Server name='fes'/><Server name='fps1'/>"
            + "<FlowTestCase name='flow' baseDir='base' appGUID='APP' appVersion='2.0' applicationFile='APP'"
            + "  overWrite='true' outputFile='out' startupCmd='up' startupDir='d1' cleanupCmd='down' cleanupDir='d2'"
            + "  instanceNames='C1, C2'><Scenario>"
            + "  <Input id='in1' componentName='C1' portName='IN' messageFile='in1.xml' messageType='xml'/>"
            + "  <Input id='in2' componentName='C1' portName='IN' messageType='txt'>hello</Input>"
            + "  <Output id='out1' componentName='C2' portName='OUT' messageFile='out1.xml' messageType='xml' timeout='5000'/>"
            + "  <Output id='out2' componentName='C2' portName='OUT2' messageType='txt'>inline text</Output>"
            + "</Scenario></FlowTestCase>"
            + "<DRTTestCase name='d1' baseDir='drt' testCaseClass='x.MyDrt'><Property file='d1.properties'/></DRTTestCase>"
            + "<RMITestCase name='r1' baseDir='rmi' testCaseClass='x.MyRmi'><Property file='r1.properties'/></RMITestCase>"
            + "</TestSuite></TestSpecification>"));
        // Suites keep document order, so S2 comes before S1 rather than being sorted by name.
        assertEquals(Arrays.asList("S2", "S1"), Arrays.asList(specification.getTestSuites().keySet().toArray()));
        TestSuiteElement suite = specification.getTestSuites().get("S1");
        assertEquals("host1", suite.getEnterpriseServer());
        assertEquals(2, suite.getServers().size());
        assertEquals("fes", ((TCServerElement) suite.getServers().get("fes")).getName());
        // Test cases are iterated in document order: flow, then DRT, then RMI.
        Iterator<TestCaseElement> cases = suite.getTestCases().values().iterator();

        FlowTestCaseElement flow = (FlowTestCaseElement) cases.next();
        assertEquals("flow", flow.getName());
        assertEquals("APP", flow.getAppGUID());
        assertEquals("2.0", flow.getAppVersion());
        // The application path is baseDir joined with applicationFile, for example base +
        // separator + APP.
        assertEquals("base" + File.separator + "APP", flow.getApplicationFilePath());
        assertTrue(flow.isOverWrite());
        // getTestCasepath returns baseDir unchanged.
        assertEquals("base", flow.getTestCasepath());
        assertEquals("out", flow.getOutputFile());
        assertEquals("up", flow.getStartupCmd());
        assertEquals("d1", flow.getStartupDir());
        assertEquals("down", flow.getCleanupCmd());
        assertEquals("d2", flow.getCleanupDir());
        // instanceNames='C1, C2' is split and trimmed to C1 and C2, while the single instance name
        // stays null.
        assertNull(flow.getInstanceName());
        assertArrayEquals(new String[] {"C1", "C2"}, flow.getInstanceNames());
        TestScenario scenario = flow.getScenarios().get(0);
        assertEquals("in1", scenario.getInputs().get(0).getId());
        assertEquals("in1.xml", scenario.getInputs().get(0).getMessageFile());
        // An Input that names a messageFile has no content; inline text becomes the content of the
        // second input.
        assertNull(scenario.getInputs().get(0).getContent());
        assertEquals("hello", scenario.getInputs().get(1).getContent());
        // Expected outputs are keyed by id. messageType 'xml' maps to XML_MESSAGE, and the timeout
        // attribute is parsed to 5000.
        TestArtifact out1 = scenario.getExpectedOutputs().get("out1");
        assertEquals("C2", out1.getComponentName());
        assertEquals("OUT", out1.getPortName());
        assertEquals(TestArtifact.XML_MESSAGE, out1.getMessageType());
        assertEquals(5000, out1.getTimeout());
        assertEquals("inline text", scenario.getExpectedOutputs().get("out2").getContent());

        DRTTestCaseElement drt = (DRTTestCaseElement) cases.next();
        assertFalse(drt instanceof RMITestCaseElement);
        assertEquals("x.MyDrt", drt.getTestCaseClass());
        // The property file path is baseDir joined with the Property file attribute: drt +
        // separator + d1.properties.
        assertEquals("drt" + File.separator + "d1.properties", drt.getPropertyFilePath());
        RMITestCaseElement rmi = (RMITestCaseElement) cases.next();
        assertEquals("r1", rmi.getName());
        assertEquals("x.MyRmi", rmi.getTestCaseClass());
        assertEquals("rmi" + File.separator + "r1.properties", rmi.getPropertyFilePath());
    }

    @Test
    public void invalidFilesAreRefused() throws Exception {
        // A Machine missing either name or address is refused with a message naming that
        // attribute, and an unknown Gateway element is refused by name.
        assertTrue(parseErrorOfEnvironment("<Machine address='h'/>").contains("name"));
        assertTrue(parseErrorOfEnvironment("<Machine name='m1'/>").contains("address"));
        assertTrue(parseErrorOfEnvironment("<Gateway name='g'/>").contains("Gateway"));
        try {
            // A DRT case without testCaseClass fails through junit's AssertionFailedError rather
            // than STFException.
            new TestSpecification().initializeTestSpec(write(
                "<TestSpecification><TestSuite name='S'><DRTTestCase name='d' baseDir='b'/></TestSuite></TestSpecification>"));
            fail("parsed");
        } catch (AssertionFailedError e) {
            assertTrue(e.getMessage().contains("TestCase Class"));
        }
        try {
            new TestSpecification().initializeTestSpec(write(
                "<TestSpecification><TestSuite name='S'><DRTTestCase name='d' testCaseClass='x.D'><Log/></DRTTestCase></TestSuite></TestSpecification>"));
            fail("parsed");
        } catch (STFException e) {
            assertTrue(e.getMessage().contains("Log"));
        }
        try {
            // A nonexistent specification file gives an STFException that names the file.
            new TestSpecification().initializeTestSpec(new File(folder.getRoot(), "missing.xml").getPath());
            fail("parsed");
        } catch (STFException e) {
            assertTrue(e.getMessage().contains("missing.xml"));
        }
    }

    @Test
    public void propertiesFileFilterAcceptsTestsPropertiesInAnyCase() {
        PropertiesFileFilter filter = new PropertiesFileFilter();
        // The match is on the file name, ignoring case. A file named other.properties inside a
        // folder named tests.properties is rejected.
        assertTrue(filter.accept(new File("dir", "Tests.PROPERTIES")));
        assertFalse(filter.accept(new File("tests.properties", "other.properties")));
    }
}
