package com.pelvibex.stf.remote;

/**
 * Lifecycle operations for remote server clients: shut down, restart, release.
 */
public interface RemoteClient {

    public void shutdownEnterpriseServer();

    public void restartEnterpriseServer();

    public void cleanUp();

}
