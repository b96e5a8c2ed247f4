/*
 * Stand-in for a machine of the test environment: the agent that the harness's
 * ExecutionController calls, and the bus servers it starts, all in one JVM. The enterprise
 * server is StandInFES and a peer server is StandInPeer, an ActiveMQ broker.
 */
package standin;

import com.pelvibex.stf.remote.MachineAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The agent of this machine, bound in the RMI registry on port 1099. Deployed files are unpacked
 * under its home; each server keeps its runtime files under home/runtimedata/profile.
 * <p>
 * {@code java standin.StandInMachine --home <PELVIBEX_HOME> [mode:profile ...]} starts it, and at
 * once the servers named, for example {@code fes:FES fps:fps1}.
 */
public class StandInMachine implements MachineAgent {

    /**
     * A server started by this machine.
     */
    interface StandInServer {
        void start() throws Exception;

        void stop() throws Exception;
    }

    /**
     * The management interface of an enterprise server.
     */
    public interface ServerMBean {
        String getState();
    }

    /**
     * The RMI registries of this JVM by port. A registry is kept once made, since its port cannot
     * be bound again at once after it is unexported; a stopped server only unbinds its names.
     */
    private static final Map<Integer, Registry> registries = new HashMap<>();

    private final File home;
    private final Map<String, StandInServer> servers = new ConcurrentHashMap<>();
    private final Map<String, String> mounts = new HashMap<>();

    private StandInMachine(File home) throws RemoteException {
        this.home = home;
        registry(REGISTRY_PORT).rebind(MachineAgent.class.getName(), UnicastRemoteObject.exportObject(this, 0));
    }

    /**
     * @return the RMI registry on the port, made when there is none
     */
    static synchronized Registry registry(int port) throws RemoteException {
        if (!registries.containsKey(port)) {
            registries.put(port, LocateRegistry.createRegistry(port));
        }
        return registries.get(port);
    }

    /**
     * Binds the agent and starts the servers given as mode:profile.
     */
    public static StandInMachine start(File home, String... servers) throws RemoteException {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "localhost");
        }
        StandInMachine machine = new StandInMachine(home);
        for (String server : servers) {
            String[] modeAndProfile = server.split(":", 2);
            machine.startServer(modeAndProfile[0], modeAndProfile[1], false, false);
        }
        return machine;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !args[0].equals("--home")) {
            System.err.println("usage: StandInMachine --home <PELVIBEX_HOME> [mode:profile ...]");
            System.exit(2);
        }
        String[] servers = new String[args.length - 2];
        System.arraycopy(args, 2, servers, 0, servers.length);
        start(new File(args[1]), servers);
        System.out.println("Stand-in machine ready on registry port " + REGISTRY_PORT);
    }

    /**
     * Stops every server and unbinds the agent.
     */
    public synchronized void stop() throws Exception {
        for (String profileName : servers.keySet().toArray(new String[0])) {
            stopServer(profileName);
        }
        registry(REGISTRY_PORT).unbind(MachineAgent.class.getName());
        UnicastRemoteObject.unexportObject(this, true);
    }

    public synchronized void unpack(byte[] zip) throws RemoteException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File file = new File(home, entry.getName());
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new RemoteException("Unable to unpack", e);
        }
    }

    public synchronized void startServer(String mode, String profileName, boolean isWrapper, boolean isHA)
        throws RemoteException {
        if (servers.containsKey(profileName)) {
            return;
        }
        StandInServer server;
        if (mode.equalsIgnoreCase("fes")) {
            File secondaryConfig = new File(home, "esb/server/profiles/" + profileName + "/" + mode + "_secondary.properties");
            server = new StandInFES(this, profileName, isHA && secondaryConfig.exists());
        } else {
            int port = StandInPeer.FIRST_PORT;
            while (getPeerUrl(port) != null) {
                port++;
            }
            server = new StandInPeer(this, profileName, port);
        }
        try {
            server.start();
        } catch (Exception e) {
            throw new RemoteException("Unable to start " + profileName, e);
        }
        servers.put(profileName, server);
    }

    public synchronized void shutdownServer(String mode, String profileName, boolean isWrapper, boolean isHA)
        throws RemoteException {
        stopServer(profileName);
    }

    /**
     * Stops the server of the profile, if it runs.
     */
    synchronized void stopServer(String profileName) throws RemoteException {
        StandInServer server = servers.remove(profileName);
        if (server == null) {
            return;
        }
        try {
            server.stop();
        } catch (Exception e) {
            throw new RemoteException("Unable to stop " + profileName, e);
        }
    }

    public synchronized void mountLock(String gatewayAddress, String lockFolder, String gatewayOS, String shareName) {
        new File(lockFolder).mkdirs();
        mounts.put(lockFolder, gatewayAddress + (shareName == null ? "" : "/" + shareName));
        System.out.println("Mounted " + mounts.get(lockFolder) + " at " + lockFolder);
    }

    public synchronized void unMountLock(String lockFolder) {
        System.out.println("Unmounted " + mounts.remove(lockFolder) + " from " + lockFolder);
    }

    public int runCommand(String folder, String command) throws RemoteException {
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
        try {
            return builder.directory(new File(folder)).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new RemoteException("Unable to run " + command, e);
        }
    }

    /**
     * @return the JMS provider URL of the running peer of that name, or null
     */
    String getPeerUrl(String profileName) {
        StandInServer server = servers.get(profileName);
        return server instanceof StandInPeer ? ((StandInPeer) server).getUrl() : null;
    }

    private String getPeerUrl(int port) {
        for (StandInServer server : servers.values()) {
            if (server instanceof StandInPeer && ((StandInPeer) server).getPort() == port) {
                return ((StandInPeer) server).getUrl();
            }
        }
        return null;
    }

    /**
     * @return true while a standalone or primary enterprise server of this machine runs
     */
    boolean isPrimaryFESRunning() {
        for (StandInServer server : servers.values()) {
            if (server instanceof StandInFES && !((StandInFES) server).isSecondary()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the folder of the profile's runtime files, made when missing
     */
    File getRuntimeDir(String profileName) {
        File dir = new File(home, "runtimedata" + File.separator + profileName);
        dir.mkdirs();
        return dir;
    }

    /**
     * Appends a line to the profile's server.log.
     */
    void log(String profileName, String line) {
        try (Writer writer = new FileWriter(new File(getRuntimeDir(profileName), "server.log"), true)) {
            writer.write(new Date() + " " + line + System.lineSeparator());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
