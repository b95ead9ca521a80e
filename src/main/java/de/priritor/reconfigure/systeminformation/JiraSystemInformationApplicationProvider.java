/*
 * Collects Jira's database, app server, installation and JVM details plus cluster state into a
 * string map and a set of node descriptions, then builds a SystemInformationApplicationImpl from
 * them. It fills more keys than the Bitbucket and Confluence providers, including the cluster node
 * id. Database metadata is read in a guarded block, so a failure there only drops those keys.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation to obtain information about the application (uses the JIRA API for information) in this instance.
 */
@JiraComponent
public class JiraSystemInformationApplicationProvider implements SystemInformationApplicationProvider {

    private final DatabaseAccessor databaseAccessor;
    private final SystemInfoUtils systemInfoUtils;
    private final ClusterManager clusterManager;

    private static final Logger logger = LoggerFactory.getLogger(JiraSystemInformationApplicationProvider.class);

    @Inject
    public JiraSystemInformationApplicationProvider(@ComponentImport DatabaseAccessor databaseAccessor, @ComponentImport SystemInfoUtils systemInfoUtils, @ComponentImport ClusterManager clusterManager) {
        this.databaseAccessor = databaseAccessor;
        this.systemInfoUtils = systemInfoUtils;
        this.clusterManager = clusterManager;
    }

    /**
     * Gets the system information application.
     *
     * @return the system information
     */
    @Override
    public SystemInformationApplication getSystemInformationApplication() {

        final Map<String, String> info = new HashMap<>();

        // Vendor name and version come from DatabaseAccessor; the descriptor, type and
        // installation values come from SystemInfoUtils.
        info.put("dbName", databaseAccessor.getDatabaseVendor().getHumanReadableName());
        info.put("dbVersion", databaseAccessor.getVersion());
        info.put("dbDescriptorValue", systemInfoUtils.getDbDescriptorValue());
        info.put("appServer", systemInfoUtils.getAppServer());
        info.put("databaseType", systemInfoUtils.getDatabaseType());
        info.put("dbDescriptorLabel", systemInfoUtils.getDbDescriptorLabel());
        info.put("installationType", systemInfoUtils.getInstallationType());
        // Passed as a raw string; SystemInformationApplicationImpl derives its java agent flags
        // from it.
        info.put("jvmInputArguments", systemInfoUtils.getJvmInputArguments());

        //reading the database meta data may fail; the remaining information is still collected
        try {
            // getDatabaseMetaData() is called anew for each key; if one call throws, the keys put
            // before it stay in the map and the later ones are missing, so readers see null for
            // those.
            info.put("dbCollation", systemInfoUtils.getDatabaseMetaData().getCollation());
            info.put("dbProductVersion", systemInfoUtils.getDatabaseMetaData().getDatabaseProductVersion());
            info.put("dbDriverName", systemInfoUtils.getDatabaseMetaData().getDriverName());
            info.put("dbDriverVersion", systemInfoUtils.getDatabaseMetaData().getDriverVersion());
            // The masked variant of the database URL is requested here.
            info.put("dbURL", systemInfoUtils.getDatabaseMetaData().getMaskedURL());
        } catch (Exception e) {
            // Logged at error level, after which collection continues with the cluster values.
            logger.error("Error reading Database Meta Data: ", e);
        }

        info.put("clustering", String.valueOf(clusterManager.isClustered()));
        // Among these providers only this one sets clusterNodeId; elsewhere it stays null in
        // SystemInformationApplicationImpl.
        info.put("clusterNodeId", clusterManager.getNodeId());
        Set<String> nodes = new HashSet<>();
        clusterManager.getAllNodes().forEach(node -> {
            // Each node becomes "id / ip / version / state name", with the state given as its enum
            // name; identical descriptions merge in the set.
            nodes.add(node.getNodeId() + " / " + node.getIp() + " / " + node.getNodeVersion() + " / " + node.getState().name());
        });

        return new SystemInformationApplicationImpl(info, nodes);
    }
}
