/*
 * Stand-in for the application model of the enterprise service bus (a library of the bus that
 * cannot be had here), with only the members the harness and the stand-in servers call.
 */
package pelvibex.tifosi.dmi.application;

import java.io.Serializable;
import java.util.Map;

/**
 * An application: its guid, version and service instances by name.
 */
public class Application implements Serializable {
    private final String guid;
    private final float version;
    private final Map<String, ServiceInstance> serviceInstances;

    public Application(String guid, float version, Map<String, ServiceInstance> serviceInstances) {
        this.guid = guid;
        this.version = version;
        this.serviceInstances = serviceInstances;
    }

    public String getGUID() {
        return guid;
    }

    public float getVersion() {
        return version;
    }

    /**
     * @return the service instance of that name, or null
     */
    public ServiceInstance getServiceInstance(String name) {
        return serviceInstances.get(name);
    }

    public Map<String, ServiceInstance> getServiceInstances() {
        return serviceInstances;
    }
}
