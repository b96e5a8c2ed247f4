/*
 * Stand-in for the application model of the enterprise service bus (a library of the bus that
 * cannot be had here), with only the members the harness and the stand-in servers call.
 */
package pelvibex.tifosi.dmi.application;

import java.io.Serializable;
import java.util.Map;

/**
 * A service instance of an application: the peer servers it may run on and its ports by name.
 */
public class ServiceInstance implements Serializable {
    private final String[] nodes;
    private final Map<String, PortInstance> portInstances;

    public ServiceInstance(String[] nodes, Map<String, PortInstance> portInstances) {
        this.nodes = nodes;
        this.portInstances = portInstances;
    }

    /**
     * @return the port of that name, or null
     */
    public PortInstance getPortInstance(String name) {
        return portInstances.get(name);
    }

    /**
     * @return the names of the peer servers the service may run on, in order of preference
     */
    public String[] getNodes() {
        return nodes;
    }
}
