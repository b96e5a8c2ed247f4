/*
 * Stand-in for a peer server of the bus (a server that cannot be had here): a non-persistent
 * ActiveMQ broker started by the stand-in machine.
 */
package standin;

import org.apache.activemq.broker.BrokerService;

/**
 * A peer server serving JMS at http://localhost:port, which the bus's context factory stand-in
 * reaches as ActiveMQ's tcp://localhost:port. Its broker data lives under its runtime folder.
 */
class StandInPeer implements StandInMachine.StandInServer {
    /**
     * The port of the first peer server of a machine; the next take the next ports.
     */
    static final int FIRST_PORT = 1847;

    private final StandInMachine machine;
    private final String profileName;
    private final int port;
    private BrokerService broker;

    StandInPeer(StandInMachine machine, String profileName, int port) {
        this.machine = machine;
        this.profileName = profileName;
        this.port = port;
    }

    int getPort() {
        return port;
    }

    String getUrl() {
        return "http://localhost:" + port;
    }

    public void start() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName(profileName);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.setDataDirectoryFile(machine.getRuntimeDir(profileName));
        broker.addConnector("tcp://localhost:" + port);
        broker.start();
        broker.waitUntilStarted();
        machine.log(profileName, "peer server started at " + getUrl());
    }

    public void stop() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
        machine.log(profileName, "peer server stopped");
    }
}
