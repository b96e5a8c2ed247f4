/*
 * Tests that profile deployment and remote commands work, using ESBTestHarness and
 * ExecutionController against a StandInMachine kept in a temporary folder. Each harness run writes
 * environment and specification XML into that folder and points PELVIBEX_HOME at its "home"
 * subfolder. The assertions then read files back: "home" holds what the harness deploys, "machine"
 * holds the machine's own copy and logs, and "locks" holds the HA lock folders. The machine field
 * is shared between a test and the @After hook. One test never starts a machine, so the hook has
 * to handle null.
 */
package com.pelvibex.stf.framework;

import static org.junit.Assert.*;

import com.pelvibex.stf.ESBTestHarness;
import com.pelvibex.stf.remote.JMXClient;
import com.pelvibex.stf.test.core.TestEnvironmentConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInMachine;

public class DeploymentTest {
    /**
     * Every test gets a fresh root, and file(), read() and write() resolve all their relative
     * paths against it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInMachine machine;

    @After
    public void stopMachine() throws Exception {
        // Null when a test deliberately runs with no agent answering, as in
        // profilesAreRevertedWhenNoAgentAnswers.
        if (machine != null)
            machine.stop();
    }

    private File file(String path) {
        return new File(folder.getRoot(), path);
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()));
    }

    private File write(String path, String text) throws Exception {
        // Parent folders such as home/esb/server/profiles/FESP do not exist yet in a fresh root,
        // and Files.write does not create them.
        file(path).getParentFile().mkdirs();
        return Files.write(file(path).toPath(), text.getBytes("UTF-8")).toFile();
    }

    /** Runs the harness in START mode on a suite of an HA enterprise server and a peer, without test cases. */
    private void runHarness() throws Exception {
        // The lock paths are absolute and sit inside the root, so the first test can check that
        // locks/p and locks/s were created.
        String locks = folder.getRoot() + "/locks";
        // A single machine m1 at localhost hosts FESP, FESS and fps1, all auto-started. fps1 names
        // m1 for both FES URLs, so every generated property should carry localhost.
        write("env.xml", "<TestEnvironment><Machine name='m1' address='localhost'/>"
            + "<Server name='fes' mode='fes' isAutoStart='true' isHA='true' gatewayMachine='m1' shareName='locks'>"
            + "<Profile type='primary' profileName='FESP' machineName='m1' lockFilePath='" + locks + "/p/fes.lck'/>"
            + "<Profile type='secondary' profileName='FESS' machineName='m1' lockFilePath='" + locks + "/s/fes.lck'/></Server>"
            + "<Server name='fps1' mode='fps' isAutoStart='true' primaryFESUrl='m1' secondaryFESUrl='m1' isSsl='true'>"
            + "<Profile type='standalone' profileName='fps1' machineName='m1'/></Server></TestEnvironment>");
        write("spec.xml", "<TestSpecification><TestSuite name='D' enterpriseServer='localhost'>"
            + "<Server name='fes'/><Server name='fps1'/></TestSuite></TestSpecification>");
        TestEnvironmentConfig config = new TestEnvironmentConfig();
        config.setProperty("TestEnvironment", file("env.xml").getPath());
        config.setProperty("TestSpecification", file("spec.xml").getPath());
        // Deployed profiles and the profiles_backup folder end up under "home", where the
        // assertions look for them.
        config.setProperty("PELVIBEX_HOME", file("home").getPath());
        ESBTestHarness harness = new ESBTestHarness();
        harness.setTestEnvConfig(config);
        harness.execute();
    }

    @Test
    public void profilesAreDeployedToTheMachineAndServersStartedAndStopped() throws Exception {
        // The machine is started before the harness runs so that an agent answers the deployment.
        machine = StandInMachine.start(file("machine"));
        runHarness();
        String profiles = "home/esb/server/profiles/";
        // Each profile records the other side's address: the primary gets secFESUrl and the
        // secondary gets primaryFESUrl, with m1 resolved to localhost.
        assertTrue(read(profiles + "FESP/fes_primary.properties").contains("secFESUrl=localhost"));
        assertTrue(read(profiles + "FESS/fes_secondary.properties").contains("primaryFESUrl=localhost"));
        String fps = read(profiles + "fps1/fps.properties");
        assertTrue(fps.contains("secFESUrl=localhost") && fps.contains("ssl=true"));
        assertTrue(file("home/esb/server/profiles_backup").isDirectory());
        // Equal content in "home" and in "machine" shows that the secondary profile was copied to
        // the machine as generated.
        assertEquals(read(profiles + "FESS/fes_secondary.properties"),
            read("machine/esb/server/profiles/FESS/fes_secondary.properties"));
        // The secondary server logged registry port 2048, the same port that is probed for state
        // below.
        assertTrue(read("machine/runtimedata/FESS/server.log").contains("registry port 2048"));
        assertTrue(file("locks/p").isDirectory() && file("locks/s").isDirectory());
        // A null state on both 2047 and 2048 shows that the servers were stopped again by the time
        // execute returned.
        assertNull(JMXClient.getInstance().getServerState("localhost", 2047));
        assertNull(JMXClient.getInstance().getServerState("localhost", 2048));
    }

    @Test
    public void profilesAreRevertedWhenNoAgentAnswers() throws Exception {
        // Files that already exist while no machine runs must come through the failed deployment
        // unchanged, with no generated properties and no leftover backup.
        write("home/esb/server/profiles/FESP/custom.txt", "kept");
        write("home/runtimedata/FESP/server.log", "earlier run");
        runHarness();
        assertEquals("kept", read("home/esb/server/profiles/FESP/custom.txt"));
        assertEquals("earlier run", read("home/runtimedata/FESP/server.log"));
        assertFalse(file("home/esb/server/profiles/FESP/fes_primary.properties").exists());
        assertFalse(file("home/esb/server/profiles_backup").exists());
    }

    @Test
    public void startUpAndCleanUpCommandsRunInTheirFolder() throws Exception {
        machine = StandInMachine.start(file("machine"));
        // newFolder creates "peer" under the root, so the relative output files below can be read
        // back from there.
        File dir = folder.newFolder("peer");
        ExecutionController controller = ExecutionController.getInstance();
        // The command runs with dir as its working folder, which is why the relative started.txt
        // lands in peer.
        controller.initStartUpOnRemote("localhost", dir.getPath(), "echo up > started.txt");
        controller.initCleanUpOnRemote("localhost", dir.getPath(), "echo down > cleaned.txt");
        assertEquals("up", read("peer/started.txt").trim());
        assertEquals("down", read("peer/cleaned.txt").trim());
        try {
            // A nonzero exit status is reported as an STFException whose message ends with that
            // exit code.
            controller.initCleanUpOnRemote("localhost", dir.getPath(), "exit 3");
            fail("failed command passed");
        } catch (STFException e) {
            assertTrue(e.getMessage().endsWith("exited with 3"));
        }
    }
}
