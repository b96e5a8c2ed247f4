/*
 * Stand-in for the enterprise service bus server API (a remote interface of the bus server that
 * cannot be had here), with only the members the harness calls. Served by the stand-in test
 * machine in package standin.
 */
package com.pelvibex.esb.server.api;

/**
 * A request that the enterprise server refused.
 */
public class ServiceException extends Exception {
    /**
     * @param message why the request was refused
     */
    public ServiceException(String message) {
        super(message);
    }
}
