/* Stand-in for the Jira host API: the cluster of Jira nodes. */
package com.atlassian.jira.cluster;

import java.util.Collection;

public interface ClusterManager {
    boolean isClustered();

    String getNodeId();

    Collection<Node> findLiveNodes();

    Collection<Node> getAllNodes();
}
