/*
 * Stand-in for the enterprise service bus server API (a remote interface of the bus server that
 * cannot be had here), with only the members the harness calls. Served by the stand-in test
 * machine in package standin.
 */
package com.pelvibex.esb.server.api;

import pelvibex.tifosi.dmi.application.Application;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Keeps the applications of an enterprise server and runs them: an application is saved,
 * prepared, launched and its services started; killed, it can be launched again; deleted, it is
 * gone.
 */
public interface IEventProcessManager extends Remote {
    Application getApplication(String guid, float version) throws RemoteException, ServiceException;

    void saveApplication(Application application) throws RemoteException, ServiceException;

    void prepareLaunch(String guid, float version) throws RemoteException, ServiceException;

    void launchApplication(String guid, float version) throws RemoteException, ServiceException;

    void startAllServices(String guid, float version) throws RemoteException, ServiceException;

    ServiceState getCurrentStateOfService(String guid, float version, String serviceInstanceName)
        throws RemoteException, ServiceException;

    void killApplication(String guid, float version) throws RemoteException, ServiceException;

    void deleteApplication(String guid, float version) throws RemoteException, ServiceException;
}
