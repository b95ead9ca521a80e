/* Stand-in for the Bitbucket API: a node of the cluster. */
package com.atlassian.bitbucket.cluster;

public interface ClusterNode {
    String getId();

    String getName();

    boolean isLocal();

    boolean isFullyStarted();
}
