/*
 * Stand-in for the enterprise service bus server API (a remote interface of the bus server that
 * cannot be had here), with only the members the harness calls. Served by the stand-in test
 * machine in package standin.
 */
package com.pelvibex.esb.server.api;

import java.rmi.Remote;

/**
 * The manager of breakpoints of an enterprise server. The harness calls none of its operations.
 */
public interface IDebugger extends Remote {
}
