/* Stand-in for the Bitbucket API: the cluster this node belongs to. */
package com.atlassian.bitbucket.cluster;

public interface ClusterService {
    boolean isClustered();

    ClusterInformation getInformation();

    /** The id of this node. */
    String getNodeId();
}
