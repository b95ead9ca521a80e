/*
 * Builds the Confluence view of the host: database, app server and JVM argument details from the
 * system information service, plus the clustering flag and one name per cluster node, packed into
 * a string map and a node set for SystemInformationApplicationImpl. Node names are read through
 * reflection, so the same code runs whether or not the node information type offers a
 * readable-name method.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;

import jakarta.inject.Inject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Implementation to obtain information about the application Confluence.
 */
@ConfluenceComponent
public class ConfluenceSystemInformationApplicationProvider implements SystemInformationApplicationProvider  {

    private final SystemInformationService systemInformationService;
    private final ClusterManager clusterManager;

    /**
     * Instantiates a new confluence system information provider.
     *
     * @param systemInformationService the system information service
     * @param clusterManager the cluster manager
     */
    @Inject
    public ConfluenceSystemInformationApplicationProvider(@ComponentImport final SystemInformationService systemInformationService, @ComponentImport final ClusterManager clusterManager) {
        this.systemInformationService = systemInformationService;
        this.clusterManager = clusterManager;
    }

    /**
     * Gets the system information application.
     * @return the system information
     */
    @Override
    public SystemInformationApplication getSystemInformationApplication() {
        final Map<String, String> info = new HashMap<>();

        // Every value goes under the key name SystemInformationApplicationImpl looks up;
        // clusterNodeId and the Jira-only keys are not filled, so they stay null.
        info.put("dbName", systemInformationService.getDatabaseInfo().getName());
        info.put("dbVersion", systemInformationService.getDatabaseInfo().getVersion());
        info.put("appServer", systemInformationService.getSystemProperties().getAppServer());
        // The raw JVM argument string is passed on so SystemInformationApplicationImpl can search
        // it for -javaagent: options.
        info.put("jvmInputArguments", systemInformationService.getSystemProperties().getJvmInputArguments());
        info.put("dbDriverName", systemInformationService.getDatabaseInfo().getDriverName());
        info.put("dbDriverVersion", systemInformationService.getDatabaseInfo().getDriverVersion());
        info.put("dbURL", systemInformationService.getDatabaseInfo().getUrl());
        info.put("clustering", String.valueOf(clusterManager.isClustered()));

        // Duplicate names merge in the set; nodes whose name cannot be read all map to the same
        // fallback text, so together they count as a single entry.
        Set<String> nodes = new HashSet<>();
        clusterManager.getAllNodesInformation().forEach(node -> {
            nodes.add(readNodeName(node));
        });

        return new SystemInformationApplicationImpl(info, nodes);
    }

    /**
     * Reads the node name.
     *
     * @param node the node
     * @return the node name, if the method exists in this Confluence version
     */
    private String readNodeName(ClusterNodeInformation node) {
        try {
            // The method is looked up by name at run time; if it does not exist, getMethod throws
            // and the catch below supplies the fallback text.
            Method method = ClusterNodeInformation.class.getMethod("humanReadableNodeName");
            @SuppressWarnings("unchecked")
            Optional<String> result = (Optional<String>) method.invoke(node);
            // An empty Optional from the node yields "unknown" rather than null.
            return result.orElse("unknown");
        } catch (Exception e) {
            // Any failure, such as a missing method, an invocation error or a result that is not
            // an Optional, gives a fixed message instead of propagating, so one unreadable node
            // never stops the collection.
            return "API is not available in this Confluence version";
        }
    }
}
