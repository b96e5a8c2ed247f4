/*
 * Runs the whole harness end to end against a StandInMachine. One test runs it in-process with a
 * generated two-suite specification and auto-started servers. The other runs it as a child JVM in
 * PASS mode against servers that are already running. Both tests check the XML reports under
 * reports/ in the working folder and query server state through JMXClient.
 */
package com.pelvibex.stf;

import static org.junit.Assert.*;

import com.pelvibex.stf.framework.ServerStatusController;
import com.pelvibex.stf.remote.JMXClient;
import com.pelvibex.stf.test.core.DRTTestCase;
import com.pelvibex.stf.test.core.RMITestCase;
import com.pelvibex.stf.test.core.TestCaseElement;
import com.pelvibex.stf.test.core.TestEnvironmentConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInMachine;

public class EndToEndTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started by each test and stopped in stopMachine after it.
     */
    private StandInMachine machine;

    /** A DRT case that checks its properties and what the harness handed it. */
    public static class SampleDrt extends DRTTestCase {
        /**
         * A public static nested class with the (TestCaseElement, ServerStatusController)
         * constructor, which is the form addTestSuite tries first.
         */
        public SampleDrt(TestCaseElement config, ServerStatusController controller) {
            super(config, controller);
        }

        /**
         * Public, no arguments and named test..., so it is picked up as a test method. The
         * expected values come from d1.properties, the first suite's initial-host
         * enterpriseServer, and the controller's FPS address.
         */
        public void testPropertiesAndServers() {
            assertEquals("fps1", testCaseProperties.getProperty("peer"));
            assertEquals("tsp_tcp://initial-host:1947", drtTestCaseConfig.getEnterpriseServerUrl());
            assertEquals("localhost", serverStatusController.getFPSAddress());
        }
    }

    /** An RMI case: in the first suite after the DRT case has re-read its enterprise server, in the second on restarted servers. */
    public static class SampleRmi extends RMITestCase {
        /**
         * Has only the single-argument constructor, the form addTestSuite falls back to.
         */
        public SampleRmi(TestCaseElement config) {
            super(config);
        }

        public void testPeerIsKnown() throws Exception {
            // The expected URL is the url value written to r1.properties.
            assertEquals(testCaseProperties.getProperty("url"), rmiClient.getFpsManager().getConnectURLForFPS("fps1"));
            // Expects localhost in both suites, even though the first suite declares
            // enterpriseServer 'initial-host'.
            assertEquals("tsp_tcp://localhost:1947", rmiTestCaseConfig.getEnterpriseServerUrl());
        }
    }

    @After
    public void stopMachine() throws Exception {
        machine.stop();
    }

    private String read(String path) throws Exception {
        // Paths are relative to the working folder, where the reports are written.
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private File write(String name, String text) throws Exception {
        // Writes the file under the temporary root and returns it.
        return Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8")).toFile();
    }

    @Test
    public void startModeDeploysRunsReportsAndCleansUp() throws Exception {
        File home = folder.newFolder("home");
        machine = StandInMachine.start(home);
        // Used as the DRT and RMI baseDir, so their Property files resolve to the files written
        // just below.
        String base = folder.getRoot().getPath();
        write("d1.properties", "peer=fps1\n");
        write("r1.properties", "url=http://localhost:1847\n");
        // Two suites. E2E holds one flow case with an Input and an Output message, plus d1 and r1.
        // E2E2 runs r1 again with enterpriseServer localhost. Both suites use the fes and fps1
        // servers.
        write("spec.xml", "<TestSpecification><TestSuite name='E2E' enterpriseServer='initial-host'>"
            + "<Server name='fes'/><Server name='fps1'/>"
            + "<FlowTestCase name='echo' baseDir='example/flows/echo' appGUID='ECHO' appVersion='2.5' applicationFile='ECHO'"
            + " overWrite='true' outputFile='" + base + "/out'><Scenario>"
            + "<Input id='in1' componentName='Echo' portName='IN' messageFile='in1.xml' messageType='xml'/>"
            + "<Output id='out1' componentName='Echo' portName='OUT' messageFile='out1.xml' messageType='xml' timeout='10000'/>"
            + "</Scenario></FlowTestCase>"
            + "<DRTTestCase name='d1' baseDir='" + base + "' testCaseClass='" + SampleDrt.class.getName() + "'>"
            + "<Property file='d1.properties'/></DRTTestCase>"
            + "<RMITestCase name='r1' baseDir='" + base + "' testCaseClass='" + SampleRmi.class.getName() + "'>"
            + "<Property file='r1.properties'/></RMITestCase></TestSuite>"
            + "<TestSuite name='E2E2' enterpriseServer='localhost'><Server name='fes'/><Server name='fps1'/>"
            + "<RMITestCase name='r1' baseDir='" + base + "' testCaseClass='" + SampleRmi.class.getName() + "'>"
            + "<Property file='r1.properties'/></RMITestCase></TestSuite></TestSpecification>");
        // The settings are set in code instead of loaded from a file. The environment path is
        // relative to the working folder, while the specification and home point into the
        // temporary folder.
        TestEnvironmentConfig config = new TestEnvironmentConfig();
        config.setProperty("TestEnvironment", "example/environment.xml");
        config.setProperty("TestSpecification", base + "/spec.xml");
        config.setProperty("PELVIBEX_HOME", home.getPath());
        ESBTestHarness harness = new ESBTestHarness();
        harness.setTestEnvConfig(config);
        harness.execute();

        // The suite report counts only the flow case, since d1 and r1 each get their own report
        // named TEST-<class>-<case>.xml.
        assertTrue(read("reports/TEST-E2E.xml").contains("tests=\"1\" failures=\"0\" errors=\"0\""));
        String drtReport = read("reports/TEST-" + SampleDrt.class.getName() + "-d1.xml");
        assertTrue(drtReport, drtReport.contains("tests=\"1\" failures=\"0\" errors=\"0\""));
        String rmiReport = read("reports/TEST-" + SampleRmi.class.getName() + "-r1.xml");
        assertTrue(rmiReport, rmiReport.contains("tests=\"1\" failures=\"0\" errors=\"0\""));
        // Expects localhost, the enterpriseServer value that E2E2 declares.
        assertEquals("localhost", ServerStatusController.getInstance().getCurrentSuiteElement().getEnterpriseServer());
        // Expects JMXClient to report no state for localhost:2047 once the run is over.
        assertNull(JMXClient.getInstance().getServerState("localhost", 2047));
        // The suite's runtime data is expected to remain under runtimedata_TestSuite_E2E, while
        // the runtimedata folder is gone.
        assertTrue(new File(home, "runtimedata_TestSuite_E2E/fps1/server.log").exists());
        assertFalse(new File(home, "runtimedata").exists());
    }

    @Test
    public void passModeRunsTheExampleAgainstRunningServers() throws Exception {
        machine = StandInMachine.start(folder.newFolder("home"), "fes:FES", "fps:fps1");
        File report = new File("reports/TEST-Example.xml");
        // Deleted first so a report left by an earlier run cannot satisfy the check below.
        report.delete();
        File output = new File(folder.getRoot(), "harness.log");
        // Runs the harness's main in a fresh JVM with this test's class path, a settings file and
        // PASS, sending stdout and stderr together into harness.log.
        Process harness = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), ESBTestHarness.class.getName(), "example/env.properties", "PASS")
            .redirectErrorStream(true).redirectOutput(output).start();
        // The log becomes the failure message when the exit code is not 0.
        assertEquals(read(output.getPath()), 0, harness.waitFor());
        assertTrue(read(report.getPath()).contains("tests=\"1\" failures=\"0\" errors=\"0\""));
        // The server is still ACTIVE after a PASS run.
        assertEquals("ACTIVE", JMXClient.getInstance().getServerState("localhost", 2047));
    }
}
