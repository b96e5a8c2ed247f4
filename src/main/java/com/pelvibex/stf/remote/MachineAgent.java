/*
 * The remote interface of the agent on each test machine. ExecutionController looks it up by this
 * interface's name at REGISTRY_PORT on the machine's address for every call. Each method is an RMI
 * call, so any of them can throw RemoteException when the machine cannot be reached.
 */
package com.pelvibex.stf.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The agent on each machine of the test environment, bound under this interface's name in the
 * RMI registry on port 1099 of the machine. It deploys what it is sent and starts and stops the
 * servers of the machine.
 */
public interface MachineAgent extends Remote {

    /**
     * The port of the RMI registry of each machine.
     */
    int REGISTRY_PORT = 1099;

    /**
     * Unpacks a zip file under the agent's home folder.
     */
    void unpack(byte[] zip) throws RemoteException;

    /**
     * Starts the server of the profile; for an HA server the deployed configuration of the
     * profile tells the primary from the secondary.
     */
    void startServer(String mode, String profileName, boolean isWrapper, boolean isHA)
        throws RemoteException;

    /**
     * ExecutionController passes it the same mode, profile name and flags that it gives
     * startServer.
     */
    void shutdownServer(String mode, String profileName, boolean isWrapper, boolean isHA)
        throws RemoteException;

    /**
     * Makes the lock folder and mounts the gateway machine's share there.
     * @param gatewayOS "windows" or "unix"
     * @param shareName the share of a Windows gateway, else null
     */
    void mountLock(String gatewayAddress, String lockFolder, String gatewayOS, String shareName)
        throws RemoteException;

    void unMountLock(String lockFolder) throws RemoteException;

    /**
     * Runs a command in a folder and waits for it.
     * @return the exit code of the command
     */
    int runCommand(String folder, String command) throws RemoteException;
}
