/*
 * Jira version of DcChecker, based on the live nodes reported by the injected ClusterManager.
 */
package de.priritor.userdeactivator.optimizer.util;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import jakarta.inject.Inject;

import java.util.Comparator;

@JiraComponent
public class JiraDcChecker implements DcChecker {

    private final ClusterManager clusterManager;

    @Inject
    public JiraDcChecker(@JiraImport final ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Override
    public boolean hasCurrentNodeLowestId() {
        if (!clusterManager.isClustered()) {
            return true;
        }
        // Live node ids are sorted and the smallest is compared with this node's id. For example,
        // live ids n1 and n2 seen from node n2 give false. With no live nodes the answer is true.
        return clusterManager
                .findLiveNodes()
                .stream()
                .sorted(Comparator.comparing(Node::getNodeId))
                .findFirst()
                .map(Node::getNodeId)
                .map(clusterManager.getNodeId()::equals)
                .orElse(true);
    }

    @Override
    public boolean isClusteredAndHasMoreThanOneNode() {
        // Both checks use findLiveNodes, so a cluster with exactly one live node reports false
        // here.
        return clusterManager.isClustered() && clusterManager.findLiveNodes().size() > 1;
    }
}
