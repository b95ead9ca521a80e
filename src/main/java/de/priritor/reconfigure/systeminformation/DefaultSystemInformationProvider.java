/*
 * Gathers information shared by the host products: a description line for each user-installed
 * plugin and, when a JMX MBean server is found, the Tomcat shutdown command, shutdown port,
 * service name and per-connector settings read through its MBeans. getTomcatDomain first probes
 * which MBean domain the container registers under, and getSystemInformation then builds every
 * ObjectName in that domain. If any server-level Tomcat read throws, the Tomcat part is left null
 * and only the plugin list is returned.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.reconfigure.api.SystemInformation;
import de.priritor.reconfigure.api.SystemInformationProvider;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Default implementation for the SystemInformationProvider interface.
 */
@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
public class DefaultSystemInformationProvider implements SystemInformationProvider {
    private final PluginAccessor pluginAccessor;
    /**
     * Decides which plugins count as user installed; the others are left out of the plugin list.
     */
    private final PluginMetadataManager pluginMetadataManager;

    /**
     * Domain tried first; chosen only when its Service MBean answers the connectorNames query.
     */
    private static final String TOMCAT_EMBED_DOMAIN = "Tomcat";
    /**
     * Fallback domain, chosen whenever the probe of the embedded domain throws.
     */
    private static final String TOMCAT_DOMAIN = "Catalina";

    private static final Logger logger = LoggerFactory.getLogger(DefaultSystemInformationProvider.class);

    @Inject
    public DefaultSystemInformationProvider(@ComponentImport PluginMetadataManager pluginMetadataManager,
                                            @ComponentImport PluginAccessor pluginAccessor) {
        this.pluginMetadataManager = pluginMetadataManager;
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Gets the system information.
     *
     * @return the system information
     */
    @Override
    public SystemInformation getSystemInformation() {
        final Set<String> plugins = new HashSet<>();
        pluginAccessor.getPlugins().forEach(plugin -> {
            // Each kept plugin becomes one line such as "Name: X, State: ENABLED, Key: k, Vendor:
            // v"; identical lines collapse in the set.
            if (pluginMetadataManager.isUserInstalled(plugin)) {
                plugins.add("Name: " + plugin.getName() +
                        ", State: " + plugin.getPluginState().name() +
                        ", Key: " + plugin.getKey() +
                        ", Vendor: " + plugin.getPluginInformation().getVendorName());
            }
        });

        // collect some information regarding the Tomcat server running this application
        TomcatServerInformation tomcatServerInfo = null;
        // findMBeanServer(null) returns every MBean server registered through MBeanServerFactory
        // in this JVM; with none, tomcatServerInfo stays null.
        List<MBeanServer> mBeanServers = MBeanServerFactory.findMBeanServer(null);
        if (!mBeanServers.isEmpty()) {
            // Only the first server in the list is queried.
            MBeanServer mBeanServer = mBeanServers.get(0);
            String domain = getTomcatDomain(mBeanServer);
            try {
                //we use the Server MBean of the Tomcat to get general information
                ObjectName server = new ObjectName(domain, "type", "Server");
                // Attributes that read as null stay empty strings; each value is fetched twice,
                // once for the null check and once to convert it.
                String shutdown = "";
                if (mBeanServer.getAttribute(server, "shutdown") != null) {
                    shutdown = mBeanServer.getAttribute(server, "shutdown").toString();
                }
                String serverPort = ""; //the port the tomcat accepts shutdown messages through
                if (mBeanServer.getAttribute(server, "port") != null) {
                    serverPort = mBeanServer.getAttribute(server, "port").toString();
                }
                //we query the Service to get some information regarding the Service of the Tomcat
                ObjectName service = new ObjectName(domain, "type", "Service");
                String serviceName = "";
                if (mBeanServer.getAttribute(service, "name") != null) {
                    serviceName = mBeanServer.getAttribute(service, "name").toString();
                }
                //from here we'll get all connectors the Tomcat has listening (e.g. "Connector[HTTP/1.1-7999]")
                ObjectName[] objNames = (ObjectName[]) mBeanServer.getAttribute(service, "connectorNames");
                Set<TomcatConnectionInformation> tomcatConnectionInfo = new HashSet<>();
                for (ObjectName on : objNames) {
                    Map<String, String> attributeMap = new HashMap<>();
                    // The list is rebuilt for each connector; the order only decides the order of
                    // reads, since results go into a map.
                    List<String> attributes = Arrays.asList("protocol", "port", "domain", "executorName", "redirectPort",
                            "proxyName", "proxyPort", "SSLEnabled", "URIEncoding",
                            "connectionTimeout", "relaxedPathChars", "relaxedQueryChars",
                            "scheme", "allowTrace", "asyncTimeout", "discardFacades", "enableLookups",
                            "encodedSolidusHandling", "parseBodyMethods", "secure", "useBodyEncodingForURI");
                    //from the connector information we'll get some configuration attributes of the connector queried before.
                    //attributes that are missing or cannot be read are skipped
                    attributes.forEach(att -> {
                        // Unlike the server-level reads, each connector attribute has its own try,
                        // so an attribute that is missing or throws only drops that key from this
                        // connector's map.
                        try {
                            if (mBeanServer.getAttribute(on, att) != null) {
                                attributeMap.put(att, mBeanServer.getAttribute(on, att).toString());
                            }
                        } catch (Exception ignored) {
                        }
                    });
                    // One TomcatConnectionInformation per connector, holding only the attributes
                    // that returned non-null values.
                    tomcatConnectionInfo.add(new TomcatConnectionInformation(attributeMap));
                }
                tomcatServerInfo = new TomcatServerInformation(shutdown, serverPort, serviceName, tomcatConnectionInfo);
            } catch (Exception e) {
                // Logged at debug level only, so an absent or differently named container does not
                // produce error entries.
                logger.debug("Error reading tomcat server information: ", e);
            }
        }

        return new SystemInformationImpl(plugins, tomcatServerInfo) {
        };
    }

    /**
     * Gets the tomcat mbean domain used by the application
     *
     * @param mBeanServer the MBeanServer
     * @return TOMCAT_EMBED_DOMAIN if its Service exposes the attribute "connectorNames", else TOMCAT_DOMAIN
     */
    private String getTomcatDomain(MBeanServer mBeanServer) {
        try {
            // Probing by reading an attribute: any exception, including the MBean not being
            // registered, selects the Catalina domain. The returned domain is not checked further;
            // if it is absent too, the reads in getSystemInformation throw and are caught there.
            mBeanServer.getAttribute(new ObjectName(TOMCAT_EMBED_DOMAIN, "type", "Service"), "connectorNames");
            return TOMCAT_EMBED_DOMAIN;
        } catch (Exception e) {
            return TOMCAT_DOMAIN;
        }
    }

}
