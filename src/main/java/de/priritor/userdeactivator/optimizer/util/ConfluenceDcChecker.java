/*
 * Confluence version of DcChecker, based on the node information from the injected ClusterManager.
 */
package de.priritor.userdeactivator.optimizer.util;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import jakarta.inject.Inject;

import java.util.Comparator;

@ConfluenceComponent
public class ConfluenceDcChecker implements DcChecker {

    private final ClusterManager clusterManager;

    @Inject
    public ConfluenceDcChecker(
            @ConfluenceImport final com.atlassian.confluence.cluster.ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Override
    public boolean hasCurrentNodeLowestId() {
        // A standalone instance counts as the lowest node and answers true.
        if (!clusterManager.isClustered()) {
            return true;
        }
        // Nodes are ordered by anonymized identifier, and the smallest is compared with this
        // node's identifier. For example, identifiers x and y seen from node x give true. An empty
        // node list gives true.
        return clusterManager
                .getAllNodesInformation()
                .stream()
                .sorted(Comparator.comparing(ClusterNodeInformation::getAnonymizedNodeIdentifier))
                .findFirst()
                .map(ClusterNodeInformation::getAnonymizedNodeIdentifier)
                .map(clusterManager.getThisNodeInformation().getAnonymizedNodeIdentifier()::equals)
                .orElse(true);
    }

    @Override
    public boolean isClusteredAndHasMoreThanOneNode() {
        // This returns false whatever the cluster state, so callers see Confluence as never having
        // more than one node.
        return false;
    }
}
