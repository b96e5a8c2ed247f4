/*
 * Loads a server environment and a test specification whose file names come from a config, then
 * runs each suite in the specification. For each suite it may deploy server profiles, mount HA
 * lock directories, start servers by mode, run the suite's JUnit tests with XML reports, and then
 * tear everything down. execute drives the flow and sets testEnvironment and testSpecification,
 * which every later helper reads, and it points the ServerStatusController singleton at that
 * environment. When serverCare is "PASS", deployment, startup and cleanup are skipped, and suites
 * run against servers that are already up.
 */
package com.pelvibex.stf;

import com.pelvibex.stf.framework.DeploymentUnit;
import com.pelvibex.stf.framework.ExecutionController;
import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.framework.STFXMLTestListener;
import com.pelvibex.stf.framework.ServerStatusController;
import com.pelvibex.stf.logger.DRTTestLogger;
import com.pelvibex.stf.test.core.DRTTestCase;
import com.pelvibex.stf.test.core.DRTTestCaseElement;
import com.pelvibex.stf.test.core.FlowTestCase;
import com.pelvibex.stf.test.core.FlowTestCaseElement;
import com.pelvibex.stf.test.core.ProfileElement;
import com.pelvibex.stf.test.core.STFTestSuite;
import com.pelvibex.stf.test.core.ServerElement;
import com.pelvibex.stf.test.core.TCServerElement;
import com.pelvibex.stf.test.core.TestCaseElement;
import com.pelvibex.stf.test.core.TestEnvironment;
import com.pelvibex.stf.test.core.TestEnvironmentConfig;
import com.pelvibex.stf.test.core.TestSpecification;
import com.pelvibex.stf.test.core.TestSuiteElement;
import com.pelvibex.stf.util.StringHashtable;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class ESBTestHarness implements TestHarness {
    /**
     * Server, machine and profile definitions loaded by execute; every helper that resolves a
     * server name or machine address reads it, so none may run before initialization.
     */
    private TestEnvironment	testEnvironment;

    /**
     * Static so that getTestEnvConfig can serve it without an instance; calling setTestEnvConfig
     * on any instance replaces it for all of them.
     */
    private static TestEnvironmentConfig
        testEnvConfig;

    /**
     * Supplies the suites that execute runs, in the order its map's entry set yields them.
     */
    private TestSpecification testSpecification;

    /**
     * Result of the most recent JUnit run; it is replaced on every run and read by generateReport.
     */
    public TestResult		result;

    /**
     * XML listener paired with result for the same run; generateReport writes the final counts
     * into it.
     */
    public STFXMLTestListener	listener;

    /**
     * Only the value "START" makes execute deploy, start and clean up around each suite; main
     * switches it to "PASS".
     */
    private String
        serverCare	= "START";

    /**
     * Singleton set in execute; runTestSuite and getUrl dereference it, so they need execute to
     * have run first.
     */
    private ServerStatusController
        serverStatusController;

    /**
     * Outcome of listener.setFile for the current run; when false, tests went through the text
     * TestRunner and generateReport writes nothing.
     */
    private boolean toFile;

    /**
     * Throws only when no config was set. Initialization failures are printed and no test is
     * run.
     */
    public void execute() throws STFException {

        // Each initialization step prints its error and returns without throwing, so a bad
        // environment or specification file runs no suite at all.
        if(testEnvConfig != null) {
            try {
                initializeTestEnvironment(
                    testEnvConfig.getProperty("TestEnvironment"));
            } catch (STFException stfex) {
                System.out.println(
                    "ERROR while INITIALIZING 'TestEnvironment'. Not Running the tests.\n");
                stfex.printStackTrace();
                return;
            }

            try {
                initializeTestSpecification(
                    testEnvConfig.getProperty("TestSpecification"));
            } catch (STFException stfex) {
                System.out.println(
                    "ERROR while INITIALIZING 'Test Specifications'. Not Running the tests.\n");
                stfex.printStackTrace();
                return;
            }

            // The controller gets the environment before the suite loop, because refresh and the
            // FES status queries made later depend on it.
            serverStatusController = ServerStatusController.getInstance();
            serverStatusController.setTestEnvironment(testEnvironment);

            Set set =
                testSpecification.getTestSuites().entrySet();

            Iterator entries =
                set.iterator();

            while(entries.hasNext()) {
                Map.Entry testSuiteEntry =
                    (Map.Entry)entries.next();

                TestSuiteElement testSuite =
                    (TestSuiteElement)testSuiteEntry.getValue();

                // The current suite element is set before any test runs; runTestSuite later reads
                // it back through the controller to update its enterprise server.
                serverStatusController.refresh();
                serverStatusController.setCurrentSuiteElement(testSuite);
                if(serverCare.equals("START")) {
                    try {
                        // A deployment failure skips only this suite; the loop goes on to the next
                        // one.
                        deployProfiles(testSuite);
                    } catch (STFException ex) {
                        System.out.println(
                            "ERROR while DEPLOYING the PROFILES. Not Executing the test suite :" +
                                testSuite.getName() + "\n");
                        ex.printStackTrace();
                        continue;
                    }


                    StringHashtable hash = testSuite.getServers();
                    Enumeration servers = hash.elements();

                    while(servers.hasMoreElements()) {
                        TCServerElement tcServer =
                            (TCServerElement)servers.nextElement();
                        ServerElement server =
                            testEnvironment.getServer(tcServer.getName());

                        Map<String, ProfileElement>	profiles =
                            server.getProfileElements();

                        // For HA servers, each profile's lock directory is mounted through the
                        // gateway machine before startup. A lock path starting with "//" is left
                        // alone; any other path is cut to its parent, for example
                        // "/var/lock/esb/lock.file" with separator "/" gives "/var/lock/esb". Such
                        // a path must contain File.separator.
                        if(server.isHA()) {
                            String gatewayServerAddress =
                                testEnvironment.getMachine(
                                    server.getGatewayMachine()).getAddress();
                            boolean
                                isGatewayMachineWindows =
                                    testEnvironment.getMachine(
                                        server.getGatewayMachine()).isWindows();
                            String	shareName = server.getShareName();

                            String primaryServerAddress =
                                testEnvironment.getMachine(
                                    profiles.get("primary").getMachineName())
                                .getAddress();
                            String secondaryServerAddress =
                                testEnvironment.getMachine(
                                    profiles.get("secondary").getMachineName())
                                    .getAddress();

                            String lockPath =
                                profiles.get("primary").getLockFilePath();
                            if(!lockPath.startsWith("//")) {
                                String primaryLockFilePath =
                                    lockPath.substring(
                                        0,
                                        lockPath.lastIndexOf(File.separator));
                                mountLock(
                                    gatewayServerAddress, primaryServerAddress,
                                    primaryLockFilePath, isGatewayMachineWindows,
                                    shareName);
                            }

                            lockPath =
                                profiles.get("secondary").getLockFilePath();
                            if(!lockPath.startsWith("//")) {
                                String secondaryLockFilePath =
                                    lockPath.substring(
                                        0,
                                        lockPath.lastIndexOf(File.separator));
                                mountLock(
                                    gatewayServerAddress, secondaryServerAddress,
                                    secondaryLockFilePath,
                                    isGatewayMachineWindows, shareName);
                            }
                        }
                    }
                    // Servers get 5 seconds after startup; the 1.5 second pause below comes before
                    // every suite in both modes.
                    startServers(testSuite);
                    sleep(5000);
                }
                sleep(1500);
                runTestSuite(testSuite);

                // Cleanup follows the run, so servers stay up for the whole suite.
                if(serverCare.equals("START")) {
                    cleanupTestEnvironment(testSuite);
                }
            }

        } else {
            throw new STFException("Test Environment Config object not initialized ");
        }
    }


    public void setTestEnvConfig(TestEnvironmentConfig testEnvConfig) {
        this.testEnvConfig = testEnvConfig;
    }

    public static TestEnvironmentConfig getTestEnvConfig() {
        return testEnvConfig;
    }

    /**
     * Delegates with an empty header, which only affects the report file set through
     * listener.setFile.
     */
    public void runTestSuite(TestSuiteElement testSuiteElem) {
        this.runTestSuite(testSuiteElem, "");
    }

    /**
     * Flow test cases are gathered into one suite that runs after the loop, while each DRT test
     * case is wrapped in its own suite and run at once with its own report. Before any test is
     * built, each test element gets the enterprise server URL from getUrl.
     */
    public void runTestSuite(TestSuiteElement testSuiteElem, String header) {

        // Holds only servers in fps or ags mode; see getPeerServerNames.
        List peerServerNames =
            getPeerServerNames(testSuiteElem.getServers().elements());
        serverStatusController.initiate();
        TestSuite flowTestSuite =
            new STFTestSuite(testSuiteElem.getName(), peerServerNames);
        try {
            // The first peer becomes the FPS address, so the list needs at least one entry; an
            // STFException here is only printed.
            serverStatusController.setFPSAddress((String)peerServerNames.get(0));
        } catch (STFException e) {
            e.printStackTrace();
        }

        Set set =
            testSuiteElem.getTestCases().entrySet();

        Iterator entries =
            set.iterator();

        while(entries.hasNext()) {
            Map.Entry testEntry =
                (Map.Entry)entries.next();
            TestCaseElement testElem =
                (TestCaseElement)testEntry.getValue();

            // Computed per test element, so a change to the suite's enterprise server made after a
            // DRT run reaches later elements.
            testElem.setEnterpriseServerUrl(getUrl(testSuiteElem.getEnterpriseServer()));

            if(testElem instanceof FlowTestCaseElement) {
                TestCase testCase =
                    new FlowTestCase(testElem);
                flowTestSuite.addTest(testCase);
            } else if(testElem instanceof DRTTestCaseElement) {

                DRTTestCase testCase =
                    new DRTTestCase(testElem);
                // Named from class path and test name, for example "com.x.LoginTest" and "login"
                // give "com.x.LoginTest-login", which also names the report file.
                STFTestSuite testSuite =
                    new STFTestSuite(
                        testCase.getTestCaseClassPath() + "-" +
                            testCase.getName(), peerServerNames);

                testSuite.addTestSuite(
                    testCase, serverStatusController);
                System.out.println("Running Test Cases ...");
                result = new TestResult();
                listener = new STFXMLTestListener();
                toFile =
                    listener.setFile("reports/TEST-" + testSuite.getName()
                        , header, ".xml");
                listener.startTestSuite(testSuite);
                result.addListener(listener);
                // The finally block writes the report even when the run throws.
                try {
                    if(toFile) {
                        testSuite.run(result);
                    } else {
                        TestRunner.run(testSuite);
                    }
                } finally {
                    generateReport();
                }

                // After each DRT run, the current suite element's enterprise server is reset to
                // the host of the FES that is currently active, found by getAddress. This is the
                // same element set in execute, so later test elements in this loop point at that
                // host.
                try {
                    ServerStatusController.getInstance().getCurrentSuiteElement().
                        setEnterpriseServer(
                            this.getAddress(
                                ServerStatusController.getInstance().getURLOnFESActive()));
                } catch (STFException stfEx) {
                    // A failed lookup becomes unchecked and ends the whole harness run, not just
                    // this suite.
                    throw new RuntimeException("Unable to refresh active fes url in test suite element."
                        , stfEx);
                }
            } else {
                System.out.println("Defined unsupported test type: " +
                    testElem.getName());
            }
        }

        // The flow suite runs only if at least one flow test was added; unlike the DRT path,
        // generateReport is not inside a finally block here.
        if(flowTestSuite.testCount() > 0) {
            System.out.println("Running Test Cases ...");
            result = new TestResult();
            listener = new STFXMLTestListener();
            toFile =
                listener.setFile("reports/TEST-" + flowTestSuite.getName(), header, ".xml");
            listener.startTestSuite(flowTestSuite);
            result.addListener(listener);
            if(toFile) {
                flowTestSuite.run(result);
            } else {
                TestRunner.run(flowTestSuite);
            }
            generateReport();
        }
    }

    /**
     * Keeps, in enumeration order, the names of servers whose mode is "fps" or "ags", ignoring
     * case. A mode matches at most one check, so each server is added at most once.
     */
    private List getPeerServerNames(Enumeration servers) {
        List peerServers =
            new ArrayList();

        while(servers.hasMoreElements()) {

            TCServerElement tcServer =
                (TCServerElement)servers.nextElement();
            ServerElement server =
                testEnvironment.getServer(tcServer.getName());

            if(server.getMode().equalsIgnoreCase("fps"))
                peerServers.add(server.getServerName());

            if(server.getMode().equalsIgnoreCase("ags"))
                peerServers.add(server.getServerName());

        }
        System.out.println("PeerServers: " + peerServers);
        return peerServers;

    }

    private String getUrl(String hostName) {
        try {
            if(serverStatusController.getSecondaryFESStatus() != null) {
                if(serverStatusController.getSecondaryFESStatus().charAt(0) ==
                    'A' ||
                    serverStatusController.getSecondaryFESStatus().charAt(0) ==
                    'S')
                    return "tsp_tcp://" + hostName + ":1948";
                else
                    return "tsp_tcp://" + hostName + ":1947";
            } else {
                return "tsp_tcp://" + hostName + ":1947";
            }
        } catch (STFException stfEx) {
            stfEx.printStackTrace();
            System.out.println("Found STFexception in getUrl");
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Found exception in getUrl");
            return null;
        }
    }

    /**
     * Walks the suite's server list four times, starting fes servers first, then fps, ams and ags.
     * startServer filters by mode, so each pass starts only its own mode, and servers in any other
     * mode are never started here.
     */
    private void startServers(TestSuiteElement testSuite) {
        StringHashtable peerServersList =
            testSuite.getServers();
        Enumeration servers =
            peerServersList.elements();
        while(servers.hasMoreElements()) {

            TCServerElement tcServer =
                (TCServerElement)servers.nextElement();
            startServer(tcServer, "fes");
        }

        Enumeration fpsServers =
            peerServersList.elements();
        while(fpsServers.hasMoreElements()) {

            TCServerElement tcServer =
                (TCServerElement)fpsServers.nextElement();
            startServer(tcServer, "fps");
        }

        Enumeration amsServers =
            peerServersList.elements();
        while(amsServers.hasMoreElements()) {

            TCServerElement tcServer =
                (TCServerElement)amsServers.nextElement();
            startServer(tcServer, "ams");
        }

        Enumeration agsServers =
            peerServersList.elements();
        while(agsServers.hasMoreElements()) {

            TCServerElement tcServer =
                (TCServerElement)agsServers.nextElement();
            startServer(tcServer, "ags");
        }
    }

    /**
     * Returns without action for servers that are not auto-start or whose mode differs from
     * serverType. HA servers start the primary profile and then the secondary with the HA flag
     * true; others start the "standalone" profile with false. The profile map must hold these
     * keys, because the result of get is dereferenced.
     */
    private void startServer(TCServerElement tcServer, String serverType) {
        ServerElement server =
            testEnvironment.getServer(tcServer.getName());
        if(!server.isAutoStartServer())
            return;
        if(!server.getMode().equalsIgnoreCase(serverType))
            return;

        ExecutionController remoteProxy =
            ExecutionController.getInstance();

        Map<String, ProfileElement>	profiles =
            server.getProfileElements();

        if(server.isHA()) {
            ProfileElement profileElem =
                profiles.get("primary");
            remoteProxy.startServerOnRemote(
                testEnvironment.getMachine(profileElem.getMachineName())
                .getAddress(), server.getMode(), profileElem.getProfileName(),
                profileElem.isWrapper(), true);

            profileElem =
                profiles.get("secondary");
            remoteProxy.startServerOnRemote(
                testEnvironment.getMachine(profileElem.getMachineName())
                .getAddress(), server.getMode(), profileElem.getProfileName(),
                profileElem.isWrapper(), true);
        } else {
            ProfileElement profileElem =
                profiles.get("standalone");
            remoteProxy.startServerOnRemote(
                testEnvironment.getMachine(profileElem.getMachineName())
                .getAddress(), server.getMode(), profileElem.getProfileName(),
                profileElem.isWrapper(), false);
        }

    }

    /**
     * A Windows gateway receives the share name; a Unix gateway receives null for it.
     */
    private void mountLock(
        String gatewayServerAddress, String serverAddress, String lockFilePath,
        boolean isGatewayMachineWindows, String shareName) {

        ExecutionController remoteProxy =
            ExecutionController.getInstance();

        String gatewayMachineOS =
            null;

        if(isGatewayMachineWindows) {
            gatewayMachineOS = "windows";
            remoteProxy.mountlock(
                gatewayServerAddress, serverAddress, lockFilePath,
                gatewayMachineOS, shareName);
        } else {
            gatewayMachineOS = "unix";
            remoteProxy.mountlock(
                gatewayServerAddress, serverAddress, lockFilePath,
                gatewayMachineOS, null);
        }
    }


    /**
     * Undoes mountLock for one node; unlike mounting, it needs no gateway address or share.
     */
    private void unMountLock(String serverAddress, String lockFilePath) {

        ExecutionController remoteProxy =
            ExecutionController.getInstance();

        remoteProxy.unMountlock(serverAddress, lockFilePath);

    }

    /**
     * Copies error, failure and run counts from result into listener and closes the report. It
     * must follow the run that created this result and listener pair, because both fields are
     * overwritten on every run.
     */
    protected void generateReport() {
        if(!toFile)
            return;

        listener.setErrors(result.errorCount());
        listener.setFailures(result.failureCount());
        listener.setRuns(result.runCount());
        listener.endTestSuite();
    }

    /**
     * Shuts down the suite's servers, unmounts HA lock directories derived as in execute, then
     * renames runtimedata to a per-suite name. Servers are looked up from getServersList here
     * rather than through getServer.
     */
    protected void cleanupTestEnvironment(TestSuiteElement testSuite) {

        shutdownServers(
            testSuite.getEnterpriseServer(), testSuite.getServers());

        StringHashtable testSuiteServersHashTable = testSuite.getServers();
        StringHashtable actualServers = testEnvironment.getServersList();
        Enumeration testSuiteServersEnumeration =
            testSuiteServersHashTable.elements();
        while(testSuiteServersEnumeration.hasMoreElements()) {
            TCServerElement testSuiteServer =
                (TCServerElement)testSuiteServersEnumeration.nextElement();

            ServerElement actualServer =
                (ServerElement)actualServers.get(testSuiteServer.getName());

            Map<String, ProfileElement>	profiles =
                actualServer.getProfileElements();

            if(actualServer.isHA()) {

                String primaryServerAddress =
                    testEnvironment.getMachine(
                        profiles.get("primary").getMachineName()).getAddress();
                String secondaryServerAddress =
                    testEnvironment.getMachine(
                        profiles.get("secondary").getMachineName()).getAddress();

                String lockPath =
                    profiles.get("primary").getLockFilePath();
                if(!lockPath.startsWith("//")) {
                    String primaryLockFilePath =
                        lockPath.substring(
                            0, lockPath.lastIndexOf(File.separator));
                    unMountLock(primaryServerAddress, primaryLockFilePath);
                }


                lockPath =
                    profiles.get("secondary").getLockFilePath();
                if(!lockPath.startsWith("//")) {
                    String secondaryLockFilePath =
                        lockPath.substring(
                            0, lockPath.lastIndexOf(File.separator));
                    unMountLock(secondaryServerAddress, secondaryLockFilePath);
                }
            }
        }

        // runtimedata is kept per suite by renaming it. For example, PELVIBEX_HOME "/opt/f" and
        // suite "S1" give "/opt/f/runtimedata_TestSuite_S1". Any earlier copy under that name is
        // deleted first so the rename has a free target.
        File runtimeData =
            new File(
                testEnvConfig.getProperty("PELVIBEX_HOME") + File.separator +
                    "runtimedata");
        String suiteRuntimeDataPath =
            testEnvConfig.getProperty("PELVIBEX_HOME") + File.separator + "runtimedata" +
                "_TestSuite_" + testSuite.getName();

        if(new File(suiteRuntimeDataPath).exists())
            deleteDir(suiteRuntimeDataPath);

        // A failed rename only prints a warning; the harness moves on to the next suite.
        if(!runtimeData.renameTo(new File(suiteRuntimeDataPath)))
            System.out.println("WARNING: runtimedata not cleared on completion of Test Suite " +
                testSuite.getName());
    }

    /**
     * Deletes the contents depth-first before the directory itself, because File.delete does not
     * remove a directory that still has entries. dirPath must name an existing directory, since
     * listFiles is iterated without a null check.
     */
    private void deleteDir(String dirPath) {
        File dir =
            new File(dirPath);

        File files[] =
            dir.listFiles();

        for(int i =0;i<files.length;i++) {
            if(files[i].isDirectory()) {
                deleteDir(files[i].getAbsolutePath());
            } else {
                files[i].delete();
            }
        }
        dir.delete();
    }

    /**
     * Stops every profile of every listed server, auto-start or not, and passes the server's HA
     * flag to each remote call.
     */
    private void
        shutdownServers(String enterpriseServerName, StringHashtable serversList) {

        ExecutionController remoteProxy =
            ExecutionController.getInstance();

        Enumeration servers = serversList.elements();

        while(servers.hasMoreElements()){
            TCServerElement tcServer =
                (TCServerElement)servers.nextElement();
            ServerElement server =
                testEnvironment.getServer(tcServer.getName());
            Map<String, ProfileElement>	profiles = server.getProfileElements();

            for(String profileType : profiles.keySet()) {
                ProfileElement profileElement = profiles.get(profileType);
                remoteProxy.shutdownServerOnRemote(
                    testEnvironment.getMachine(profileElement.getMachineName())
                    .getAddress(), server.getMode(),
                    profileElement.getProfileName(), profileElement.isWrapper(), server.isHA());
            }
        }
    }

    /**
     * The new object is stored before loading, so after a failure the field holds an unloaded
     * specification; execute returns in that case.
     */
    private void initializeTestSpecification(String testSpecFile)
    throws STFException {
        testSpecification =
            new TestSpecification();

        testSpecification.initializeTestSpec(testSpecFile);
    }

    /**
     * Same pattern as initializeTestSpecification: the field is replaced before loading, and a
     * failure ends execute.
     */
    private void initializeTestEnvironment(String testEnvFile)
    throws STFException {
        testEnvironment =
            new TestEnvironment();

        testEnvironment.initializeTestEnvironment(testEnvFile);
    }

    /**
     * Builds one deployment unit per profile of each auto-start server. Profiles and
     * configurations are sent only after all units are prepared. An STFException inside the try
     * reverts the profiles and is passed on to the caller.
     */
    @SuppressWarnings("oracle.jdeveloper.java.localized-string")
    private void deployProfiles(TestSuiteElement testSuite) throws STFException {
        // profiles_backup is the directory renamed over profilesPath when an STFException reverts
        // the deployment.
        String backupProfilesPath =
            getTestEnvConfig().get("PELVIBEX_HOME") + File.separator +
            "esb" + File.separator + "server" + File.separator +
            "profiles_backup";
        String profilesPath =
            getTestEnvConfig().get("PELVIBEX_HOME") + File.separator +
            "esb" + File.separator + "server" + File.separator + "profiles";
        try {
            ExecutionController remoteProxy =
                ExecutionController.getInstance();
            Enumeration servers = testSuite.getServers().elements();
            while(servers.hasMoreElements()){
                TCServerElement tcServer =
                    (TCServerElement)servers.nextElement();
                ServerElement server =
                    testEnvironment.getServer(tcServer.getName());

                // Servers that are not auto-start are skipped here as in startServer, so no unit
                // is built for them.
                if(!server.isAutoStartServer()) {
                    continue;
                }

                Map<String, ProfileElement>	profiles =
                    server.getProfileElements();

                // Each HA node is pointed at its partner. In fps mode both units get both FES
                // addresses plus the other node as backup peer; otherwise the primary gets the
                // secondary's address as SecFESUrl, and the secondary gets the primary's as
                // PrimaryFESUrl.
                if(server.isHA()) {
                    ProfileElement profileElem =
                        profiles.get("primary");
                    DeploymentUnit	primaryDeploymentUnit =
                        new DeploymentUnit();

                    primaryDeploymentUnit.setHAProfile(true);
                    primaryDeploymentUnit.setProfileDir(profileElem.getProfileName());
                    primaryDeploymentUnit.setMachineAddress(
                        testEnvironment.getMachine(profileElem.getMachineName())
                        .getAddress());

                    if(server.getMode().equalsIgnoreCase("fps")) {
                        primaryDeploymentUnit.setPrimaryFESUrl(testEnvironment
                            .getMachine(server.getPrimaryFESUrl()).getAddress());
                        primaryDeploymentUnit.setSecFESUrl(testEnvironment
                            .getMachine(server.getSecondaryFESUrl())
                            .getAddress());
                        primaryDeploymentUnit
                        .setBackupPeerURL(testEnvironment.getMachine(
                            profiles.get("secondary").getMachineName())
                            .getAddress());
                    } else {
                        primaryDeploymentUnit
                        .setSecFESUrl(testEnvironment.getMachine(
                            profiles.get("secondary").getMachineName())
                            .getAddress());
                    }
                    primaryDeploymentUnit.setLockFilePath(profileElem
                        .getLockFilePath());
                    // The profile type must be set before setServerConfigFilePath, which reads it
                    // back through getProfileType; the third argument is true for the primary unit
                    // and false for the secondary.
                    primaryDeploymentUnit.setProfileType(server.getMode(),
                        true, true);
                    primaryDeploymentUnit.setServerConfigFilePath(
                        primaryDeploymentUnit.getProfileType(),
                        profileElem.getProfileName());
                    primaryDeploymentUnit
                    .setGatewayMachineAddress(testEnvironment
                        .getMachine(server.getGatewayMachine())
                        .getAddress());
                    remoteProxy.deployProfile(
                        primaryDeploymentUnit, getTestEnvConfig());

                    profileElem = profiles.get("secondary");
                    DeploymentUnit	secondaryDeploymentUnit =
                        new DeploymentUnit();

                    secondaryDeploymentUnit.setHAProfile(true);
                    secondaryDeploymentUnit.setProfileDir(profileElem.getProfileName());
                    secondaryDeploymentUnit.setMachineAddress(
                        testEnvironment.getMachine(profileElem.getMachineName())
                        .getAddress());

                    if(server.getMode().equalsIgnoreCase("fps")) {
                        secondaryDeploymentUnit
                        .setPrimaryFESUrl(testEnvironment
                            .getMachine(server.getPrimaryFESUrl()).getAddress());
                        secondaryDeploymentUnit.setSecFESUrl(testEnvironment
                            .getMachine(server.getSecondaryFESUrl())
                            .getAddress());
                        secondaryDeploymentUnit.setBackupPeerURL(testEnvironment
                            .getMachine(profiles.get("primary").getMachineName())
                            .getAddress());
                    } else {
                        secondaryDeploymentUnit.setPrimaryFESUrl(
                            testEnvironment.getMachine(
                                profiles.get("primary").getMachineName())
                            .getAddress());
                    }
                    secondaryDeploymentUnit.setLockFilePath(profileElem
                        .getLockFilePath());
                    secondaryDeploymentUnit.setProfileType(server.getMode(),
                        true, false);
                    secondaryDeploymentUnit
                    .setServerConfigFilePath(secondaryDeploymentUnit
                        .getProfileType(), profileElem.getProfileName());
                    secondaryDeploymentUnit.setGatewayMachineAddress(testEnvironment
                        .getMachine(server.getGatewayMachine())
                        .getAddress());
                    remoteProxy.deployProfile(secondaryDeploymentUnit,
                        getTestEnvConfig());
                } else {
                    // Standalone units carry the SSL, Jetty and basic-auth flags and, in fps mode,
                    // the two FES addresses, but no lock path or gateway address.
                    ProfileElement profileElem =
                        profiles.get("standalone");
                    DeploymentUnit	deploymentUnit =
                        new DeploymentUnit();

                    deploymentUnit.setHAProfile(false);
                    deploymentUnit.setProfileDir(profileElem.getProfileName());
                    deploymentUnit.setMachineAddress(
                        testEnvironment.getMachine(profileElem.getMachineName())
                        .getAddress());

                    deploymentUnit
                    .setProfileType(server.getMode(), false, false);
                    deploymentUnit.setServerConfigFilePath(deploymentUnit
                        .getProfileType(), profileElem.getProfileName());
                    deploymentUnit.setIsSSL(server.isSsl());
                    deploymentUnit.setIsJetty(server.isJetty());
                    deploymentUnit.setIsbasicAuth(server.isbasicAuth());
                    if(server.getMode().equalsIgnoreCase("fps")) {
                        deploymentUnit.setPrimaryFESUrl(testEnvironment
                            .getMachine(server.getPrimaryFESUrl()).getAddress());
                        deploymentUnit.setSecFESUrl(testEnvironment
                            .getMachine(server.getSecondaryFESUrl())
                            .getAddress());
                    }
                    remoteProxy.deployProfile(
                        deploymentUnit, getTestEnvConfig());
                }
            }
            // Profiles and configurations are sent once, after every unit has been deployed.
            String	profilesZipName = "profiles.zip";
            String	serverConfigs = "serverConfigs.zip";
            remoteProxy.sendProfiles(profilesZipName);
            remoteProxy.sendConfiguration(serverConfigs);

        } catch (STFException stfException) {
            // Reverting deletes the current profiles directory and renames the backup into its
            // place; if the rename fails, an alert is printed and the exception is still rethrown,
            // so execute skips the suite.
            File profilesDir = new File(profilesPath);

            deleteDir(profilesDir);

            File backupProfilesDir = new File(backupProfilesPath);

            if(!backupProfilesDir.renameTo(profilesDir) ) {
                System.out.println("ALERT !!! COULDN'T REVERT BACKUP PROFILES");
            }
                            stfException.printStackTrace();
            throw stfException;
        }
    }

    /**
     * Overload of the String version that takes a File; it likewise requires an existing
     * directory.
     */
    private void deleteDir(File dirName) {

        for(File file : dirName.listFiles()) {
            if(file.isDirectory()) {
                deleteDir(file);
            } else {
                file.delete();
            }
        }

        dirName.delete();
    }

    /**
     * An interrupt is swallowed, so the pause can end early; the thread's interrupt flag is left
     * cleared.
     */
    private void sleep(long duration) {
        try {
            Thread.sleep(duration);
        } catch (java.lang.InterruptedException ex) {
        }
    }

    /**
     * args[0] names the config file; an optional args[1] equal to "PASS" skips deployment, startup
     * and cleanup. The logger is initialized before execute. The exit code is 0 whatever the test
     * results, while an exception from execute leaves main without reaching System.exit.
     */
    public static void main(String args[])
    throws Exception {
        ESBTestHarness testHarness =
            new ESBTestHarness();

        TestEnvironmentConfig config =
            new TestEnvironmentConfig();
        config.load(new File(args[0]));

        testHarness.setTestEnvConfig(config);

        DRTTestLogger.initializeLogger();

        if(args.length>1)
            if(args[1].equals("PASS"))
                testHarness.serverCare =
                    "PASS";
        testHarness.execute();
        System.exit(0);
    }

    private String getAddress(String url) {
        if(url == null) {
            return null;
        }
        
        int addBegin = url.indexOf("//");
        
        if(addBegin == -1) {
           addBegin = 0;
        } else {
            addBegin = addBegin + 2;
        }
        
        int addEnd = url.indexOf(':', addBegin);
        
        if(addEnd == -1) {
            addEnd = url.length();
        }
        
        return url.substring(addBegin, addEnd);
    }
}
