/*
 * Tests RMIClient, RTLClient, EventProcessHandle and ServerStatusController against servers run by
 * a StandInMachine. useSuite parses one environment and specification and hands the chosen suite
 * to the singleton status controller. The RMI and RTL clients are cached singletons: @After clears
 * them, and the tests call useSuite again after restarting a server. One test walks an application
 * through import, start, messaging, kill and delete and then logs out. The other test fails an HA
 * pair over from FESP to FESS and back.
 */
package com.pelvibex.stf.remote;

import static org.junit.Assert.*;

import com.pelvibex.esb.server.api.IRmiManager;
import com.pelvibex.esb.server.api.ServiceException;
import com.pelvibex.stf.framework.EventProcessHandle;
import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.framework.ServerStatusController;
import com.pelvibex.stf.jms.STFTopicPublisher;
import com.pelvibex.stf.misc.OutputPortMessageListener;
import com.pelvibex.stf.test.core.TestEnvironment;
import com.pelvibex.stf.test.core.TestSpecification;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.Broker;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInMachine;

public class ServersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInMachine machine;

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Names such as app/application.xml need their parent folder created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Points the status controller at the named suite, as the harness does before running it. */
    private void useSuite(String name) throws Exception {
        TestEnvironment environment = new TestEnvironment();
        // Three servers on m1 (localhost): a standalone fes with profile FES, an HA fesha with
        // FESP and FESS, and fps1. Suite S uses fes and suite HA uses fesha, and both include
        // fps1.
        environment.initializeTestEnvironment(write("env.xml", "<TestEnvironment><Machine name='m1' address='localhost'/>"
            + "<Server name='fes' mode='fes'><Profile type='standalone' profileName='FES' machineName='m1'/></Server>"
            + "<Server name='fesha' mode='fes' isHA='true'><Profile type='primary' profileName='FESP' machineName='m1'/>"
            + "<Profile type='secondary' profileName='FESS' machineName='m1'/></Server>"
            + "<Server name='fps1' mode='fps'><Profile type='standalone' profileName='fps1' machineName='m1'/></Server>"
            + "</TestEnvironment>").getPath());
        TestSpecification specification = new TestSpecification();
        specification.initializeTestSpec(write("spec.xml", "<TestSpecification>"
            + "<TestSuite name='S'><Server name='fes'/><Server name='fps1'/></TestSuite>"
            + "<TestSuite name='HA'><Server name='fesha'/><Server name='fps1'/></TestSuite></TestSpecification>").getPath());
        ServerStatusController controller = ServerStatusController.getInstance();
        // The singleton is refreshed before the new environment and suite are set, and initiate
        // runs only once both are in place.
        controller.refresh();
        controller.setTestEnvironment(environment);
        controller.setCurrentSuiteElement(specification.getTestSuites().get(name));
        controller.initiate();
    }

    @After
    public void stopMachine() throws Exception {
        // No null check is needed because every test assigns machine before anything can fail.
        machine.stop();
        // The cached clients still hold connections to the stopped servers, so they are cleared to
        // make the next test connect afresh.
        RMIClient.setClientToNull();
        RTLClient.setClientToNull();
    }

    private OutputPortMessageListener listen(EventProcessHandle handle, String port, String file) throws Exception {
        OutputPortMessageListener listener = new OutputPortMessageListener(file, folder.getRoot() + "/out", 5000);
        listener.start();
        handle.addListener("S", port, listener);
        return listener;
    }

    /** Whether this JVM holds the file open, as Linux lists its descriptors. */
    private static boolean isOpen(File file) throws Exception {
        // Each entry in /proc/self/fd is a link to an open file, and canonicalising it yields the
        // target for comparison.
        for (File descriptor : new File("/proc/self/fd").listFiles())
            if (descriptor.getCanonicalFile().equals(file.getCanonicalFile()))
                return true;
        return false;
    }

    private String received(OutputPortMessageListener listener, String file) throws Exception {
        // The listener thread is given up to its timeout to finish. If it wrote nothing,
        // readAllBytes throws instead of returning.
        listener.join(listener.getTimeout());
        return new String(Files.readAllBytes(new File(folder.getRoot(), "out/" + file).toPath()));
    }

    @Test
    public void clientRunsApplicationsOnTheEnterpriseServer() throws Exception {
        machine = StandInMachine.start(folder.newFolder("home"), "fes:FES", "fps:fps1");
        useSuite("S");
        RMIClient client = RMIClient.getInstance();
        // The enterprise server reports fps1 at localhost port 1847, which is the URL the
        // publisher uses below.
        assertEquals("http://localhost:1847", client.getFpsManager().getConnectURLForFPS("fps1"));

        // Each in/out pair shares one destination: QIN and QOUT share queue Q, and TIN and TOUT
        // share topic T. A message sent to an input therefore comes back on the matching output.
        File app = write("app/application.xml", "<application guid='APP' version='1.0'><service name='S' nodes='other,fps1'>"
            + "<port name='QIN' destination='dynamicQueues/Q' type='queue'/><port name='QOUT' destination='dynamicQueues/Q' type='queue'/>"
            + "<port name='TIN' destination='dynamicTopics/T' type='topic'/><port name='TOUT' destination='dynamicTopics/T' type='topic'/>"
            + "</service></application>").getParentFile();
        EventProcessHandle handle = new EventProcessHandle("APP", 1.0f, app.getPath());
        assertTrue(handle.importApplication(false));
        // A second import of the same guid and version with overwrite off returns false.
        assertFalse(new EventProcessHandle("APP", 1.0f, app.getPath()).importApplication(false));
        handle.startApplication();
        OutputPortMessageListener queued = listen(handle, "QOUT", "queued.txt");
        OutputPortMessageListener published = listen(handle, "TOUT", "published.txt");
        File message = write("in.txt", "to queue");
        handle.sendMessage("S", "QIN", message);
        // Sending from a File must not leave the file open in this JVM.
        assertFalse(isOpen(message));
        handle.sendMessage("S", "TIN", "to topic");
        assertEquals("to queue", received(queued, "queued.txt"));
        assertEquals("to topic", received(published, "published.txt"));
        OutputPortMessageListener subscriber = listen(handle, "TOUT", "publisher.txt");
        Broker peer = BrokerRegistry.getInstance().lookup("fps1").getBroker();
        // The client count on fps1's broker is taken before publishing so the test can confirm
        // that neither publish call leaves a connection open.
        int connections = peer.getClients().length;
        // An unknown connection factory name delivers nothing: no file appears within 1000 ms, and
        // no exception reaches the test.
        new STFTopicPublisher().publish("dynamicTopics/T", "noSuchTCF", "http://localhost:1847", "through no factory");
        subscriber.join(1000);
        assertFalse(new File(folder.getRoot(), "out/publisher.txt").exists());
        new STFTopicPublisher().publish("dynamicTopics/T", "primaryTCF", "http://localhost:1847", "from publisher");
        assertEquals("from publisher", received(subscriber, "publisher.txt"));
        assertEquals(connections, peer.getClients().length);

        // After a kill, sending is refused with ServiceException; after a delete, looking up APP
        // 1.0 is refused the same way.
        handle.killApplication();
        try {
            handle.sendMessage("S", "QIN", "after kill");
            fail("sent to a killed application");
        } catch (ServiceException expected) {
        }
        handle.deleteApplication();
        try {
            RTLClient.getInstance().getPelvibexApplicationController().getApplication("APP", 1.0f);
            fail("deleted application found");
        } catch (ServiceException expected) {
        }

        // Restarting FES leaves the controller and clients pointing at the old server, so the
        // suite and client are set up again.
        machine.shutdownServer("fes", "FES", false, false);
        machine.startServer("fes", "FES", false, false);
        useSuite("S");
        client = RMIClient.getInstance();
        assertEquals("http://localhost:1847", client.getFpsManager().getConnectURLForFPS("fps1"));
        // The manager and handle ID are kept from before cleanUp so the logged-out handle can be
        // tried afterwards and shown to be rejected.
        IRmiManager manager = client.getRmiManager();
        String handleID = client.getHandleID();
        client.cleanUp();
        try {
            manager.getEventProcessManager(handleID);
            fail("handle still logged in");
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void haPairFailsOverToTheSecondary() throws Exception {
        // A secondary profile is placed in the machine's home before it starts.
        write("home/esb/server/profiles/FESS/fes_secondary.properties", "profileType=fes_secondary\n");
        machine = StandInMachine.start(new File(folder.getRoot(), "home"));
        // Both HA profiles are started before useSuite, so the controller finds the primary active
        // and the secondary PASSIVE.
        machine.startServer("fes", "FESP", false, true);
        machine.startServer("fes", "FESS", false, true);
        useSuite("HA");
        ServerStatusController controller = ServerStatusController.getInstance();
        assertEquals("PASSIVE", controller.getSecondaryFESStatus());
        // The active FES is first the primary on 2047. After the primary shuts down and its client
        // is cleaned up, it switches to 2048 and the secondary turns ACTIVE.
        assertEquals(Arrays.asList("localhost", 2047), RMIClient.getActiveFESUrl());

        RMIClient primary = RMIClient.getInstance();
        primary.shutdownEnterpriseServer();
        primary.cleanUp();
        assertEquals(Arrays.asList("localhost", 2048), RMIClient.getActiveFESUrl());
        assertEquals("ACTIVE", controller.getSecondaryFESStatus());

        // Restarting through the client of the now-active secondary keeps a logged-in handle and
        // reports the secondary's tsp_tcp URL on port 1948.
        RMIClient.getInstance().restartEnterpriseServer();
        assertNotNull(RMIClient.getInstance().getHandleID());
        assertEquals("tsp_tcp://localhost:1948", controller.getURLOnFESActive());

        // With both HA profiles stopped, getURLOnFESActive fails with STFException.
        machine.shutdownServer("fes", "FESS", false, true);
        try {
            controller.getURLOnFESActive();
            fail("no enterprise server runs");
        } catch (STFException expected) {
        }
        RMIClient.setClientToNull();
        // While no enterprise server runs, a fresh client gets no handle ID.
        assertNull(RMIClient.getInstance().getHandleID());
        machine.startServer("fes", "FESS", false, true);
        // Once FESS runs again, a client built with explicit credentials can reach the user
        // security manager.
        assertNotNull(RMIClient.getInstance("admin", "passwd").getUserSecurityManager());
    }
}
