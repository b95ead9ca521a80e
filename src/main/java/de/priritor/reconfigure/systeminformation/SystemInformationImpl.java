package de.priritor.reconfigure.systeminformation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.reconfigure.api.SystemInformation;

import java.util.Set;

/**
 * Contains the system information a SystemInformationProvider collects: the user-installed
 * plugins and, if the application runs on Tomcat, the Tomcat server.
 */
@JsonAutoDetect
public class SystemInformationImpl implements SystemInformation {

    /**
     * Stored as given; Jackson reads it through getPlugins.
     */
    private final Set<String> plugins;
    /**
     * Null when the Tomcat server could not be read; users of the getter must handle that.
     */
    private final TomcatServerInformation tomcatServerInformation;

    /**
     * @param plugins                 one description per user-installed plugin
     * @param tomcatServerInformation null if the Tomcat server could not be read
     */
    public SystemInformationImpl(Set<String> plugins, TomcatServerInformation tomcatServerInformation) {
        this.plugins = plugins;
        this.tomcatServerInformation = tomcatServerInformation;
    }

    public Set<String> getPlugins() {
        return plugins;
    }

    public TomcatServerInformation getTomcatServerInformation() {
        return tomcatServerInformation;
    }
}
