/*
 * Deploys test profiles into the local server installation and pushes them to remote machines over
 * RMI. deployProfile writes each unit's properties file and queues the unit. sendProfiles and
 * sendConfiguration then zip the queued files, with paths relative to the home folder, and send
 * the same bytes to the agent of every distinct machine among the queued units. sendConfiguration
 * always empties the queue, and any failure in deploying or sending profiles empties it too, so
 * each send or error starts a new batch. The other public methods each forward one agent call: RMI
 * failures are printed, except for commands, where a failure or non-zero exit becomes an
 * STFException.
 */
package com.pelvibex.stf.framework;

import com.pelvibex.stf.remote.MachineAgent;
import com.pelvibex.stf.test.core.TestEnvironmentConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Lazily created singleton that deploys profiles and drives the servers through the agent of
 * each machine. Deployed units are remembered until their configuration has been sent.
 */
public class ExecutionController {

    /**
     * getInstance creates this on first use without synchronization, so the unit queue and home
     * are shared by every caller in the process.
     */
    private static ExecutionController executionController;

    /**
     * Units deployed since the last send. send uses their machine addresses to choose which agents
     * receive the zip.
     */
    private List<DeploymentUnit> units = new ArrayList<DeploymentUnit>();

    /**
     * PELVIBEX_HOME of the last deployment.
     */
    private File home;

    public static ExecutionController getInstance() {
        if(executionController == null) {
            executionController = new ExecutionController();
        }
        return executionController;
    }

    /**
     * Backs the profiles folder up to profiles_backup when no backup is there yet, so the harness
     * can revert, then writes the unit's settings to its configuration file under profiles and
     * remembers the unit. On failure the units are forgotten, as the harness reverts the profiles.
     * @throws STFException if a file cannot be written
     */
    public void deployProfile(DeploymentUnit unit, TestEnvironmentConfig config)
    throws STFException {
        // Reset on every deploy, so profilesDir and the zip entry names in send follow the
        // configuration passed most recently.
        home = new File(config.getProperty("PELVIBEX_HOME"));
        File profiles = profilesDir();
        // The backup is a sibling folder with "_backup" added to the profiles folder's name.
        File backup = new File(profiles.getPath() + "_backup");
        try {
            profiles.mkdirs();
            // Only a deploy that finds no backup makes the copy. Later deploys keep the existing
            // backup, so it holds the profiles as they were before any deploy that ran while it
            // existed.
            if(!backup.exists()) {
                try (Stream<Path> paths = Files.walk(profiles.toPath())) {
                    // Files.walk yields each folder before its contents, so the matching folder
                    // already exists in the backup when files are copied into it. Copying a
                    // directory path creates an empty directory and does not copy its contents.
                    for(Path path : (Iterable<Path>)paths::iterator) {
                        Files.copy(path, backup.toPath().resolve(profiles.toPath().relativize(path)));
                    }
                }
            }
            // The flags are always written, as "true" or "false"; only the address-like values
            // further down may be left out.
            Properties settings = new Properties();
            settings.setProperty("profileType", unit.getProfileType());
            settings.setProperty("haProfile", String.valueOf(unit.isHAProfile()));
            settings.setProperty("ssl", String.valueOf(unit.isSSL()));
            settings.setProperty("jetty", String.valueOf(unit.isJetty()));
            settings.setProperty("basicAuth", String.valueOf(unit.isbasicAuth()));
            String[][] addresses = {
                {"machineAddress", unit.getMachineAddress()},
                {"primaryFESUrl", unit.getPrimaryFESUrl()},
                {"secFESUrl", unit.getSecFESUrl()},
                {"backupPeerURL", unit.getBackupPeerURL()},
                {"lockFilePath", unit.getLockFilePath()},
                {"gatewayMachineAddress", unit.getGatewayMachineAddress()}};
            // Null values are skipped because Properties, a Hashtable, rejects a null value with a
            // NullPointerException.
            for(String[] setting : addresses) {
                if(setting[1] != null)
                    settings.setProperty(setting[0], setting[1]);
            }
            File configFile = new File(profiles, unit.getServerConfigFilePath());
            // The configuration path starts with the profile's folder, which may not exist yet.
            configFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(configFile)) {
                // Overwrites any earlier file for the same unit. The comment line written at the
                // top of the file names the profile folder.
                settings.store(out, "Profile " + unit.getProfileDir());
            }
        } catch (IOException e) {
            // A failed deploy drops every unit queued so far, not only this one, and this unit is
            // never added.
            units.clear();
            throw new STFException("Unable to deploy the profile " + unit.getProfileDir(), e);
        }
        // Reached only when every write succeeded.
        units.add(unit);
    }

    /**
     * Zips the profile folders of the deployed units and hands them to the agent of each unit's
     * machine. On failure the units are forgotten, as the harness reverts the profiles.
     */
    public void sendProfiles(String zipName) throws STFException {
        List<File> files = new ArrayList<File>();
        try {
            for(DeploymentUnit unit : units) {
                // Takes only regular files, because the zip holds file contents and folders are
                // implied by the entry paths.
                try (Stream<Path> paths = Files.walk(profileFile(unit.getProfileDir()).toPath())) {
                    paths.filter(Files::isRegularFile).forEach(path -> files.add(path.toFile()));
                } catch (IOException e) {
                    // Thrown inside the outer try, so the catch below also clears the queue for a
                    // folder that cannot be read.
                    throw new STFException("Unable to read the profile " + unit.getProfileDir(), e);
                }
            }
            send(zipName, files);
        } catch (STFException e) {
            units.clear();
            throw e;
        }
    }

    /**
     * Zips the configuration files of the deployed units, hands them to the agent of each unit's
     * machine and forgets the units.
     */
    public void sendConfiguration(String zipName) throws STFException {
        List<File> files = new ArrayList<File>();
        for(DeploymentUnit unit : units) {
            // Sends only the one properties file of each unit, not the whole profile folder.
            files.add(profileFile(unit.getServerConfigFilePath()));
        }
        try {
            send(zipName, files);
        } finally {
            // The queue is cleared whether or not sending succeeds. sendProfiles clears it only on
            // failure, so calling sendProfiles and then sendConfiguration ships both archives for
            // the same units.
            units.clear();
        }
    }

    private File profilesDir() {
        // Example: home /opt/h gives /opt/h/esb/server/profiles.
        return new File(home, "esb" + File.separator + "server" + File.separator + "profiles");
    }

    private File profileFile(String path) {
        return new File(profilesDir(), path);
    }

    /**
     * Writes the files to the zip file beside the profiles folder, with paths relative to
     * PELVIBEX_HOME, and hands it to the agent of each deployed unit's machine.
     */
    private void send(String zipName, List<File> files) throws STFException {
        // The zip is written into the profiles folder's parent, replacing any earlier zip of the
        // same name.
        File zipFile = new File(profilesDir().getParentFile(), zipName);
        try {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
                for(File file : files) {
                    // Entry names are relative to home and use forward slashes, for example
                    // esb/server/profiles/p1/fes.properties. An agent that unpacks under its home
                    // folder therefore puts each file at the same place.
                    zip.putNextEntry(new ZipEntry(
                        home.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
            }
            // The file is read only after the zip stream has closed, so the archive is complete.
            // The same array goes to every agent.
            byte[] data = Files.readAllBytes(zipFile.toPath());
            // The LinkedHashSet makes one call per machine even when several units share it, in
            // the order the machines were first deployed to.
            Set<String> machines = new LinkedHashSet<String>();
            for(DeploymentUnit unit : units) {
                machines.add(unit.getMachineAddress());
            }
            for(String machine : machines) {
                // A failing agent raises RemoteException, an IOException, which ends the loop, so
                // machines after it receive nothing.
                getAgent(machine).unpack(data);
            }
        } catch (IOException | NotBoundException e) {
            throw new STFException("Unable to send " + zipName, e);
        }
    }

    private MachineAgent getAgent(String address) throws RemoteException, NotBoundException {
        // The registry and the agent are looked up again on every call; no stub is cached.
        return (MachineAgent)LocateRegistry.getRegistry(address, MachineAgent.REGISTRY_PORT)
            .lookup(MachineAgent.class.getName());
    }

    /**
     * An operation of a machine's agent.
     */
    private interface AgentCall {
        /**
         * Lets the start, shutdown and mount methods share one lookup and one error handler.
         */
        void call(MachineAgent agent) throws RemoteException;
    }

    /**
     * Calls the agent of the machine; a failure is printed.
     */
    private void callAgent(String address, AgentCall call) {
        try {
            call.call(getAgent(address));
        } catch (RemoteException | NotBoundException e) {
            // The error is only printed, so callers of start, shutdown and the mount methods get
            // no signal that the call failed.
            e.printStackTrace();
        }
    }

    public void startServerOnRemote(String address, String mode, String profileName,
        boolean isWrapper, boolean isHA) {
        callAgent(address, agent -> agent.startServer(mode, profileName, isWrapper, isHA));
    }

    public void shutdownServerOnRemote(String address, String mode, String profileName,
        boolean isWrapper, boolean isHA) {
        callAgent(address, agent -> agent.shutdownServer(mode, profileName, isWrapper, isHA));
    }

    /**
     * Has the server's machine mount the gateway's share at the lock folder.
     * @param gatewayMachineOS "windows" or "unix"
     * @param shareName the share of a Windows gateway, else null
     */
    public void mountlock(String gatewayAddress, String serverAddress, String lockFilePath,
        String gatewayMachineOS, String shareName) {
        callAgent(serverAddress,
            agent -> agent.mountLock(gatewayAddress, lockFilePath, gatewayMachineOS, shareName));
    }

    public void unMountlock(String serverAddress, String lockFilePath) {
        callAgent(serverAddress, agent -> agent.unMountLock(lockFilePath));
    }

    /**
     * Runs a flow test case's start-up command in its folder on the machine and waits for it.
     * @throws STFException if the agent cannot be reached or the command fails
     */
    public void initStartUpOnRemote(String address, String dir, String command) throws STFException {
        runOnRemote(address, dir, command);
    }

    /**
     * Runs a flow test case's clean-up command in its folder on the machine and waits for it.
     * @throws STFException if the agent cannot be reached or the command fails
     */
    public void initCleanUpOnRemote(String address, String dir, String command) throws STFException {
        runOnRemote(address, dir, command);
    }

    private void runOnRemote(String address, String dir, String command) throws STFException {
        int exitCode;
        try {
            exitCode = getAgent(address).runCommand(dir, command);
        } catch (RemoteException | NotBoundException e) {
            throw new STFException("Unable to run " + command + " on " + address, e);
        }
        // Any exit code other than 0 counts as a failure, including negative codes.
        if(exitCode != 0)
            throw new STFException(command + " on " + address + " exited with " + exitCode);
    }
}
