package de.priritor.reconfigure.systeminformation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Set;

/**
 * The Tomcat server running the application, as read from its MBeans.
 */
@JsonAutoDetect
public class TomcatServerInformation {

    private final String shutdown;
    /**
     * A string as read, not parsed to a number.
     */
    private final String serverPort;
    private final String serviceName;
    /**
     * A Set, so connectors with equal attributes appear once; see
     * TomcatConnectionInformation.equals.
     */
    private final Set<TomcatConnectionInformation> connections;

    /**
     * @param shutdown    the shutdown command
     * @param serverPort  the port Tomcat accepts the shutdown command on
     * @param serviceName the name of the Tomcat service
     * @param connections the service's connectors
     */
    public TomcatServerInformation(String shutdown, String serverPort, String serviceName,
                                   Set<TomcatConnectionInformation> connections) {
        this.shutdown = shutdown;
        this.serverPort = serverPort;
        this.serviceName = serviceName;
        // Stored as given, not copied.
        this.connections = connections;
    }

    public String getShutdown() {
        return shutdown;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Set<TomcatConnectionInformation> getConnections() {
        return connections;
    }
}
