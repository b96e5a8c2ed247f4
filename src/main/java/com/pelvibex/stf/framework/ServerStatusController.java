/*
 * Tracks, for the suite being run, the machine addresses of its enterprise server or HA pair and
 * of one peer server, and reports which enterprise server is active by asking it over JMX. The
 * caller sets the test environment and the current suite, then calls initiate to fill in the
 * enterprise addresses; setFPSAddress is a separate call. refresh clears all of this and also
 * resets the JMX, RMI and RTL singletons, so their clients are rebuilt for the next suite. Whether
 * a server is primary or secondary fixes its ports: 2047 and 2048 for the JMX registry, 1947 and
 * 1948 for the RTL URL.
 */
package com.pelvibex.stf.framework;

import com.pelvibex.stf.remote.JMXClient;
import com.pelvibex.stf.remote.RMIClient;
import com.pelvibex.stf.remote.RTLClient;
import com.pelvibex.stf.test.core.ProfileElement;
import com.pelvibex.stf.test.core.ServerElement;
import com.pelvibex.stf.test.core.TCServerElement;
import com.pelvibex.stf.test.core.TestEnvironment;
import com.pelvibex.stf.test.core.TestSuiteElement;

import java.util.Enumeration;
import java.util.Map;

/**
 * Shared view of the servers of the current test suite: where its enterprise servers run, which
 * of them is active, and the address of its first peer server.
 */
public class ServerStatusController {

    /**
     * getInstance creates this on first use without synchronization; all callers share one
     * instance.
     */
    private static ServerStatusController serverStatusController;

    private TestEnvironment testEnvironment;

    private TestSuiteElement currentSuiteElement;

    /**
     * The machine of the standalone or primary enterprise server, whose registry is on 2047.
     */
    private String primaryFESAddress;

    /**
     * The machine of the secondary enterprise server, whose registry is on 2048; null without HA.
     */
    private String secondaryFESAddress;

    private String fpsAddress;

    public static ServerStatusController getInstance() {
        if(serverStatusController == null) {
            serverStatusController = new ServerStatusController();
        }
        return serverStatusController;
    }

    public void setTestEnvironment(TestEnvironment testEnvironment) {
        this.testEnvironment = testEnvironment;
    }

    /**
     * Forgets the current suite and the addresses found for it, and drops the clients of its
     * servers, which the next suite starts anew.
     */
    public void refresh() {
        currentSuiteElement = null;
        primaryFESAddress = null;
        secondaryFESAddress = null;
        fpsAddress = null;
        JMXClient.setClientToNull();
        RMIClient.setClientToNull();
        RTLClient.setClientToNull();
    }

    public TestSuiteElement getCurrentSuiteElement() {
        return currentSuiteElement;
    }

    public void setCurrentSuiteElement(TestSuiteElement currentSuiteElement) {
        this.currentSuiteElement = currentSuiteElement;
    }

    /**
     * Finds the "fes" server of the current suite and the machines of its profiles.
     */
    public void initiate() {
        Enumeration servers = currentSuiteElement.getServers().elements();
        while(servers.hasMoreElements()) {
            ServerElement server =
                testEnvironment.getServer(((TCServerElement)servers.nextElement()).getName());
            // Only servers whose mode is "fes", compared ignoring case, set addresses.
            if(!server.getMode().equalsIgnoreCase("fes"))
                continue;
            Map<String, ProfileElement> profiles = server.getProfileElements();
            // When a suite has several "fes" servers, each one overwrites the addresses, so the
            // last one listed wins.
            if(server.isHA()) {
                primaryFESAddress = getAddress(profiles.get("primary"));
                secondaryFESAddress = getAddress(profiles.get("secondary"));
            } else {
                primaryFESAddress = getAddress(profiles.get("standalone"));
            }
        }
    }

    /**
     * Takes the machine address of the named server's standalone or primary profile.
     * @throws STFException if the test environment has no such server
     */
    public void setFPSAddress(String serverName) throws STFException {
        ServerElement server = testEnvironment.getServer(serverName);
        if(server == null)
            throw new STFException("Unknown server " + serverName);
        Map<String, ProfileElement> profiles = server.getProfileElements();
        // For an HA server the primary profile's machine is used.
        fpsAddress = getAddress(server.isHA() ? profiles.get("primary") : profiles.get("standalone"));
    }

    /**
     * @return the machine address of the first peer server of the current suite
     */
    public String getFPSAddress() {
        return fpsAddress;
    }

    /**
     * @return the state of the secondary enterprise server, null without one or when it does not
     *         answer
     * @throws STFException if the current suite has no enterprise server
     */
    public String getSecondaryFESStatus() throws STFException {
        checkFES();
        // Without HA there is no secondary address, so null is returned without contacting
        // anything.
        if(secondaryFESAddress == null)
            return null;
        // getServerState also returns null when the server does not answer.
        return JMXClient.getInstance().getServerState(secondaryFESAddress, 2048);
    }

    /**
     * @return the RTL URL of the enterprise server whose state is ACTIVE: port 1947 for the
     *         standalone or primary server, 1948 for the secondary
     * @throws STFException if none is active
     */
    public String getURLOnFESActive() throws STFException {
        checkFES();
        if("ACTIVE".equals(JMXClient.getInstance().getServerState(primaryFESAddress, 2047)))
            return "tsp_tcp://" + primaryFESAddress + ":1947";
        if(secondaryFESAddress != null &&
            "ACTIVE".equals(JMXClient.getInstance().getServerState(secondaryFESAddress, 2048)))
            return "tsp_tcp://" + secondaryFESAddress + ":1948";
        // Also reached when neither server answers, because getServerState then returns null.
        throw new STFException("No enterprise server of the current test suite is active");
    }

    private void checkFES() throws STFException {
        // primaryFESAddress is null until initiate finds a "fes" server, and again after refresh.
        if(primaryFESAddress == null)
            throw new STFException("The current test suite has no enterprise server");
    }

    private String getAddress(ProfileElement profile) {
        // Looks up the profile's machine name in the test environment to get its address.
        return testEnvironment.getMachine(profile.getMachineName()).getAddress();
    }
}
