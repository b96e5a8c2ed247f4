/*
 * Reads one MBean attribute over a new JMX connection on each call. The singleton holds no state,
 * so setClientToNull only makes the next getInstance build a new object.
 */
package com.pelvibex.stf.remote;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Lazily created singleton that reads the state of an enterprise server over JMX, from the
 * connector bound as "jmxrmi" in the server's RMI registry.
 */
public class JMXClient {

    /**
     * The MBean of an enterprise server, whose "State" attribute is "ACTIVE" or "PASSIVE".
     */
    public static final String SERVER_MBEAN = "com.pelvibex.esb:type=Server";

    private static JMXClient jmxClient;

    public static JMXClient getInstance() {
        if (jmxClient == null) {
            jmxClient = new JMXClient();
        }
        return jmxClient;
    }

    public static void setClientToNull() {
        JMXClient.jmxClient = null;
    }

    /**
     * @param host the machine of the server
     * @param registryPort the port of the server's RMI registry
     * @return "ACTIVE" or "PASSIVE", or null when the server does not answer
     */
    public String getServerState(String host, int registryPort) {
        try {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + registryPort + "/jmxrmi");
            // try-with-resources closes the connection after the read, so no connection stays open
            // between calls.
            try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
                return (String) connector.getMBeanServerConnection()
                    .getAttribute(new ObjectName(SERVER_MBEAN), "State");
            }
        } catch (Exception e) {
            // Any failure, whether a refused connection, a missing MBean or a bad host, gives
            // null, which callers treat as "did not answer".
            return null;
        }
    }
}
