/*
 * Collects database driver details and cluster membership from Bitbucket's services into a string
 * map and a set of node names, then hands both to SystemInformationApplicationImpl, which picks
 * out the keys it knows. Only the driver name, driver version, URL and clustering flag are
 * supplied here, so the other fields of the resulting object stay null.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gathers information about the Application (BitbucketServer) installation in this instance.
 */
@BitbucketComponent
public class BitbucketSystemInformationApplicationProvider implements SystemInformationApplicationProvider {

    public final ClusterService clusterService;
    public final ApplicationPropertiesService applicationPropertiesService;

    @Inject
    public BitbucketSystemInformationApplicationProvider(@ComponentImport final ClusterService clusterService, @ComponentImport ApplicationPropertiesService applicationPropertiesService) {
        this.clusterService = clusterService;
        this.applicationPropertiesService = applicationPropertiesService;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public SystemInformationApplication getSystemInformationApplication() {

        // Keys must match the names SystemInformationApplicationImpl reads; a key it does not look
        // up is dropped, and a key left out becomes null there.
        final Map<String, String> info = new HashMap<>();

        info.put("dbDriverName", applicationPropertiesService.getJdbcDriver());
        info.put("dbDriverVersion", applicationPropertiesService.getJdbcDriverVersion());
        info.put("dbURL", applicationPropertiesService.getJdbcUrl());

        // Stored as the text "true" or "false" because the map holds strings; the receiving
        // constructor turns it back into a Boolean by comparing with "true".
        info.put("clustering", String.valueOf(clusterService.isClustered()));

        // A set, so nodes reporting the same name collapse into one entry.
        Set<String> nodes = new HashSet<>();
        clusterService.getInformation().getNodes().forEach(node -> {
            nodes.add(node.getName());
        });

        return new SystemInformationApplicationImpl(info, nodes);
    }
}
