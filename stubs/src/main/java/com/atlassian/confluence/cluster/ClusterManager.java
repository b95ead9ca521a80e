/* Stand-in for the Confluence host API: the cluster. */
package com.atlassian.confluence.cluster;

import java.util.Collection;

public interface ClusterManager {
    boolean isClustered();

    Collection<ClusterNodeInformation> getAllNodesInformation();

    ClusterNodeInformation getThisNodeInformation();
}
