/*
 * Stand-in for the enterprise service bus server API (a remote interface of the bus server that
 * cannot be had here), with only the members the harness calls. Served by the stand-in test
 * machine in package standin.
 */
package com.pelvibex.esb.server.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The entry point of an enterprise server, bound in its RMI registry under
 * IRmiManager.class.toString(). A login gives the handle that every manager is asked with.
 */
public interface IRmiManager extends Remote {
    String login(String userName, String password) throws RemoteException, ServiceException;

    void logout(String handle) throws RemoteException, ServiceException;

    IEventProcessManager getEventProcessManager(String handle) throws RemoteException, ServiceException;

    IServiceManager getServiceManager(String handle) throws RemoteException, ServiceException;

    IFPSManager getFPSManager(String handle) throws RemoteException, ServiceException;

    IDebugger getBreakpointManager(String handle) throws RemoteException, ServiceException;

    IConfigurationManager getConfigurationManager(String handle) throws RemoteException, ServiceException;

    IServiceProviderManager getServiceProviderManager(String handle) throws RemoteException, ServiceException;

    IUserSecurityManager getUserSecurityManager(String handle) throws RemoteException, ServiceException;
}
