/*
 * Stand-in for the bus's enterprise server (a server that cannot be had here), started by the
 * stand-in machine. It keeps applications and their launch state for real; it runs no services.
 */
package standin;

import com.pelvibex.esb.server.api.IConfigurationManager;
import com.pelvibex.esb.server.api.IDebugger;
import com.pelvibex.esb.server.api.IEventProcessManager;
import com.pelvibex.esb.server.api.IFPSManager;
import com.pelvibex.esb.server.api.IRmiManager;
import com.pelvibex.esb.server.api.IServiceManager;
import com.pelvibex.esb.server.api.IServiceProviderManager;
import com.pelvibex.esb.server.api.IUserSecurityManager;
import com.pelvibex.esb.server.api.ServiceException;
import com.pelvibex.esb.server.api.ServiceState;
import com.pelvibex.stf.remote.JMXClient;

import pelvibex.tifosi.dmi.application.Application;
import pelvibex.tifosi.dmi.application.ServiceInstance;

import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * An enterprise server: while it runs, its RMI registry on 2047 (2048 for an HA secondary) holds
 * the IRmiManager, whose managers are all this object, and the JMX connector "jmxrmi", whose
 * server MBean tells its State. A secondary is PASSIVE while a standalone or primary enterprise server of
 * its machine runs, else ACTIVE.
 */
public class StandInFES implements StandInMachine.StandInServer, IRmiManager, IEventProcessManager,
    IFPSManager, IServiceProviderManager, IServiceManager, IDebugger, IConfigurationManager,
    IUserSecurityManager, StandInMachine.ServerMBean {

    private static final int SAVED = 0, PREPARED = 1, LAUNCHED = 2, STARTED = 3;

    /**
     * A saved application, its launch state and, once started, the node of each service.
     */
    private static class Deployed {
        Application application;
        int state = SAVED;
        Map<String, String> nodes = new HashMap<>();
    }

    private final StandInMachine machine;
    private final String profileName;
    private final boolean secondary;
    private final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
    private final Set<String> handles = new HashSet<>();
    private final Map<String, Deployed> applications = new HashMap<>();
    private Registry registry;
    private JMXConnectorServer connector;

    StandInFES(StandInMachine machine, String profileName, boolean secondary) throws RemoteException {
        this.machine = machine;
        this.profileName = profileName;
        this.secondary = secondary;
        try {
            mbeanServer.registerMBean(new StandardMBean(this, StandInMachine.ServerMBean.class), new ObjectName(JMXClient.SERVER_MBEAN));
        } catch (Exception e) {
            throw new RemoteException("Unable to register the server MBean", e);
        }
    }

    boolean isSecondary() {
        return secondary;
    }

    public void start() throws Exception {
        int port = secondary ? 2048 : 2047;
        registry = StandInMachine.registry(port);
        registry.rebind(IRmiManager.class.toString(), UnicastRemoteObject.exportObject(this, 0));
        connector = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"),
            Collections.singletonMap("jmx.remote.jndi.rebind", "true"), mbeanServer);
        connector.start();
        machine.log(profileName, "enterprise server started on registry port " + port);
    }

    public void stop() throws Exception {
        connector.stop();
        registry.unbind(IRmiManager.class.toString());
        UnicastRemoteObject.unexportObject(this, true);
        machine.log(profileName, "enterprise server stopped");
    }

    public String getState() {
        return secondary && machine.isPrimaryFESRunning() ? "PASSIVE" : "ACTIVE";
    }

    public synchronized String login(String userName, String password) {
        String handle = UUID.randomUUID().toString();
        handles.add(handle);
        return handle;
    }

    public synchronized void logout(String handle) throws ServiceException {
        checkHandle(handle);
        handles.remove(handle);
    }

    private synchronized StandInFES checkHandle(String handle) throws ServiceException {
        if (!handles.contains(handle)) {
            throw new ServiceException("Not logged in: " + handle);
        }
        return this;
    }

    public IEventProcessManager getEventProcessManager(String handle) throws ServiceException {
        return checkHandle(handle);
    }

    public IServiceManager getServiceManager(String handle) throws ServiceException {
        return checkHandle(handle);
    }

    public IFPSManager getFPSManager(String handle) throws ServiceException {
        return checkHandle(handle);
    }

    public IDebugger getBreakpointManager(String handle) throws ServiceException {
        return checkHandle(handle);
    }

    public IConfigurationManager getConfigurationManager(String handle) throws ServiceException {
        return checkHandle(handle);
    }

    public IServiceProviderManager getServiceProviderManager(String handle) throws ServiceException {
        return checkHandle(handle);
    }

    public IUserSecurityManager getUserSecurityManager(String handle) throws ServiceException {
        return checkHandle(handle);
    }

    public void shutdownServer() throws RemoteException {
        machine.stopServer(profileName);
    }

    public void restartServer() throws RemoteException {
        try {
            stop();
            start();
        } catch (Exception e) {
            throw new RemoteException("Unable to restart " + profileName, e);
        }
    }

    public String getConnectURLForFPS(String fpsName) {
        return machine.getPeerUrl(fpsName);
    }

    public Vector getBackupURLsForFPS(String fpsName) {
        return new Vector();
    }

    private Deployed get(String guid, float version, int... states) throws ServiceException {
        Deployed deployed = applications.get(guid + "/" + version);
        if (deployed == null) {
            throw new ServiceException("No application " + guid + " version " + version);
        }
        for (int state : states) {
            if (deployed.state == state) {
                return deployed;
            }
        }
        if (states.length > 0) {
            throw new ServiceException("Application " + guid + " is in state " + deployed.state);
        }
        return deployed;
    }

    public synchronized Application getApplication(String guid, float version) throws ServiceException {
        return get(guid, version).application;
    }

    public synchronized void saveApplication(Application application) {
        Deployed deployed = new Deployed();
        deployed.application = application;
        applications.put(application.getGUID() + "/" + application.getVersion(), deployed);
    }

    public synchronized void prepareLaunch(String guid, float version) throws ServiceException {
        get(guid, version, SAVED, PREPARED).state = PREPARED;
    }

    public synchronized void launchApplication(String guid, float version) throws ServiceException {
        get(guid, version, PREPARED).state = LAUNCHED;
    }

    /**
     * Starts each service on the first of its nodes that runs as a peer of this machine, else on
     * its first node.
     */
    public synchronized void startAllServices(String guid, float version) throws ServiceException {
        Deployed deployed = get(guid, version, LAUNCHED);
        for (Map.Entry<String, ServiceInstance> service : deployed.application.getServiceInstances().entrySet()) {
            String[] nodes = service.getValue().getNodes();
            String node = nodes[0];
            for (String candidate : nodes) {
                if (machine.getPeerUrl(candidate) != null) {
                    node = candidate;
                    break;
                }
            }
            deployed.nodes.put(service.getKey(), node);
        }
        deployed.state = STARTED;
    }

    public synchronized ServiceState getCurrentStateOfService(String guid, float version, String serviceInstanceName)
        throws ServiceException {
        String node = get(guid, version, STARTED).nodes.get(serviceInstanceName);
        if (node == null) {
            throw new ServiceException("No service " + serviceInstanceName + " in " + guid);
        }
        return new ServiceState(node);
    }

    public synchronized void killApplication(String guid, float version) throws ServiceException {
        Deployed deployed = get(guid, version, LAUNCHED, STARTED);
        deployed.state = SAVED;
        deployed.nodes.clear();
    }

    public synchronized void deleteApplication(String guid, float version) throws ServiceException {
        get(guid, version);
        applications.remove(guid + "/" + version);
    }
}
