/*
 * Stand-in for the enterprise service bus server API (a remote interface of the bus server that
 * cannot be had here), with only the members the harness calls. Served by the stand-in test
 * machine in package standin.
 */
package com.pelvibex.esb.server.api;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Knows the peer servers that run services, by name.
 */
public interface IFPSManager extends Remote {
    /**
     * @return the JMS provider URL of the running peer, or null when none runs under that name
     */
    String getConnectURLForFPS(String fpsName) throws RemoteException, ServiceException;

    /**
     * @return the provider URLs of the peer's backups
     */
    Vector getBackupURLsForFPS(String fpsName) throws RemoteException, ServiceException;
}
