/*
 * Stand-in for the application model of the enterprise service bus (a library of the bus that
 * cannot be had here), with only the members the harness and the stand-in servers call.
 */
package pelvibex.tifosi.dmi.application;

import java.io.Serializable;

/**
 * A port of a service instance and the JMS destination it uses.
 */
public class PortInstance implements Serializable {
    private final String destination;
    private final int destinationType;

    /**
     * @param destination the JNDI name of the destination, or null for the default one
     * @param destinationType 0 for a queue, 1 for a topic
     */
    public PortInstance(String destination, int destinationType) {
        this.destination = destination;
        this.destinationType = destinationType;
    }

    public boolean isSpecifiedDestinationUsed() {
        return destination != null;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * @return 0 for a queue, 1 for a topic
     */
    public int getDestinationType() {
        return destinationType;
    }
}
