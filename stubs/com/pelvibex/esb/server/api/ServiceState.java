/*
 * Stand-in for the enterprise service bus server API (a remote interface of the bus server that
 * cannot be had here), with only the members the harness calls. Served by the stand-in test
 * machine in package standin.
 */
package com.pelvibex.esb.server.api;

import java.io.Serializable;

/**
 * The state of a started service of an application.
 */
public class ServiceState implements Serializable {
    private final String serviceNodeName;

    /**
     * @param serviceNodeName the peer server the service runs on
     */
    public ServiceState(String serviceNodeName) {
        this.serviceNodeName = serviceNodeName;
    }

    /**
     * @return the name of the peer server the service runs on
     */
    public String getServiceNodeName() {
        return serviceNodeName;
    }
}
