/*
 * Gives test code one shared RMI login to the enterprise server and the manager proxies obtained
 * with it. Building the client asks ServerStatusController for the active FES URL, and
 * getActiveFESUrl turns that into a registry host and port. The client then looks up IRmiManager,
 * logs in, and uses the returned handle to fetch seven manager proxies. Errors during construction
 * are printed rather than thrown. shutdownEnterpriseServer, restartEnterpriseServer and cleanUp
 * all end by dropping this singleton, and the first two also call setClientToNull on RTLClient and
 * JMXClient.
 */
package com.pelvibex.stf.remote;

import com.pelvibex.esb.server.api.IConfigurationManager;
import com.pelvibex.esb.server.api.IDebugger;
import com.pelvibex.esb.server.api.IEventProcessManager;
import com.pelvibex.esb.server.api.IFPSManager;
import com.pelvibex.esb.server.api.IRmiManager;
import com.pelvibex.esb.server.api.IServiceManager;
import com.pelvibex.esb.server.api.IServiceProviderManager;
import com.pelvibex.esb.server.api.IUserSecurityManager;
import com.pelvibex.esb.server.api.ServiceException;
import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.framework.ServerStatusController;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;

import org.testng.annotations.Test;

/**
 * Lazily created singleton holding one login handle and the manager proxies fetched with it.
 * setClientToNull drops the instance so the next getInstance logs in again; so does a failed login.
 */
public class RMIClient implements RemoteClient {

    private static RMIClient rmiClient;
    private IRmiManager rmiManager;
    private IEventProcessManager eventProcessManager;
    private IServiceManager serviceManager;
    private IFPSManager fpsManager;
    private IServiceProviderManager serviceProviderManager;
    private IDebugger debugger;
    private IConfigurationManager configurationManager;
    private IUserSecurityManager userSecurityManager;
    /**
     * Only the no-argument constructor reads these, during its login, so changing them afterwards
     * does not log in again.
     */
    private String userName = "admin";
    private String password = "passwd";
    /**
     * Stays null unless login returns; getInstance treats a null handle as no usable client.
     */
    private String handleID;

    public static RMIClient getInstance() {
        // The first call creates the client. After a failed login handleID is null, so the next
        // call builds and logs in a new one.
        if (rmiClient == null || rmiClient.handleID == null) {
            rmiClient = new RMIClient();
        }
        return RMIClient.rmiClient;
    }

    /**
     * The credentials are used only when no logged-in instance exists yet. Otherwise they are
     * ignored and the existing client is returned.
     */
    public static RMIClient getInstance(String username, String password) {
        if (rmiClient == null || rmiClient.handleID == null) {
            rmiClient = new RMIClient(username, password);
        }
        return RMIClient.rmiClient;
    }

    public String getHandleID() {
        return handleID;
    }

    private RMIClient() {
        try {
            // Element 0 is the host as a String and element 1 is the registry port as an Integer,
            // as built by getActiveFESUrl.
            ArrayList urlDetails = getActiveFESUrl();

            Registry registry = LocateRegistry.getRegistry(((String) urlDetails.get(0)), ((Integer) urlDetails.get(1)).intValue());
            try {
                // The lookup name is Class.toString, which for an interface is "interface "
                // followed by the fully qualified name, so the server must bind under that exact
                // string.
                this.rmiManager =
                        (IRmiManager) registry.lookup(IRmiManager.class.toString());
            } catch (ConnectException e) {
                // ConnectException is a RemoteException, so after this rethrow the outer
                // RemoteException handler catches and prints it.
                throw e;
            }
            // Login comes first because every manager getter below needs the handle it returns.
            handleID = this.rmiManager.login(this.userName, this.password);
            this.eventProcessManager = this.rmiManager.getEventProcessManager(handleID);
            this.serviceManager = this.rmiManager.getServiceManager(handleID);
            this.fpsManager = this.rmiManager.getFPSManager(handleID);
            // The breakpoint manager is stored as the debugger.
            this.debugger = this.rmiManager.getBreakpointManager(handleID);

            this.configurationManager = this.rmiManager.getConfigurationManager(handleID);
            this.serviceProviderManager = this.rmiManager.getServiceProviderManager(handleID);
            this.userSecurityManager = this.rmiManager.getUserSecurityManager(handleID);
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NotBoundException e) {
            e.printStackTrace();
        } catch (STFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the no-argument constructor but logs in with the given credentials; the userName
     * and password fields keep their defaults.
     */
    private RMIClient(String username, String passwd) {
        try {
            ArrayList urlDetails = getActiveFESUrl();
            Registry registry = LocateRegistry.getRegistry(((String) urlDetails.get(0)), ((Integer) urlDetails.get(1)).intValue());
            try {
                this.rmiManager =
                        (IRmiManager) registry.lookup(IRmiManager.class.toString());
            } catch (ConnectException e) {
                throw e;
            }

            handleID = this.rmiManager.login(username, passwd);
            this.eventProcessManager = this.rmiManager.getEventProcessManager(handleID);
            this.serviceManager = this.rmiManager.getServiceManager(handleID);
            this.fpsManager = this.rmiManager.getFPSManager(handleID);
            this.debugger = this.rmiManager.getBreakpointManager(handleID);
            this.configurationManager = this.rmiManager.getConfigurationManager(handleID);
            this.serviceProviderManager = this.rmiManager.getServiceProviderManager(handleID);
            this.userSecurityManager = this.rmiManager.getUserSecurityManager(handleID);
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NotBoundException e) {
            e.printStackTrace();
        } catch (STFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not log out; the next getInstance simply builds and logs in a new client.
     */
    public static void setClientToNull() {
        RMIClient.rmiClient = null;
    }

    public void shutdownEnterpriseServer() {
        try {
            // Any exception is caught; a message starting with "Connection refused to host" is
            // treated as the provider already being down.
            this.serviceProviderManager.shutdownServer();
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().startsWith("Connection refused to host"))
                System.out.println("The Provider is already down");
            else
                e.printStackTrace();
        }
        // Runs whatever the outcome, so the next access to any of the three clients starts over.
        RMIClient.setClientToNull();
        RTLClient.setClientToNull();
        JMXClient.setClientToNull();
    }

    public void restartEnterpriseServer() {
        try {
            // Only RemoteException and ServiceException are caught; an unchecked exception
            // propagates and skips the setClientToNull calls below.
            this.serviceProviderManager.restartServer();
        } catch (RemoteException e) {
            if (e.getMessage() != null && e.getMessage().startsWith("Connection refused to host"))
                System.out.println("The Provider is already down");
            else
                e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        RMIClient.setClientToNull();
        RTLClient.setClientToNull();
        JMXClient.setClientToNull();
    }

    public void cleanUp() {
        // Logs out only when this object is still the current singleton, which it checks by
        // comparing the rmiManager reference. A stale instance held by a caller skips logout but
        // still clears the singleton. Exceptions other than connection refusal are swallowed.
        if (rmiClient != null && this.rmiManager == rmiClient.getRmiManager()) {
            try {
                this.rmiManager.logout(handleID);
            } catch (RemoteException e) {
                if (e.getMessage() != null && e.getMessage().startsWith("Connection refused to host"))
                    System.out.println("The Provider is already down");
            } catch (Exception e) {
            }
        }
        RMIClient.setClientToNull();
    }

    public IEventProcessManager getEventProcessManager() {
        return eventProcessManager;
    }

    public IServiceManager getServiceManager() {
        return serviceManager;
    }

    public IFPSManager getFpsManager() {
        return fpsManager;
    }

    public IServiceProviderManager getServiceProviderManager() {
        return serviceProviderManager;
    }

    public IUserSecurityManager getUserSecurityManager() {
        return userSecurityManager;
    }

    public IDebugger getDebugger() {
        return debugger;
    }

    public IConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public IRmiManager getRmiManager() {
        return rmiManager;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    /**
     * Disabled for TestNG, so it is not run as a test.
     */
    @Test(enabled=false)
    public static ArrayList getActiveFESUrl() throws STFException {
        ArrayList urlDetails = new ArrayList(2);
        try {
            String activeFESUrl = ServerStatusController.getInstance().getURLOnFESActive();
            String rtlPort = activeFESUrl.substring(activeFESUrl.lastIndexOf(":") + 1);
            urlDetails.add(activeFESUrl.substring(activeFESUrl.lastIndexOf("//") + 2, activeFESUrl.lastIndexOf(":")));
            if (rtlPort.equals("1947"))
                urlDetails.add(2047);
            else
                urlDetails.add(2048);
        } catch (STFException e) {
            throw e;
        }
        return urlDetails;
    }

}
