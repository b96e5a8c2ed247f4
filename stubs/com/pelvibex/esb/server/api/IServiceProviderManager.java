/*
 * Stand-in for the enterprise service bus server API (a remote interface of the bus server that
 * cannot be had here), with only the members the harness calls. Served by the stand-in test
 * machine in package standin.
 */
package com.pelvibex.esb.server.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Controls the enterprise server process itself.
 */
public interface IServiceProviderManager extends Remote {
    void shutdownServer() throws RemoteException, ServiceException;

    void restartServer() throws RemoteException, ServiceException;
}
