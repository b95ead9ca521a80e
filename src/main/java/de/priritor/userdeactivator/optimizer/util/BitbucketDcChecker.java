/*
 * Bitbucket version of DcChecker. It answers both cluster questions from the injected
 * ClusterService.
 */
package de.priritor.userdeactivator.optimizer.util;

import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import jakarta.inject.Inject;

import java.util.Comparator;

@BitbucketComponent
public class BitbucketDcChecker implements DcChecker {

    private final ClusterService clusterService;

    @Inject
    public BitbucketDcChecker(@BitbucketImport final ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    @Override
    public boolean hasCurrentNodeLowestId() {
        // An instance that is not clustered counts as its own lowest node, so the answer is true.
        if (!clusterService.isClustered()) {
            return true;
        }
        // Only fully started nodes are kept, sorted by id, and the first id is compared with this
        // node's id. For example, started nodes b and c seen from node b give true. If no node is
        // fully started, the result falls back to true.
        return clusterService
                .getInformation()
                .getNodes()
                .stream()
                .filter(ClusterNode::isFullyStarted)
                .sorted(Comparator.comparing(ClusterNode::getId))
                .findFirst()
                .map(ClusterNode::getId)
                .map(clusterService.getNodeId()::equals)
                .orElse(true);
    }

    @Override
    public boolean isClusteredAndHasMoreThanOneNode() {
        // This counts every node in the cluster information, without the fully-started filter that
        // hasCurrentNodeLowestId applies.
        return clusterService.isClustered() && clusterService.getInformation().getNodes().size() > 1;
    }
}
