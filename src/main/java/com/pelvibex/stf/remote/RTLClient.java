/*
 * A stateless front over RMIClient: each getter calls RMIClient.getInstance on every call instead
 * of keeping a manager. After refresh resets RMIClient, the next call therefore goes through the
 * new instance. A caller that keeps a returned manager keeps using the old one.
 */
package com.pelvibex.stf.remote;

import com.pelvibex.esb.server.api.IEventProcessManager;
import com.pelvibex.esb.server.api.IFPSManager;

/**
 * Lazily created singleton that gives the application controller and the peer manager of the
 * active enterprise server. Both are the managers of RMIClient's current instance, fetched on each
 * call, so they follow RMIClient when it logs in again.
 */
public class RTLClient {

    /**
     * Holds no state, so resetting it only changes which empty object getInstance returns.
     */
    private static RTLClient rtlClient;

    public static RTLClient getInstance() {
        if (rtlClient == null) {
            rtlClient = new RTLClient();
        }
        return rtlClient;
    }

    public static void setClientToNull() {
        RTLClient.rtlClient = null;
    }

    /**
     * @return the event process manager of the active enterprise server
     */
    public IEventProcessManager getPelvibexApplicationController() {
        return RMIClient.getInstance().getEventProcessManager();
    }

    /**
     * @return the peer server manager of the active enterprise server
     */
    public IFPSManager getPelvibexFPSManager() {
        return RMIClient.getInstance().getFpsManager();
    }
}
